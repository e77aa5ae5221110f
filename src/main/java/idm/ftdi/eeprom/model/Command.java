package idm.ftdi.eeprom.model;

/**
 * One interface command. A command with an address field has offsetAddr >= 0 and lengthAddr
 * address bits; a fixed command has offsetAddr -1. data is null when the command sends none;
 * userData marks data that the user supplies.
 */
public class Command {

    private final String title;
    private final int cmd;
    private final int lengthAddr;
    private final int offsetAddr;
    private final Integer data;
    private final boolean userData;
    private final boolean varAddress;

    public Command(String title, int cmd, int lengthAddr, int offsetAddr, Integer data,
            boolean userData, boolean varAddress) {
        this.title = title;
        this.cmd = cmd;
        this.lengthAddr = lengthAddr;
        this.offsetAddr = offsetAddr;
        this.data = data;
        this.userData = userData;
        this.varAddress = varAddress;
    }

    public String getTitle() {
        return title;
    }

    public int getCmd() {
        return cmd;
    }

    public int getLengthAddr() {
        return lengthAddr;
    }

    public int getOffsetAddr() {
        return offsetAddr;
    }

    public Integer getData() {
        return data;
    }
}

/*
 * Holds the named commands of one hardware interface and builds numeric command words from them.
 * Lookups go by title and the first match wins. The read, write and erase helpers go through
 * getVarCommand, which merges an address into a command's base code, while EEPROM_TO_REG returns
 * its code unchanged. A missing command, or an address merge on a command without an address
 * offset, raises EepromException.
 */
package idm.ftdi.eeprom.model;

import java.util.ArrayList;

public class Commands {

    private ArrayList<Command> commands = new ArrayList<>();
    private HardwareInterface hardwareInterface;

    public Commands(HardwareInterface hardwareInterface) {
        this.hardwareInterface = hardwareInterface;
    }

    public HardwareInterface getHardwareInterface() {
        return hardwareInterface;
    }

    public void addCommand(Command command) {
        commands.add(command);
    }

    /**
     * Returns the first command with this title, so a later duplicate title is never found; null
     * when none matches.
     */
    public Command getCommand(String title) {
        for (Command command : commands) {
            if (title.equals(command.getTitle())) {
                return command;
            }
        }
        return null;
    }

    public String[] getCommandTitles() {
        String[] commandTitles = new String[commands.size()];
        for (int i = 0; i < commands.size(); i++) {
            commandTitles[i] = commands.get(i).getTitle();
        }
        return commandTitles;
    }

    public int getCommandRead(int addr) throws EepromException {
        return getVarCommand("READ", addr);
    }

    public int getCommandWrite(int addr) throws EepromException {
        return getVarCommand("WRITE", addr);
    }

    public int getCommandErase(int addr) throws EepromException {
        return getVarCommand("ERASE", addr);
    }

    /**
     * The fixed EEPROM_TO_REG command, which copies the EEPROM into the registers.
     */
    public int getCmdEeprom2Reg() throws EepromException {
        Command cmd = getCommand("EEPROM_TO_REG");
        if (cmd == null) throw new EepromException("Can't find EEPROM_TO_REG command!");
        return cmd.getCmd();
    }

    public int getVarCommand(String title, int addr) throws EepromException {
        Command cmd = getCommand(title);
        if (cmd == null) throw new EepromException("Can't find "+title+" command!");
        // An offset of -1 marks a command with no address field. Example: code 64, address length
        // 3, offset 2, address 5: mask 7 keeps 5, the shift gives 20, and the result is 84;
        // address bits above the length are dropped.
        if (cmd.getOffsetAddr()==-1) throw new EepromException("Command "+title+" is not var command!");
        // mask the address to its bit length and shift it into place within the command
        return (cmd.getCmd() | ((((int) Math.pow(2, cmd.getLengthAddr()) - 1) & addr) << cmd.getOffsetAddr()));
    }
}

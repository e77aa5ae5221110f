package idm.ftdi.eeprom.model;

/**
 * One register: a bit field of length bits at offset inside the word at addr.
 */
public class Reg {

    private final String title;
    private final int length;
    private final int addr;
    private final int offset;
    private final boolean erase;
    private final boolean readonly;

    public Reg(String title, int length, int addr, int offset, boolean erase, boolean readOnly) {
        this.title = title;
        this.length = length;
        this.addr = addr;
        this.offset = offset;
        this.erase = erase;
        this.readonly = readOnly;
    }

    public String getTitle() {
        return title;
    }

    public int getLength() {
        return length;
    }

    public int getAddr() {
        return addr;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * True when the word must be erased before it is written.
     */
    public boolean isErase() {
        return erase;
    }

    public boolean isReadonly() {
        return readonly;
    }
}

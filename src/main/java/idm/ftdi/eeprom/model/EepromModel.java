/*
 * Ties a register map, the EEPROM image and per-interface command sets into one model, and tells
 * listeners when register values change. Registers name bit fields in the image by address, length
 * and offset; adding one grows the image to cover its address. Reads and writes by title first
 * look up the register and then delegate to Eeprom. Each write path sends ChangeEvents whose
 * source is a register title, one per affected register, to the listeners in the order they were
 * added. Commands are kept apart for SPI, SSI and OWI and are picked by a switch on the interface.
 */
package idm.ftdi.eeprom.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EepromModel {

    private String programmator;
    private Eeprom eeprom = new Eeprom();
    private ArrayList<Reg> regs;
    private Commands commandsOwi;
    private Commands commandsSpi;
    private Commands commandsSsi;
    /**
     * Called in insertion order by sendChangeEvent; a listener added twice is called twice.
     */
    private ArrayList<ChangeListener> changeListeners = new ArrayList<>();

    public EepromModel() {
        this.regs = new ArrayList<>();
        this.commandsSsi = new Commands(HardwareInterface.SSI);
        this.commandsOwi = new Commands(HardwareInterface.OWI);
        this.commandsSpi = new Commands(HardwareInterface.SPI);
    }

    public EepromModel(String title) {
        this();
        this.programmator = title;
    }

    public void addCommand(Command command, HardwareInterface hwInterface) {
        switch (hwInterface) {
            case SPI:
                commandsSpi.addCommand(command);
                break;
            case SSI:
                commandsSsi.addCommand(command);
                break;
            case OWI:
                commandsOwi.addCommand(command);
                break;
            default:
                break;
        }
    }

    /**
     * The image is grown first so that the register's address can be read afterwards.
     */
    public void addReg(Reg reg) {
        eeprom.expand(reg.getAddr());
        regs.add(reg);
    }

    public void addReg(String title, int length, int addr, int offset, boolean erase, boolean readOnly) {
        eeprom.expand(addr);
        regs.add(new Reg(title, length, addr, offset, erase, readOnly));
    }

    /**
     * Returns the first register with this title, or null; a duplicate title shadows the later
     * entries.
     */
    public Reg getReg(String title) {
        return regs.stream().filter((reg) -> (reg.getTitle().equals(title))).findFirst().orElse(null);
    }

    /**
     * Keeps the order of names and drops any name that has no register.
     */
    public List<Reg> getRegisters(List<String> names) {
        return names.stream()
                .map((name) -> getReg(name))
                .filter((reg) -> reg != null)
                .collect(Collectors.toList());
    }

    public Reg getReg(int index) {
        return regs.get(index);
    }

    public int getNumOfReg() {
        return regs.size();
    }

    public Command getCommand(String title, HardwareInterface hwInterface) {
        switch (hwInterface) {
            case SPI:
                return commandsSpi.getCommand(title);
            case SSI:
                return commandsSsi.getCommand(title);
            case OWI:
                return commandsOwi.getCommand(title);
            default:
                return null;
        }
    }

    /**
     * Returns the model's own set, so commands added through it are seen by this model.
     */
    public Commands getCommands(HardwareInterface hwInterface) {
        switch (hwInterface) {
            case SPI:
                return commandsSpi;
            case SSI:
                return commandsSsi;
            case OWI:
                return commandsOwi;
            default:
                return null;
        }
    }

    public String[] getRegTitles() {
        String[] regTitles = new String[regs.size()];
        for (int i = 0; i < regs.size(); i++) {
            regTitles[i] = regs.get(i).getTitle();
        }
        return regTitles;
    }

    public String[] getCommandTitles(HardwareInterface hwInterface) {
        switch (hwInterface) {
            case SPI:
                return commandsSpi.getCommandTitles();
            case SSI:
                return commandsSsi.getCommandTitles();
            case OWI:
                return commandsOwi.getCommandTitles();
            default:
                return null;
        }
    }

    /**
     * Returns false with no event when the title is unknown. Otherwise the value is cut to the
     * field width and one event names the register.
     */
    public boolean setValueReg(String title, int value) {
        Reg reg = getReg(title);
        if (reg == null) {
            return false;
        }
        eeprom.pushValue(value, reg.getAddr(), reg.getLength(), reg.getOffset());
        sendChangeEvent(title);
        return true;
    }

    /**
     * Works like setValueReg, but value must already sit at the register's offset.
     */
    public boolean setValueRegDisplaced(String title, int value) {
        Reg reg = getReg(title);
        if (reg == null) {
            return false;
        }
        eeprom.pushDisplaceValue(value, reg.getAddr(), reg.getLength(), reg.getOffset());
        sendChangeEvent(title);
        return true;
    }

    /**
     * Returns -1 when no register has this title.
     */
    public int getValue(String title) {
        Reg current = regs.stream().filter((reg) -> (reg.getTitle().equals(title))).findFirst().orElse(null);

        if (current != null) {
            return eeprom.getValue(current.getAddr(), current.getLength(), current.getOffset());
        }
        return -1;
    }

    /**
     * Uses the first register at this address, so when several fields share a word only that one
     * is read; returns -1 when the address has no register.
     */
    public int getValue(int address) {
        Reg current = regs.stream().filter((reg) -> (reg.getAddr() == address)).findFirst().orElse(null);

        if (current != null) {
            return eeprom.getValue(current.getAddr(), current.getLength(), current.getOffset());
        }
        return -1;
    }

    public String getTitle(int index) {
        return regs.get(index).getTitle();
    }

    /**
     * Overlays this register's stored field onto readWord and leaves the other bits as given.
     * Example: readWord 255, length 3, offset 2, stored 5: mask 28 clears it to 227, then 20 is
     * added, giving 247.
     */
    public int getWord(int readWord, String title) {
        Reg reg = getReg(title);
        int value = getValue(title);
        int mask = getMask(reg);
        readWord &= (~mask);
        readWord |= (value << reg.getOffset());
        return readWord;
    }

    /**
     * Stores the word at this address and announces each register that stands there.
     */
    public void pushWord(int index, int word) {
        eeprom.pushWord(word, index);
        for (Reg reg : getArrayRegOfAddress(index)) {
            sendChangeEvent(reg.getTitle());
        }
    }

    private int getMask(Reg reg) {
        return (int) (Math.pow(2, reg.getLength()) - 1) << reg.getOffset();
    }

    public void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    public void removeChangeListener(ChangeListener changeListener) {
        changeListeners.remove(changeListener);
    }

    /**
     * The event source is the register title, which is how listeners tell which register changed.
     */
    private void sendChangeEvent(String title) {
        ChangeEvent e = new ChangeEvent(title);
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(e);
        }
    }

    public String getProgrammatorTitle() {
        return programmator;
    }

    public void setProgrammatorTitle(String programmator) {
        this.programmator = programmator;
    }

    public Eeprom getEeprom() {
        return eeprom;
    }

    /**
     * Every value may have changed, so every register is announced.
     */
    public void setEeprom(ArrayList<Integer> list) {
        eeprom.setEeprom(list);
        regs.forEach(reg -> sendChangeEvent(reg.getTitle()));
    }

    /**
     * Collects every register in one word, in the order they were added; the list is empty when
     * none is there.
     */
    public ArrayList<Reg> getArrayRegOfAddress(int address) {
        ArrayList<Reg> array = new ArrayList<>();
        for (Reg reg : regs) {
            if (reg.getAddr() == address) {
                array.add(reg);
            }
        }
        return array;
    }
}

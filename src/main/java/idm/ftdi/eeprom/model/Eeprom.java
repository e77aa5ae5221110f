/*
 * Keeps the EEPROM image as a growable list of integer words and reads or writes bit fields inside
 * single words. Words start at zero and are appended by expand, which EepromModel calls as
 * registers are added. Field access takes a word address, a bit length and a bit offset.
 */
package idm.ftdi.eeprom.model;

import java.util.ArrayList;
import java.util.Iterator;

public class Eeprom {

    private ArrayList<Integer> eeprom = new ArrayList<>();

    public Eeprom(int length) {
        for (int i = 0; i < length; i++) {
            eeprom.add(0);
        }
    }
    
    public Eeprom(){
        this(0);
    }

    /**
     * Appends zero words until address is a valid index, so expand(3) on an empty image leaves
     * four words; it does nothing if the image is already long enough.
     */
    public void expand(int address) {
        while (eeprom.size()<=address) {
            increase();
        }
    }

    private void increase() {
        eeprom.add(0);
    }

    public int getLength() {
        return eeprom.size();
    }

    public int getValue(int address) {
        return eeprom.get(address);
    }

    /**
     * Returns the list held in the field, so changes made through it alter the image.
     */
    public ArrayList<Integer> getEeprom() {
        return eeprom;
    }

    public void setEeprom(ArrayList<Integer> newEeprom) {
        if (newEeprom == null) throw new IllegalArgumentException("null");
        // With equal sizes the caller's list itself becomes the image. Otherwise words are copied
        // from the start up to the shorter of both lengths, and any remaining old words keep their
        // values.
        if (newEeprom.size() == eeprom.size()) {
            eeprom = newEeprom;
        } else {
            final Iterator<Integer> iter = newEeprom.iterator();
            int size = this.eeprom.size();
            for (int i = 0; iter.hasNext() && i < size; i++) {
                eeprom.set(i, iter.next());
            }
        }
    }

    /**
     * Example: word 180 (10110100), length 3, offset 2: shifting right gives 45, and masking with
     * 7 leaves 5.
     */
    public int getValue(int address, int length, int offset) {
        int value = getValue(address);
        value = value >> offset;
        value = value & (int) (Math.pow(2, length) - 1);
        return value;
    }

    /**
     * Removing and then inserting at index replaces the word without changing the length; the
     * index must already exist.
     */
    public void pushWord(int word, int index) {
        eeprom.remove(index);
        eeprom.add(index, word);
    }

    /**
     * The value is cut to length bits, so a negative value is stored as its two's complement in
     * the field and no value spills into neighbouring fields.
     */
    public void pushValue(int pushValue, int address, int length, int offset) {
        // Example: word 180, length 3, offset 2, value 2: the clearing mask 28 gives 160, then 2
        // shifted by 2 adds 8, giving 168.
        int value = getValue(address);
        value = value & (~((int) (Math.pow(2, length) - 1) << offset)); // clear own bits
        value = value | ((pushValue & (int) (Math.pow(2, length) - 1)) << offset);     // write new value to own bits
        eeprom.remove(address);
        eeprom.add(address, value);
    }

    /**
     * Unlike pushValue, the value is expected to be already shifted to the offset: only its bits
     * inside the field are kept, and no shift is applied.
     */
    public void pushDisplaceValue(int pushValue, int address, int length, int offset) {
        int value = getValue(address);
        value = value & (~((int) (Math.pow(2, length) - 1) << offset)); // clear own bits
        pushValue = pushValue & ((int) (Math.pow(2, length) - 1) << offset);
        value = value | pushValue;     // write new value to own bits
        eeprom.remove(address);
        eeprom.add(address, value);
    }
}

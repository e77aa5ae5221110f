package idm.ftdi.eeprom.programmer;

import java.util.StringJoiner;

/**
 * Shadow copy of the two MPSSE GPIO bytes. Pin numbers 0 to 7 map to the low byte and 8 to 15 to
 * bits 0 to 7 of the high byte. Low positions 5 to 7 have no name here.
 */
public class FtdiPins {


    // Low Byte Pin positions
    public static final int SCK = 0;
    public static final int MOSI = 1;
    public static final int MISO = 2;
    public static final int CSN_SPI = 3;
    public static final int CSN_OWI = 4;

    // High Byte Pin positions
    public static final int PRG = 8;
    public static final int ERR = 9;
    public static final int EN_SSI = 10;
    public static final int EN_OWI = 11;
    public static final int EN_TWI = 12;
    public static final int NET_X = 13;
    public static final int RST = 14;
    public static final int EN_VPP = 15;

    private int lowPinsValue = 0;
    private int highPinsValue = 0;
    /**
     * Directions start at 0, so every pin is an input until a direction bit is set.
     */
    private int lowPinsDirection = 0;
    private int highPinsDirection = 0;

    public int getLowPinsValue() {
        return lowPinsValue;
    }

    public int getHighPinsValue() {
        return highPinsValue;
    }

    public int getLowPinsDirection() {
        return lowPinsDirection;
    }

    public int getHighPinsDirection() {
        return highPinsDirection;
    }

    // Set bit in pins on low byte
    public int setBitLowPinValue(int num) {
        lowPinsValue |= (1 << num);
        return lowPinsValue;
    }

    // Set bit in pins on high byte
    public int setBitHighPinValue(int num) {
        highPinsValue |= (1 << num);
        return highPinsValue;
    }

    // Clear bit in pins on low byte
    public int clearBitLowPinValue(int num) {
        lowPinsValue &= ~(1 << num);
        return lowPinsValue;
    }

    // Clear bit in pins on high byte
    public int clearBitHighPinValue(int num) {
        highPinsValue &= ~(1 << num);
        return highPinsValue;
    }

    // Set bit in pins
    public void setBitValue(int num) {
        if (num < 8) {
            setBitLowPinValue(num);
        } else {
            setBitHighPinValue(num - 8);
        }
    }

    // Clear bit in pins
    public void clearBitValue(int num) {
        if (num < 8) {
            clearBitLowPinValue(num);
        } else {
            clearBitHighPinValue(num - 8);
        }
    }

    // Direction: Set bit in pins on low byte
    public int setBitLowPinDirection(int num) {
        lowPinsDirection |= (1 << num);
        return lowPinsDirection;
    }

    // Direction: Set bit in pins on high byte
    public int setBitHighPinDirection(int num) {
        highPinsDirection |= (1 << num);
        return highPinsDirection;
    }

    // Direction: Clear bit in pins on low byte
    public int clearBitLowPinDirection(int num) {
        lowPinsDirection &= ~(1 << num);
        return lowPinsDirection;
    }

    // Direction: Clear bit in pins on high byte
    public int clearBitHighPinDirection(int num) {
        highPinsDirection &= ~(1 << num);
        return highPinsDirection;
    }

    // Direction: Set bit in pins
    public void setBitDirection(int num) {
        if (num < 8) {
            setBitLowPinDirection(num);
        } else {
            setBitHighPinDirection(num - 8);
        }
    }

    // Direction: Clear bit in pins
    public void clearBitDirection(int num) {
        if (num < 8) {
            clearBitLowPinDirection(num);
        } else {
            clearBitHighPinDirection(num - 8);
        }
    }

    // Mask value with the bit of the given pin
    static public int multToMask(int pin, int value) {
        if (pin < 8) {
            return value & (1 << pin);
        } else {
            return value & (1 << (pin - 8));
        }
    }

    /**
     * Names are listed in pin-number order, one per line separated by CRLF; this does not reflect
     * the current levels.
     */
    public static String pins() {
        StringJoiner joiner = new StringJoiner("\r\n");
        joiner.add("FTDI Pins:")
                  .add("SCK")
                  .add("MOSI")
                  .add("MISO")
                  .add("CSN_SPI")
                  .add("CSN_OWI")
                  .add("PRG")
                  .add("ERR")
                  .add("EN_SSI")
                  .add("EN_OWI")
                  .add("EN_TWI")
                  .add("NET_X ")
                  .add("RST")
                  .add("EN_VPP");

        return joiner.toString();
    }

    @Override
    public String toString() {
        // Lists the pin names only, not the stored values or directions.
        return pins();
    }

}

package arto.byteswork;

/**
 * size is the number of bytes in one value of the format.
 */
public enum BytesFormat {
    HEX(1),
    HEX16(2),
    HEX32(4),
    DEC16_SIGN(2),
    DEC16_UNSIGN(2),
    DEC32_SIGN(4),
    DEC32_UNSIGN(4),
    FLOAT(4),
    BINARY(1),
    BYTE(1),
    CHAR(1);
    
    public final int size;
    
    BytesFormat(int value) {
        size = value;
    }
    
    /**
     * Looks up by declaration position, so reordering the constants changes results. An
     * out-of-range index gives null.
     */
    public static BytesFormat get(int index) {
        for (BytesFormat f : values()) {
            if (f.ordinal() == index) return f;
        }
        return null;
    }
    
    /**
     * Looks up by constant name, the form the settings store. Empty or unknown text gives null.
     */
    public static BytesFormat get(String name) {
        for (BytesFormat f : values()) {
            if (f.name().equals(name)) return f;
        }
        return null;
    }
    
    public static BytesFormat getDefault() {
        return HEX;
    }
        
}

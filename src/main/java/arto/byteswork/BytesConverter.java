/*
 * Turns raw bytes into numbers and text. Multi-byte values are assembled with the first argument
 * as the most significant byte. Ints are reinterpreted as signed or unsigned 16/32-bit, float or
 * byte values chosen by BytesFormat. Bytes and ints print as zero-padded uppercase hex or as
 * binary, and helpers swap byte pairs, reverse runs of bytes and split hex strings. All methods
 * are static and share only the constants.
 */
package arto.byteswork;

import arto.ArrayUtils;

import java.util.Arrays;
import java.util.StringJoiner;

/*
 * Convertation types:
 *  two bytes,
 *  four bytes,
 *  binary,
 *  hex,
 *  dec (-32768 to 32767),
 *  dec (0 to 65535),
 *  dec (-2147483648 to 2147483647),
 *  dec (0 to 4294967295),
 *  float,
 *  char
 */
public class BytesConverter {
    /**
     * Default separator used by the two-argument splitHex.
     */
    public static final String LINE_END = "\n";
    
    /**
     * Regular expression matching one whitespace character, used to split input text into tokens.
     */
    public static final String DEF_DELIMITER = "\\s";
    
    public static final String DEF_CHARSET = "Cp1251";
    
    protected static final long max32 = Long.parseLong("FFFFFFFF", 16);
    
    /**
     * Swaps each adjacent pair, so {1,2,3,4,5} becomes {2,1,4,3,5}; an odd trailing byte is copied
     * unchanged, and null or shorter-than-two input is returned as the same reference.
     */
    public static byte[] swap2bytes(byte[] in) {
        if (in == null || in.length < 2) {
            return in;
        }
        
        byte[] out = new byte[in.length];
        
        for (int i = 0, ptr = 0, pairs = in.length / 2; i < pairs; i++, ptr += 2) {
            out[ptr] = in[ptr + 1];
            out[ptr + 1] = in[ptr];
        }
        
        if (in.length % 2 != 0) {
            out[out.length - 1] = in[in.length - 1];
        }
        
        return out;
    }

    /**
     * Packs the first four bytes from BytesConverterBE.parseHex32 into an int, with the first byte
     * most significant.
     */
    public static int parseIntHex(String in) throws NumberFormatException {
        byte[] bytes = BytesConverterBE.parseHex32(in);
        return toInt(bytes[0], bytes[1], bytes[2], bytes[3]);
    }
    
    /**
     * Cuts the text into chunks of bytes*2 characters joined by delimiter, with any shorter
     * remainder as the last chunk, so "A1B2C3" with bytes 2 gives "A1B2" and "C3". Null or empty
     * text throws, while bytes below one or a null delimiter returns the text unchanged.
     */
    public static String splitHex(
            String hex, int bytes, String delimiter) throws NumberFormatException {
        if (hex == null || hex.isEmpty()) {
            throw new NumberFormatException("null");
        }
        if (bytes < 1 || delimiter == null) {
            return hex;
        }
        
        StringJoiner joiner = new StringJoiner(delimiter);
        int ptr = 0;
        int len = bytes * 2;
        for (; ptr + len <= hex.length(); ptr += len) {
            joiner.add(hex.substring(ptr, ptr + len));
        }
        if (ptr < hex.length()) {
            joiner.add(hex.substring(ptr, hex.length()));
        }
        
        return joiner.toString();
    }
    
    public static String splitHex(String hex, int bytes) throws NumberFormatException {
        return splitHex(hex, bytes, LINE_END);
    }
    
    /**
     * Reverses consecutive runs whose lengths come from packs, so {1,2,3,4,5} with packs {2,3}
     * gives {2,1,5,4,3}. Positions past the sum of packs stay zero.
     */
    public static byte[] reverseByParts(byte[] in, int[] packs) {
        if (in == null || in.length < 2) {
            return in;
        }
        
        byte[] out = new byte[in.length];
        for (int i = 0, ptr = 0, pack = packs[0]; i < packs.length; i++) {
            pack = packs[i];
            byte[] tmp = ArrayUtils.reverse(Arrays.copyOfRange(in, ptr, ptr + pack));

            for (int j = 0; j < pack; j++, ptr++) {
                out[ptr] = tmp[j];
            }
        }
        
        return out;
    }
    
    public static String printHex(byte b) {
        // Masking with 0xff stops sign extension, so -1 prints as FF rather than FFFFFFFF; the
        // padding keeps two digits, so 0x0A gives 0A.
        String str = Integer.toHexString(b & 0xff);
        str = String.format("%2s", str).replace(' ', '0');
        
        return str.toUpperCase();
    }
    
    public static String printHex(int i) {
        return printHex(i, 4);
    }
    
    public static String printHex(int i, int bytesNum) {
        // Pads to eight hex digits, then bytesNum 1 to 3 keeps the last 2, 4 or 6 of them, and any
        // other value keeps all eight; 0x1A2 with bytesNum 2 gives 01A2.
        String str = Integer.toHexString(i);
        str = String.format("%8s", str).replace(' ', '0');
        
        switch (bytesNum) {
            case 1:
                str = str.substring(6);
                break;
            case 2:
                str = str.substring(4);
                break;
            case 3:
                str = str.substring(2);
                break;
        }
        
        return str.toUpperCase();
    }
    
    /**
     * Gives the text that zero takes in each format; formats without a case, such as BYTE, give an
     * empty string.
     */
    public static String printNull(BytesFormat format) {
        String out = "";
        switch (format) {
            case HEX:
                out = printHex((byte) 0);
                break;
            case HEX16:
                out = printHex(0, 2);
                break;
            case HEX32:
                out = printHex(0);
                break;
            case BINARY:
                out = printBinary((byte) 0);
                break;
            case DEC16_SIGN:
                out = "0";
                break;
            case DEC16_UNSIGN:
                out = "0";
                break;
            case DEC32_SIGN:
                out = "0";
                break;
            case DEC32_UNSIGN:
                out = "0";
                break;
            case FLOAT:
                out = "0.0";
                break;
            case CHAR:
                out = "0";
                break;
        }
        
        return out;
    }
    
    /**
     * True when the length is an exact multiple of dim; a dim of zero throws ArithmeticException.
     */
    public static <T> boolean fit2dim(T[] in, int dim) {
        if (in.length % dim == 0) return true;
        else return false;
    }
    
    public static boolean fit2dim(byte[] in, int dim) {
        if (in.length % dim == 0) return true;
        else return false;
    }
    
    public static String printBinary(byte b) {
        String str = Integer.toBinaryString(b & 0xff);
        str = String.format("%8s", str).replace(' ', '0');
        
        return str;
    }
    
    public static String printBinary(int i) {
        return printBinary(i, 4);
    }
    
    public static String printBinary(int i, int bytesNum) {
        String str = Integer.toBinaryString(i);
        // Padded to 32 digits so that bytesNum 1 to 3 can keep the last 8, 16 or 24 of them; other
        // values return all 32.
        str = String.format("%32s", str).replace(' ', '0').toUpperCase();
        
        switch (bytesNum) {
            case 1:
                return str.substring(24);
            case 2:
                return str.substring(16);
            case 3:
                return str.substring(8);
        }
        
        return str;
    }
    
    /**
     * Shifting the sign-extended high byte makes the result negative whenever its top bit is set,
     * so 0x80, 0x01 gives -32768 + 1 = -32767, and 0xFF, 0xFE gives -2.
     */
    public static int toDec16Signed(byte high, byte low) {        
        byte leadBit = (byte) ((high >>> 7) & 0x00000001);  // first (lead) bit
        
        int out = high << 8;
        out += low & 0xFF;
        
        if (leadBit == 1) {
            out |= 0x00008000;
        }
        
        return out;
    }

    /**
     * Joins the two-digit hex of each byte and parses the result, so 0xFF, 0xFE gives 65534.
     */
    public static int toDec16Unsigned(byte high, byte low) {
        String str = printHex(high) + printHex(low);
        return Integer.parseInt(str, 16);
    }
    
    public static long toDec32Signed(byte highH, byte highL, byte lowH, byte lowL) {
        // The int wraps around, so the long result is signed: FF FF FF FE gives -2.
        int res = (highH & 0xFF) << 24;
        res += (highL & 0xFF) << 16;
        res += (lowH & 0xFF) << 8;
        res += lowL & 0xFF;
        
        return res;
    }
    
    public static long toDec32Unsigned(byte highH, byte highL, byte lowH, byte lowL) {
        // Parsing eight hex digits as a long keeps the value non-negative: FF FF FF FF gives
        // 4294967295.
        String str = printHex(highH) + printHex(highL)
                + printHex(lowH) + printHex(lowL);
        
        return Long.parseLong(str, 16);
    }
    
    public static int toInt(byte highH, byte highL, byte lowH, byte lowL) {
        int res = (highH & 0xFF) << 24 & 0xFF000000;
        res += (highL & 0xFF) << 16 & 0x00FF0000;
        res += (lowH & 0xFF) << 8 & 0x0000FF00;
        res += lowL & 0xFF;
        
        return res;
    }

    /**
     * Three bytes fill only the low 24 bits, so the result is never negative: FF FF FF gives
     * 16777215.
     */
    public static int toInt(byte highL, byte lowH, byte lowL) {
        int res = (highL & 0xFF) << 16 & 0x00FF0000;
        res += (lowH & 0xFF) << 8 & 0x0000FF00;
        res += lowL & 0xFF;
        
        return res;
    }
    
    public static int toInt(byte lowH, byte lowL) {
        int res = (lowH & 0xFF) << 8 & 0x0000FF00;
        res += lowL & 0xFF;
        
        return res;
    }
    
    public static float toFloat(byte highH, byte highL, byte lowH, byte lowL) {
        int bits = toInt(highH, highL, lowH, lowL);
        return Float.intBitsToFloat(bits);
    }
    
    public static Number intAsFormat(int in, BytesFormat format) {
        switch (format) {
            case DEC16_SIGN:
                return intAsDec16Signed(in);
            case DEC16_UNSIGN:
                return intAsDec16Unsigned(in);
            case DEC32_SIGN:
                return intAsDec32Signed(in);
            case DEC32_UNSIGN:
                return intAsDec32Unsigned(in);
            case FLOAT:
                return intAsFloat(in);
            case BYTE:
                return intAsByte(in);
        }
        
        return in;
    }
    
    public static short intAsDec16Signed(int in) {
        return (short) in;
    }
    
    public static int intAsDec16Unsigned(int in) {
        return in & 0x0000FFFF;
    }
    
    public static long intAsDec32Signed(int in) {
        return in;
    }
    
    public static long intAsDec32Unsigned(int in) {
        // The hex text of a negative int has eight digits and no sign, so parsing it as a long
        // reads the bits as unsigned: -1 gives 4294967295.
        String hex = Integer.toHexString(in);
        return Long.parseLong(hex, 16);
    }
    
    public static float intAsFloat(int in) {
        return Float.intBitsToFloat(in);
    }
    
    public static byte intAsByte(int in) {
        return (byte) in;
    }
    
    /**
     * Keeps the low bits count of bits and, when the top kept bit is set, fills every higher bit
     * with ones. With bits 12, 0x800 gives -2048 and 0xFFF gives -1; with bits 32 the mask is all
     * ones and the input comes back as it was.
     */
    public static int intAsDecSigned(int in, int bits) {
        long mask = (long) Math.pow(2, bits) - 1L;
        int out = in & (int) mask;
        if (((out >> (bits - 1)) & 0b1) != 0) {
            out |= 0xFFFFFFFF & ~(int) mask;
        }
        
        return out;
    }
    
    public static long intAsDecUnsigned(int in, int bits) {
        long mask = (long) Math.pow(2, bits) - 1L;
        // The int widens to a long with sign extension before masking, so -1 with bits 16 gives
        // 65535.
        return in & mask;
    }
}

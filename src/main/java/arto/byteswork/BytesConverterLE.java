/*
 * Converts between little-endian byte arrays and newline-separated text in the formats named by
 * BytesFormat. Parsing goes through parse, which sends each format to its parser; the numeric
 * parsers skip blank lines, encode each value with a strip helper and concatenate the bytes in
 * line order. The strip helpers turn a value into hex text masked to its width and hand it to
 * parseHex16 or parseHex32, which reverse the big-endian result of BytesConverterBE. Printing goes
 * through print: the bytes are padded to the group size, split into groups, and each group's bytes
 * are passed most significant first (last index first) to the BytesConverter helpers, with one
 * value per line. The toDec16, toDec32 and toFloat methods group the bytes the same way but return
 * numeric arrays instead of text.
 */
package arto.byteswork;

import arto.ArrayUtils;
import arto.QuatFunction;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Converting bytes into human-readable formats and vice versa.
 */
public class BytesConverterLE extends BytesConverter {

    
    public static void main(String[] args) {
        
    
    }
    
    
    
    /**
     * Pads with zero bytes up to the next multiple of dim. A null array, a dim below 2, or a
     * length already divisible by dim (including an empty array) returns the same array, not a
     * copy.
     */
    public static byte[] complete2dim(final byte[] in, final int dim) {
        if (in == null || dim < 2) return in;
        if (in.length % dim == 0) return in;
        // Number of bytes missing from the last group: for length 5 and dim 4, 5 % 4 = 1, so lack
        // is 3 and the result has 8 bytes.
        int lack = dim - (in.length % dim);
        return Arrays.copyOf(in, in.length + lack);
    }
    
    /**
     * Same padding as complete2dim, but fills with 0xFF when the input ends in a negative byte, so
     * the last group keeps its two's-complement sign; for example {0x10, 0x80} with dim 4 becomes
     * {0x10, 0x80, 0xFF, 0xFF}.
     */
    public static byte[] complete2dimSigned(final byte[] in, final int dim) {
        if (in == null || dim < 2) return in;
        if (in.length % dim == 0) return in;
        int lack = dim - (in.length % dim);
        byte[] out = Arrays.copyOf(in, in.length + lack);
        // sign bit of the last (most significant) byte
        boolean minus = (in[in.length-1] & 0x80) != 0;
        // Positive final byte: the zero fill from copyOf is already correct.
        if (!minus) return out;
        for (int i = in.length; i < out.length; i++) {
            out[i] = (byte) 0xFF;
        }
    return out;
    }
    
    /**
     * Pads to whole groups, then forces the length to exactly dim * num bytes. Arrays.copyOf drops
     * any bytes past that length and zero-fills any shortfall, so 6 bytes with dim 4 and num 1
     * keep only the first 4.
     */
    public static byte[] complete2dim(final byte[] in, final int dim, final int num) {
        return Arrays.copyOf(complete2dim(in, dim), dim * num);
    }
    

    /***************** INPUT METHODS *****************************/
    
    public static byte[] parse(final String in, final BytesFormat format) 
            throws NumberFormatException {
        // Every BytesFormat constant has a case here, and each parser throws NumberFormatException
        // on bad text.
        switch (format) {
            
            case DEC16_SIGN: return parseDec16Signed(in);
            case DEC16_UNSIGN: return parseDec16Unsigned(in);
            case DEC32_SIGN: return parseDec32Signed(in);
            case DEC32_UNSIGN: return parseDec32Unsigned(in);
            case FLOAT: return parseFloat(in);
            case BINARY: return parseBinary(in);
            
            case HEX: return parseHex(in);
            case HEX16: return parseHex16(in);
            case HEX32: return parseHex32(in);
            case BYTE: return parseHex8(in);
            
            case CHAR: return parseChar(in);
            default: return null;
            
            
        }
    }
    
    /**
     * Each non-blank line is read as a base-2 number and becomes one byte. For example,
     * "101\n\n11111111" gives {0x05, (byte) 0xFF}.
     */
    public static byte[] parseBinary(final String in) throws NumberFormatException {
        if (in==null || in.isEmpty()) throw new NumberFormatException("null");
        // Blank lines are filtered out, but spaces around a digit string are not trimmed before
        // Integer.parseInt, so "101 " throws. Input made only of blank lines yields an empty
        // array.
        int[] values = Stream.of(in.split("\n")).filter(s->!s.trim().isEmpty()).
                mapToInt(s->Integer.parseInt(s, 2)).
                toArray();
        // Values above 0xFF would lose bits in the byte cast, so "100000000" (256) is rejected.
        if (IntStream.of(values).anyMatch(v -> v > 0xFF)) 
                throw new NumberFormatException("Incorrect input: " + in);
        byte[] out = new byte[values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
    
    /**
     * Encodes the whole string in the named charset. An unsupported charset name falls back to
     * UTF-8 instead of failing.
     */
    public static byte[] parseChar(final String in, final String charset) 
            throws NumberFormatException {
        if (in == null || in.isEmpty())
            throw new NumberFormatException("null");
        
        try {
            return in.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return in.getBytes(StandardCharsets.UTF_8);
        }
        
    }
    
    /**
     * Default encoding is the Windows Cyrillic code page (Cp1251), and printChar(byte[]) uses the
     * same one.
     */
    public static byte[] parseChar(final String in) 
            throws NumberFormatException {
        return parseChar(in, "Cp1251");
    }
    

    /**
     * Shared by both 16-bit parsers: each line goes through Integer.parseInt, and fun turns the
     * value into its bytes. Unlike parseBinary, input with no non-blank line throws.
     */
    private static byte[] parseDec16(final String in, Function<Integer, byte[]> fun) 
            throws NumberFormatException {
        if (in==null || in.isEmpty()) throw new NumberFormatException("null");
        List<Integer> parsed = Stream.of(in.split("\n")).filter(s->!s.trim().isEmpty()).
                map(s->Integer.parseInt(s)).
                collect(Collectors.toList());      
        int dim = BytesFormat.DEC16_SIGN.size;
        if (parsed.isEmpty()) throw new NumberFormatException("Incorrect input: " + in);
        // Sized on the rule that fun yields exactly dim (2) bytes per value; j advances through
        // the array in value order.
        byte[] out = new byte[parsed.size() * dim];
        int j = 0;
        for (int val : parsed) {
            for (byte b : fun.apply(val)) {
                out[j] = b;
                j++;
            }
        }
        return out;
    }
            
    public static byte[] parseDec16Signed(final String in) throws NumberFormatException {
        return parseDec16(in, BytesConverterLE::stripDec16Signed);
    }
    
    public static byte[] parseDec16Unsigned(final String in) throws NumberFormatException {
        return parseDec16(in, BytesConverterLE::stripDec16Unsigned);
    }
    
    public static byte[] parseFloat(final String in) 
            throws NumberFormatException {
        if (in==null || in.isEmpty()) throw new NumberFormatException("null");
        // Each non-blank line is parsed with Float.parseFloat and encoded by stripFloat into
        // FLOAT.size (4) bytes, appended in line order.
        List<Float> parsed = Stream.of(in.split("\n")).filter(s->!s.trim().isEmpty()).
                map(s->Float.parseFloat(s)).
                collect(Collectors.toList());
        int dim = BytesFormat.FLOAT.size;
        if (parsed.isEmpty()) throw new NumberFormatException("Incorrect input: " + in);
        byte[] out = new byte[parsed.size() * dim];
        int j = 0;
        for (float val : parsed) {
            for (byte b : stripFloat(val)) {
                out[j] = b;
                j++;
            }
        }
        return out;
    }
    
    private static byte[] parseDec32(final String in, Function<Long, byte[]> fun) 
            throws NumberFormatException {
        if (in==null || in.isEmpty()) throw new NumberFormatException("null");
        // Long.parseLong accepts the full unsigned 32-bit range, such as 4294967295, before
        // stripDec32 keeps the low 32 bits.
        List<Long> parsed = Stream.of(in.split("\n")).filter(s->!s.trim().isEmpty()).
                map(s->Long.parseLong(s)).
                collect(Collectors.toList());
        int dim = BytesFormat.DEC32_SIGN.size;
        if (parsed.isEmpty()) throw new NumberFormatException("Incorrect input: " + in);
        byte[] out = new byte[parsed.size() * dim];
        int j = 0;
        for (long val : parsed) {
            for (byte b : fun.apply(val)) {
                out[j] = b;
                j++;
            }
        }
        return out;
    }
    
    public static byte[] parseDec32Signed(final String in) throws NumberFormatException {
        // Each value is stripped little-endian in place, so the values keep line order.
        return parseDec32(in, BytesConverterLE::stripDec32Signed);
    }
    
    public static byte[] parseDec32Unsigned(final String in) throws NumberFormatException {
        return parseDec32(in, BytesConverterLE::stripDec32Unsigned);
    }
    
    /**
     * @param hex hex string for parsing
     * @return bytes (little-endian) represented by the input string
     */
    public static byte[] parseHex(final String hex) throws NumberFormatException {
        // The whole string is parsed big-endian, and the reversed array makes its last byte come
        // first.
        return ArrayUtils.reverse(BytesConverterBE.parseHex(hex));        
    }
    
    public static byte[] parseHex8(final String in) throws NumberFormatException {
        return ArrayUtils.reverse(BytesConverterBE.parseHexByDim(in, BytesFormat.BYTE.size));
    }
    
    /**
     * The reversal spans the whole result array. The strip helpers pass one value at a time, so
     * for them it swaps only that value's bytes.
     */
    public static byte[] parseHex16(final String in) throws NumberFormatException {
        return ArrayUtils.reverse(BytesConverterBE.parseHexByDim(in, BytesFormat.HEX16.size));
    }
    
    public static byte[] parseHex32(final String in) throws NumberFormatException {
        return ArrayUtils.reverse(BytesConverterBE.parseHexByDim(in, BytesFormat.HEX32.size));
    }
    
    

    /***************** OUTPUT METHODS *****************************/
    
   
    public static String print(final byte[] in, final BytesFormat f) {
        // Each format maps to the printer that mirrors its parser in parse.
        switch (f) {
            case DEC16_SIGN: return printDec16Signed(in);
            case DEC16_UNSIGN: return printDec16Unsigned(in);
            case DEC32_SIGN: return printDec32Signed(in);
            case DEC32_UNSIGN: return printDec32Unsigned(in);
            case FLOAT: return printFloat(in);
            case BINARY: return printBinary(in);
            
            // HEX prints the whole array as one reversed hex string, then hands it to splitHex
            // with the HEX32 size of 4.
            case HEX: return splitHex(printHex(in), BytesFormat.HEX32.size);
            case HEX16: return printHex16(in);
            case HEX32: return printHex32(in);
            case BYTE: return printHex8(in);
            
            case CHAR: return printChar(in);
            default: return null;
            
        }    
    }
    
    
    
    /**
     * One line per byte in array order; null gives null and an empty array gives an empty string.
     */
    public static String printBinary(final byte[] in) {
        if (in == null) return null;
        StringJoiner joiner = new StringJoiner("\n");
        for (byte b : in) {
            joiner.add(BytesConverter.printBinary(b));
        }
        return joiner.toString();
    }
    
    /**
     * Decodes the bytes in the named charset, falling back to UTF-8 when the name is unsupported.
     */
    public static String printChar(final byte[] in, final String charset) {
        if (in == null) return null;
        String out;
        try {
            out = new String(in, charset);
        } catch (UnsupportedEncodingException e) {
            out = new String(in, StandardCharsets.UTF_8);
        }
        return out;
    }
    
    public static String printChar(final byte[] in) {
        return printChar(in, "Cp1251");
    }
    
    /**
     * Zero-pads to an even length, so a trailing odd byte prints as a value whose high byte is 0.
     * This happens even for the signed variant.
     */
    private static String printDec16(final byte[] in, BiFunction<Byte, Byte, Integer> fun) {
        int dim = BytesFormat.DEC16_SIGN.size;
        byte[] newIn = complete2dim(in, dim);
        StringJoiner joiner = new StringJoiner("\n");
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i+dim);
            // tmp[1] is the high byte in little-endian order, so it is passed first. For example,
            // bytes {0x34, 0x12} are read as 0x1234.
            joiner.add(Integer.toString(fun.apply(tmp[1], tmp[0])));
        }
        return joiner.toString();
    }
    
    public static String printFloat(final byte[] in) {
        int dim = BytesFormat.FLOAT.size;
        byte[] newIn = complete2dim(in, dim);
        StringJoiner joiner = new StringJoiner("\n");
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i+dim);
            // Passes the four bytes high to low: {0x00, 0x00, 0x80, 0x3F} is handed over as 3F 80
            // 00 00, the bit pattern of 1.0f.
            joiner.add(Float.toString(BytesConverter.toFloat(tmp[3], tmp[2], tmp[1], tmp[0])));
        }
        return joiner.toString();
    }
    
    public static String printDec16Signed(final byte[] in) {
        return printDec16(in, BytesConverter::toDec16Signed);
    }
    
    public static String printDec16Unsigned(final byte[] in) {
        return printDec16(in, BytesConverter::toDec16Unsigned);
    }
    
    /**
     * Shared 32-bit printer: zero-pads to a multiple of 4 and passes each group's bytes from the
     * highest index down.
     */
    private static String printDec32(final byte[] in, 
            QuatFunction<Byte, Byte, Byte, Byte, Long> fun) {
        int dim = BytesFormat.DEC32_SIGN.size;
        byte[] newIn = complete2dim(in, dim);
        StringJoiner joiner = new StringJoiner("\n");
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i+dim);
            joiner.add(Long.toString(fun.apply(tmp[3], tmp[2], tmp[1], tmp[0])));
        }
        return joiner.toString();        
    }
    
    /**
     * Returns the decimal string represented by the input.
     */
    public static String printDec32Signed(final byte[] in) {
        int dim = BytesFormat.DEC32_SIGN.size;
        // Sign-aware padding, unlike the zero padding in printDec32: {0x10, 0, 0, 0, 0xFE} becomes
        // a second group FE FF FF FF, which is 0xFFFFFFFE, rather than FE 00 00 00.
        byte[] newIn = complete2dimSigned(in, dim);
        StringJoiner joiner = new StringJoiner("\n");
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i+dim);
            joiner.add(Long.toString(BytesConverter.toDec32Signed(tmp[3], tmp[2], tmp[1], tmp[0])));
        }
        return joiner.toString();
    }
    
    public static String printDec32Unsigned(final byte[] in) {
        return printDec32(in, BytesConverter::toDec32Unsigned);
    }
    
    /**
     * Returns hex string representation of bytes,
     * first byte - last (little-endian).
     * @return bytes converted into a hex string
     */
    public static String printHex(final byte[] bytes) {
        // Null gives an empty string rather than null, unlike the other printers.
        if (bytes == null) return "";
        StringBuilder builder = new StringBuilder();
        // Bytes are printed from last to first, so the most significant byte of a little-endian
        // value appears on the left.
        for (byte b : ArrayUtils.reverse(bytes)) {
            builder.append(printHex(b));        
        }
        return builder.toString();
    }
    
    public static String printHex8(final byte[] in) {
        return printHexByDim(in, BytesFormat.BYTE.size);
    }
    
    public static String printHex16(final byte[] in) {
        return printHexByDim(in, BytesFormat.HEX16.size);
    }
    
    public static String printHex32(final byte[] in) {
        return printHexByDim(in, BytesFormat.HEX32.size);
    }
    
    /**
     * Each group of dim bytes becomes its own line, reversed within the group. With dim 2, the
     * bytes {0x34, 0x12, 0x78} pad to groups 34 12 and 78 00, which print as 12 34 and 00 78.
     */
    private static String printHexByDim(final byte[] in, final int dim) {
        byte[] newIn = complete2dim(in, dim);
        List<String> list = new LinkedList<>();
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i + dim);
            list.add(printHex(tmp));
        }
        return list.stream().collect(Collectors.joining("\n"));
    }
    
    
    
    /*********************** parsing utilities **************************************/
     
    
    private static byte[] stripDec16(int in) {
        // Masking to 16 bits makes -1 and 65535 both give "ffff"; 70000 (0x11170) keeps only
        // 0x1170. Integer.toHexString writes no leading zeros, so 5 gives "5".
        String hex = Integer.toHexString(in & 0xFFFF);
        return parseHex16(hex);
    }
    
    /**
     * Identical to the unsigned variant, because after the 16-bit mask a negative value and its
     * unsigned equivalent have the same bits.
     */
    public static byte[] stripDec16Signed(int in) {
        return stripDec16(in);
    }
    
    public static byte[] stripDec16Unsigned(int in) {
        return stripDec16(in);
    }
    
    
    private static byte[] stripDec32(long in) {
        // The mask keeps the low 32 bits, so a negative value yields 8 hex digits: -1 gives
        // "ffffffff".
        String hex = Long.toHexString(in & max32);
        return parseHex32(hex);
    }
    
    /**
     * Same bytes as stripDec32Unsigned; values beyond 32 bits lose their high bits, so 4294967296
     * encodes as 0.
     */
    public static byte[] stripDec32Signed(long in) {
        return stripDec32(in);
    }
    
    public static byte[] stripDec32Unsigned(long in) {
        return stripDec32(in);
    }
    
    
    /**
     * Returns byte array (little-endian) represented by the input float.
     * @param in float
     * @return bytes (little-endian)
     */
    public static byte[] stripFloat(float in) {
        // The raw int bits are widened and masked as in stripDec32, so a negative float such as
        // -1.0f (bits bf800000) still yields eight hex digits. NaN payload bits are kept because
        // floatToRawIntBits does not normalize them.
        String hex = Long.toHexString(Float.floatToRawIntBits(in) & max32);
        return parseHex32(hex);
    }
    
    
    
    /****************************** converting utilities ****************************************/
        
    /**
     * Returns decimal array (16 bit); input bytes are little-endian.
     * @param in bytes
     * @return decimal array
     */
    private static int[] toDec16(final byte[] in, BiFunction<Byte, Byte, Integer> fun) {
        int dim = BytesFormat.DEC16_SIGN.size;
        byte[] newIn = complete2dim(in, dim);
        // One value per group after zero padding: 3 bytes give out length 2, the last value taking
        // its high byte from the padding.
        int[] out = new int[newIn.length/dim];
        int j = 0;
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i+dim);
            // The high byte (tmp[1]) is passed first, matching printDec16.
            out[j] = fun.apply(tmp[1], tmp[0]);
            j++;
        }
        return out;
    }
    
    public static int[] toDec16Signed(final byte[] in) {
        return toDec16(in, BytesConverter::toDec16Signed);
    }
    
    public static int[] toDec16Unsigned(final byte[] in) {
        return toDec16(in, BytesConverter::toDec16Unsigned);
    }
    
    
   
    /**
     * Returns decimal array (32 bit); input bytes are little-endian.
     * @param in bytes
     * @return decimal array
     */
    private static long[] toDec32(final byte[] in, QuatFunction<Byte, Byte, Byte, Byte, Long> fun) {
        // Zero-pads to a multiple of 4, so a trailing partial group is read as unsigned-style zero
        // fill even for toDec32Signed, unlike printDec32Signed.
        int dim = BytesFormat.DEC32_SIGN.size;
        byte[] newIn = complete2dim(in, dim);
        long[] out = new long[newIn.length/dim];
        int j = 0;
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i + dim);
            out[j] = fun.apply(tmp[3], tmp[2], tmp[1], tmp[0]);
            j++;
        }
        return out;
    }
    
    public static long[] toDec32Signed(final byte[] in) {
        return toDec32(in, BytesConverter::toDec32Signed);
    }
    
    public static long[] toDec32Unsigned(final byte[] in) {
        return toDec32(in, BytesConverter::toDec32Unsigned);
    }
    
   
    /**
     * Groups the padded bytes in fours and decodes each through the four-byte toFloat overload,
     * passing tmp[3] as the most significant byte.
     */
    public static float[] toFloat(final byte[] in) { //little endian
        int dim = BytesFormat.FLOAT.size;
        byte[] newIn = complete2dim(in, dim);
        float[] out = new float[newIn.length/dim];
        int j = 0;
        for (int i = 0; i < newIn.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(newIn, i, i+dim);
            out[j] = toFloat(tmp[3], tmp[2], tmp[1], tmp[0]);
            j++;
        }
        return out;
    }
    
}

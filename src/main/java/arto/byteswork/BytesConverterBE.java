/*
 * Converts between byte arrays and text in several formats, using a big-endian layout in which
 * multi-value text holds one value per line. Parsing splits the text on newlines and skips blank
 * lines. Each value becomes a fixed-size byte group, and the groups are written in reverse line
 * order, so the last line ends up at the start of the array. Printing pads the array with leading
 * zero bytes through complete2dim, cuts it into groups, converts each group and reverses the order
 * again, so printing undoes parsing. The binary and character formats instead reverse the whole
 * array and delegate to BytesConverterLE. Every method is static and the class keeps no state.
 */
package arto.byteswork;

import arto.ArrayUtils;
import arto.QuatFunction;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BytesConverterBE extends BytesConverter {
    // Pads the array with leading zero bytes up to a multiple of dim
    public static byte[] complete2dim(byte[] in, int dim) {
        // A null array, or one that already divides into whole dim-sized groups, is returned
        // itself rather than copied.
        if (in == null || in.length % dim == 0)
            return in;

        // Example: 3 bytes with dim 2 give lack 1, so out has 4 bytes and the input is copied into
        // positions 1..3 behind one zero byte.
        int lack = dim - in.length % dim;
        byte[] out = new byte[in.length + lack];
        for (int i = 0, j = lack; i < in.length; i++, j++)
            out[j] = in[i];

        return out;
    }

    /*--- PARSE BYTES ---*/

    public static byte[] parse(String in, BytesFormat format) throws NumberFormatException {
        // The hex and decimal formats give one byte group per input line, while HEX reads the
        // whole string as one run of hex digits; an unhandled constant returns null instead of
        // throwing.
        switch (format) {
            case HEX:
                return parseHex(in);
            case HEX16:
                return parseHex16(in);
            case HEX32:
                return parseHex32(in);
            case DEC16_SIGN:
                return parseDec16Signed(in);
            case DEC16_UNSIGN:
                return parseDec16Unsigned(in);
            case DEC32_SIGN:
                return parseDec32Signed(in);
            case DEC32_UNSIGN:
                return parseDec32Unsigned(in);
            case FLOAT:
                return parseFloat(in);
            case BINARY:
                return parseBinary(in);
            case BYTE:
                return parseHex8(in);
            case CHAR:
                return parseChar(in);
            default:
                return null;
        }
    }

    public static byte[] parseBinary(String in) throws NumberFormatException {
        // Takes the little-endian parse and reverses its byte order to get the big-endian layout.
        return ArrayUtils.reverse(BytesConverterLE.parseBinary(in));
    }

    public static byte[] parseChar(String in, String charset) throws NumberFormatException {
        return ArrayUtils.reverse(BytesConverterLE.parseChar(in, charset));
    }

    public static byte[] parseChar(String in) throws NumberFormatException {
        // Defaults to the Cp1251 charset, which is the same default printChar(byte[]) uses, so the
        // two stay symmetric.
        return parseChar(in, "Cp1251");
    }

    private static byte[] parseDec16(String in, Function<Integer, byte[]> fun) throws NumberFormatException {
        // Null or empty text is rejected here with the message "null"; text of only blank lines
        // gets past this check and is caught by the isEmpty check below.
        if (in == null || in.isEmpty())
            throw new NumberFormatException("null");

        // Blank lines are dropped, but other lines go to Integer.parseInt as they are, so a bad
        // value throws NumberFormatException out of the stream.
        List<Integer> parsed = Stream.of(in.split("\n"))
                .filter(str -> !str.trim().isEmpty())
                .map(str -> Integer.parseInt(str))
                .collect(Collectors.toList());
        // Reversing makes the last line the first group; printDec16 reverses again, so "1\n2"
        // parses to the group for 2 followed by the group for 1 and prints back as "1\n2".
        Collections.reverse(parsed);

        if (parsed.isEmpty())
            throw new NumberFormatException("Incorrect input: " + in);

        int dim = BytesFormat.DEC16_SIGN.size;
        // Holds exactly dim bytes per value, so the copy loop relies on fun returning a group of
        // that length.
        byte[] out = new byte[parsed.size() * dim];
        int j = 0;
        for (Integer val : parsed) {
            for (byte b : fun.apply(val))
                out[j++] = b;
        }

        return out;
    }

    public static byte[] parseDec16Signed(String in) throws NumberFormatException {
        return parseDec16(in, BytesConverterBE::stripDec16Signed);
    }

    public static byte[] parseDec16Unsigned(String in) throws NumberFormatException {
        return parseDec16(in, BytesConverterBE::stripDec16Unsigned);
    }

    public static byte[] parseFloat(String in) throws NumberFormatException {
        if (in == null || in.isEmpty())
            throw new NumberFormatException("null");

        // Uses the same line handling as parseDec16, but values go through Float.parseFloat and
        // the empty-input exception carries no message.
        List<Float> parsed = Stream.of(in.split("\n"))
                .filter(str -> !str.trim().isEmpty())
                .map(str -> Float.parseFloat(str))
                .collect(Collectors.toList());
        if (parsed.isEmpty())
            throw new NumberFormatException();
        Collections.reverse(parsed);

        // Each float becomes one group from stripFloat: its raw bits, most significant byte first.
        int dim = BytesFormat.FLOAT.size;
        byte[] out = new byte[parsed.size() * dim];
        int j = 0;
        for (Float val : parsed) {
            for (byte b : stripFloat(val))
                out[j++] = b;
        }

        return out;
    }

    private static byte[] parseDec32(String in, Function<Long, byte[]> fun) throws NumberFormatException {
        if (in == null || in.isEmpty())
            throw new NumberFormatException("null");

        // Values are parsed as long, so unsigned 32-bit values above Integer.MAX_VALUE still
        // parse; stripDec32 then masks them with max32.
        List<Long> parsed = Stream.of(in.split("\n"))
                .filter(str -> !str.trim().isEmpty())
                .map(str -> Long.parseLong(str))
                .collect(Collectors.toList());

        if (parsed.isEmpty())
            throw new NumberFormatException("Incorrect input: " + in);
        Collections.reverse(parsed);

        int dim = BytesFormat.DEC32_SIGN.size;
        byte[] out = new byte[parsed.size() * dim];
        int j = 0;

        for (Long val : parsed) {
            for (byte b : fun.apply(val))
                out[j++] = b;
        }

        return out;
    }

    public static byte[] parseDec32Signed(String in) throws NumberFormatException {
        return parseDec32(in, BytesConverterBE::stripDec32Signed);
    }

    public static byte[] parseDec32Unsigned(String in) throws NumberFormatException {
        return parseDec32(in, BytesConverterBE::stripDec32Unsigned);
    }

    public static byte[] parseHex(String hex) throws NumberFormatException {
        if (hex == null || hex.isEmpty())
            throw new NumberFormatException("null");

        // An odd digit count gets a leading zero so the digits pair into bytes: "abc" becomes
        // "0abc", giving bytes 0x0a, 0xbc.
        hex = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0, j = 0; i < out.length; i++, j += 2)
            out[i] = (byte) Integer.parseInt(hex.substring(j, j + 2), 16);

        return out;
    }

    public static byte[] parseHex8(String in) throws NumberFormatException {
        return parseHexByDim(in, BytesFormat.BYTE.size);
    }

    public static byte[] parseHex16(String in) throws NumberFormatException {
        return parseHexByDim(in, BytesFormat.HEX16.size);
    }

    public static byte[] parseHex32(String in) throws NumberFormatException {
        return parseHexByDim(in, BytesFormat.HEX32.size);
    }

    protected static byte[] parseHexByDim(String in, int dim) throws NumberFormatException {
        if (in == null || in.isEmpty())
            throw new NumberFormatException("null");

        // Each non-blank line is parsed as its own hex number, so each line is one value.
        List<byte[]> list = Stream.of(in.split("\n"))
                .filter(str -> !str.trim().isEmpty())
                .map(str -> parseHex(str))
                .collect(Collectors.toList());
        // Short lines gain leading zero bytes up to dim; with dim 2, "1" parses to 01 and becomes
        // 00 01.
        list = list.stream()
                .map(bytes -> complete2dim(bytes, dim))
                .collect(Collectors.toList());

        // A line that is still not exactly dim bytes makes the whole input invalid; for example
        // "abcdef" with dim 2 is padded to four bytes and is rejected.
        if (list.isEmpty() || list.stream().anyMatch(bytes -> bytes == null || bytes.length != dim))
            throw new NumberFormatException("Incorrect input: " + in);
        // As in the decimal parsers, the last line's group comes first: with dim 2, "1\nabcd"
        // yields ab cd 00 01.
        Collections.reverse(list);

        byte[] out = new byte[list.size() * dim];
        Iterator<byte[]> iter = list.iterator();
        // ptr runs across the whole output while i walks within one group.
        for (int ptr = 0; iter.hasNext(); ) {
            byte[] tmp = iter.next();
            for (int i = 0; i < dim; i++)
                out[ptr++] = tmp[i];
        }

        return out;
    }


    /*--- PRINT BYTES ---*/
    public static String print(byte[] in, BytesFormat format) {
        // Mirrors parse, except that HEX prints the whole array as hex and hands the result to
        // splitHex with the HEX32 size; an unhandled format returns null.
        switch (format) {
            case HEX:
                return splitHex(printHex(in), BytesFormat.HEX32.size);
            case HEX16:
                return printHex16(in);
            case HEX32:
                return printHex32(in);
            case DEC16_SIGN:
                return printDec16Signed(in);
            case DEC16_UNSIGN:
                return printDec16Unsigned(in);
            case DEC32_SIGN:
                return printDec32Signed(in);
            case DEC32_UNSIGN:
                return printDec32Unsigned(in);
            case FLOAT:
                return printFloat(in);
            case BINARY:
                return printBinary(in);
            case BYTE:
                return printHex8(in);
            case CHAR:
                return printChar(in);
            default:
                return null;
        }
    }

    public static String printBinary(byte[] in) {
        // Reverses the byte order before handing off to the little-endian printer, which is the
        // inverse of parseBinary.
        return BytesConverterLE.printBinary(ArrayUtils.reverse(in));
    }

    public static String printChar(byte[] in, String charset) {
        return BytesConverterLE.printChar(ArrayUtils.reverse(in), charset);
    }

    public static String printChar(byte[] in) {
        return printChar(in, "Cp1251");
    }

    private static String printDec16(byte[] in, BiFunction<Byte, Byte, Integer> fun) {
        // Pads the array to whole groups first, so an odd-length array gains one leading zero byte
        // and its first group becomes 00 followed by the first byte.
        int dim = BytesFormat.DEC16_SIGN.size;
        in = complete2dim(in, dim);
        String[] strs = new String[in.length / dim];
        for (int i = 0, j = 0; i < in.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(in, i, i + dim);
            // fun receives the chunk's two bytes in array order.
            strs[j++] = Integer.toString(fun.apply(tmp[0], tmp[1]));
        }
        // Arrays.asList is backed by strs, so this reverses strs in place; the last group prints
        // on the first line, which undoes parseDec16's reversal.
        Collections.reverse(Arrays.asList(strs));

        // Values are joined with newlines; an empty array yields an empty string.
        StringJoiner joiner = new StringJoiner("\n");
        for (String str : strs) joiner.add(str);
        return joiner.toString();
    }

    public static String printDec16Signed(byte[] in) {
        return printDec16(in, BytesConverter::toDec16Signed);
    }

    public static String printDec16Unsigned(byte[] in) {
        return printDec16(in, BytesConverter::toDec16Unsigned);
    }

    public static String printFloat(byte[] in) {
        int dim = BytesFormat.FLOAT.size;
        in = complete2dim(in, dim);
        String[] strs = new String[in.length / dim];
        for (int i = 0, j = 0; i < in.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(in, i, i + dim);
            // Each group's four bytes are decoded by the inherited four-byte toFloat and formatted
            // with Float.toString.
            strs[j++] = Float.toString(toFloat(tmp[0], tmp[1], tmp[2], tmp[3]));
        }
        Collections.reverse(Arrays.asList(strs));

        StringJoiner joiner = new StringJoiner("\n");
        for (String str : strs) joiner.add(str);
        return joiner.toString();
    }

    private static String printDec32(byte[] in, QuatFunction<Byte, Byte, Byte, Byte, Long> fun) {
        int dim = BytesFormat.DEC32_SIGN.size;
        in = complete2dim(in, dim);
        String[] strs = new String[in.length / dim];
        for (int i = 0, j = 0; i < in.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(in, i, i + dim);
            // fun gets the chunk's four bytes and returns a long, which has room for the whole
            // unsigned 32-bit range.
            strs[j++] = Long.toString(fun.apply(tmp[0], tmp[1], tmp[2], tmp[3]));
        }
        Collections.reverse(Arrays.asList(strs));

        StringJoiner joiner = new StringJoiner("\n");
        for (String str : strs) joiner.add(str);
        return joiner.toString();
    }

    public static String printDec32Signed(byte[] in) {
        return printDec32(in, BytesConverter::toDec32Signed);
    }

    public static String printDec32Unsigned(byte[] in) {
        return printDec32(in, BytesConverter::toDec32Unsigned);
    }

    public static String printHex(byte[] in) {
        // Joins each byte's hex form in array order with no separator; grouping and reversal
        // happen only in printHexByDim.
        StringBuilder builder = new StringBuilder();
        for (byte b : in)
            builder.append(printHex(b));
        return builder.toString();
    }

    public static String printHex8(byte[] in) {
        return printHexByDim(in, BytesFormat.BYTE.size);
    }

    public static String printHex16(byte[] in) {
        return printHexByDim(in, BytesFormat.HEX16.size);
    }

    public static String printHex32(byte[] in) {
        return printHexByDim(in, BytesFormat.HEX32.size);
    }

    private static String printHexByDim(byte[] in, int dim) {
        in = complete2dim(in, dim);
        List<String> list = new LinkedList<>();
        for (int i = 0; i < in.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(in, i, i + dim);
            list.add(printHex(tmp));
        }
        Collections.reverse(list);

        return list.stream().collect(Collectors.joining("\n"));
    }


    /*--- FROM DEC TO BYTES ---*/
    private static byte[] stripDec16(int in) {
        // Masking keeps only the low 16 bits, so -1 becomes 0xffff and 65536 becomes 0; parseHex16
        // then pads short hex, for example 1 gives "1", then byte 01, then a leading zero byte up
        // to the group size.
        String hex = Integer.toHexString(in & 0xffff);
        return parseHex16(hex);
    }

    public static byte[] stripDec16Signed(int in) {
        // The signed and unsigned variants do the same masking, so -1 and 65535 give identical
        // bytes.
        return stripDec16(in);
    }

    public static byte[] stripDec16Unsigned(int in) {
        return stripDec16(in);
    }

    private static byte[] stripDec32(long in) {
        // The value is masked with the inherited max32 before hex formatting, and parseHex32 pads
        // the result to a full group.
        String hex = Long.toHexString(in & max32);
        return parseHex32(hex);
    }

    public static byte[] stripFloat(float in) {
        // Uses the raw bit pattern, so NaN payloads are kept rather than collapsed; the int is
        // widened to long and masked with max32, as in stripDec32.
        String hex = Long.toHexString(Float.floatToRawIntBits(in) & max32);
        return parseHex32(hex);
    }

    public static byte[] stripDec32Signed(long in) {
        // Does the same as the unsigned variant: both only mask through stripDec32.
        return stripDec32(in);
    }

    public static byte[] stripDec32Unsigned(long in) {
        return stripDec32(in);
    }


    /*--- FROM BYTES TO DEC ---*/
    private static int[] toDec16(byte[] in, BiFunction<Byte, Byte, Integer> fun) {
        int dim = BytesFormat.DEC16_SIGN.size;
        in = complete2dim(in, dim);
        int[] out = new int[in.length / dim];
        for (int i = 0, j = 0; i < in.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(in, i, i + dim);
            out[j++] = fun.apply(tmp[0], tmp[1]);
        }
        // The result of ArrayUtils.reverse is returned, putting the last group's value at index 0,
        // in the same order printDec16 lists values.
        return ArrayUtils.reverse(out);
    }

    public static int[] toDec16Signed(byte[] in) {
        return toDec16(in, BytesConverter::toDec16Signed);
    }

    public static int[] toDec16Unsigned(byte[] in) {
        return toDec16(in, BytesConverter::toDec16Unsigned);
    }

    /**
     * Decodes each padded group to a float; as with the other to* methods, the result lists the
     * last group first.
     */
    public static float[] toFloat(byte[] in) {
        int dim = BytesFormat.FLOAT.size;
        in = complete2dim(in, dim);
        float[] out = new float[in.length / dim];
        for (int i = 0, j = 0; i < in.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(in, i, i + dim);
            out[j++] = toFloat(tmp[0], tmp[1], tmp[2], tmp[3]);
        }
        return ArrayUtils.reverse(out);
    }

    private static long[] toDec32(byte[] in, QuatFunction<Byte, Byte, Byte, Byte, Long> fun) {
        int dim = BytesFormat.DEC32_SIGN.size;
        in = complete2dim(in, dim);
        // The long elements hold the decoded 32-bit values, leaving room for unsigned ones.
        long[] out = new long[in.length / dim];
        for (int i = 0, j = 0; i < in.length; i += dim) {
            byte[] tmp = Arrays.copyOfRange(in, i, i + dim);
            out[j++] = fun.apply(tmp[0], tmp[1], tmp[2], tmp[3]);
        }
        return ArrayUtils.reverse(out);
    }

    public static long[] toDec32Signed(byte[] in) {
        return toDec32(in, BytesConverter::toDec32Signed);
    }

    public static long[] toDec32Unsigned(byte[] in) {
        return toDec32(in, BytesConverter::toDec32Unsigned);
    }


    /**
     * Has an empty body, so running the class does nothing.
     */
    public static void main(String[] args) {
    }
}

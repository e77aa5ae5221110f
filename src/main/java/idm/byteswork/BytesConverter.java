/*
 * Converts between raw byte arrays and their text forms in ten formats, each picked by one of the
 * int codes below: hex of 1, 2 or 4 bytes, signed and unsigned 16- and 32-bit decimals, 32-bit
 * floats, 8-digit binary bytes and Cp1251 characters. Printing goes through printBytes for one
 * value or through printBytesArray, which first pads the data using getFormatSize and
 * completeArrayToDimension and then hands fixed-size groups to per-value printers. Parsing goes
 * the other way through readBytesFromLine or readBytesFromMultinumberLine; the hex, decimal and
 * binary parsers left-pad their digits to whole bytes or words, and the dispatchers report
 * unreadable input as null. Multi-byte values are big-endian throughout, and the reverse and
 * rearrange helpers change byte order within segments and groups. Everything is static with no
 * shared mutable state, so calls need no particular order.
 */
package idm.byteswork;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class BytesConverter {
    
    /**
     * Format codes taken by every method with an int format argument; the switches below treat any
     * other value as unknown. getFormatNames finds these by reflection over public int fields, so
     * any further public int field would also be listed as a format.
     */
    public final static int HEX =                   0;
    public final static int HEX16 =                 1;
    public final static int HEX32 =                 2;
    public final static int DEC16_SIGN =            3;
    public final static int DEC16_UNSIGN =          4;
    public final static int DEC32_SIGN =            5;
    public final static int DEC32_UNSIGN =          6;
    public final static int FLOAT =                 7;
    public final static int BINARY =                8;
    public final static int CHAR =                  9;
    
    /**
     * Charset for the CHAR format, used both to decode and to encode; Cp1251 maps each character
     * to one byte. When the runtime lacks it, the code falls back to UTF-8, where a character may
     * take several bytes.
     */
    public final static String CODE_PAGE = "Cp1251";
    
    /**
     * True only for the three hex codes, whatever their byte size.
     */
    public static boolean isHexFormat(int format){
        switch(format){
            case BytesConverter.HEX:
            case BytesConverter.HEX16:
            case BytesConverter.HEX32:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * True only for BINARY; CHAR and the numeric formats give false.
     */
    public static boolean isBinaryFormat(int format){
        switch(format){
            case BytesConverter.BINARY:
                return true;
            default:
                return false;
        }
    }
    
    
    /**
     * Builds the list by reflection rather than from getFormatName, so it follows whatever public
     * int fields the class declares; reflection promises no field order, so entries need not
     * follow the numeric codes.
     */
    public static String[] getFormatNames(){
        Field[] f = BytesConverter.class.getFields();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            // Only int-typed fields pass, which leaves out the String CODE_PAGE.
            if(f[i].getType().getName() == "int"){
                builder.append(f[i].getName());
                builder.append("\n");
            }
        }
        // Names are newline-joined and split back; split drops the trailing empty string, so there
        // is one entry per name.
        return builder.toString().split("\\n");
    }
    
    
    /**
     * Gives the constant's own name, for example 7 gives FLOAT, or null for an unknown code.
     */
    public static String getFormatName(int format){
        switch(format){
            case HEX:
                return "HEX";
            case HEX16:
                return "HEX16";
            case HEX32:
                return "HEX32";
            case DEC16_SIGN:
                return "DEC16_SIGN";
            case DEC16_UNSIGN:
                return "DEC16_UNSIGN";
            case DEC32_SIGN:
                return "DEC32_SIGN";
            case DEC32_UNSIGN:
                return "DEC32_UNSIGN";
            case FLOAT:
                return "FLOAT";
            case BINARY:
                return "BINARY";
            case CHAR:
                return "CHAR";
            default:
                return null;
        }
    }    
    
    
    /**
     * Bytes per value of a format, used to pad data and to cut it into groups; -1 marks an unknown
     * code. With -1, completeArrayToDimension sees length % -1 == 0 and leaves the data as it is.
     */
    public static int getFormatSize(int format){
        switch(format){
            case BytesConverter.HEX:
            case BytesConverter.BINARY:
            case BytesConverter.CHAR:
                return 1;
            case BytesConverter.HEX16:
            case BytesConverter.DEC16_SIGN:
            case BytesConverter.DEC16_UNSIGN:
                return 2;
            case BytesConverter.HEX32:
            case BytesConverter.DEC32_SIGN:
            case BytesConverter.DEC32_UNSIGN: 
            case BytesConverter.FLOAT:
                return 4;
            default:
                return -1;
        }
    }
    
    
    /**
     * Text each format shows for an all-zero value, as wide as the printers produce for one value:
     * two hex digits per byte for the hex formats and eight digits for BINARY.
     */
    public static String printZero(int format){
        switch(format){
            case BytesConverter.HEX:
                return "00";
            case BytesConverter.HEX16:
                return "0000";
            case BytesConverter.HEX32:
                return "00000000";
            case BytesConverter.DEC16_SIGN:
                return "0";
            case BytesConverter.DEC16_UNSIGN:
                return "0";
            case BytesConverter.DEC32_SIGN:
                return "0";
            case BytesConverter.DEC32_UNSIGN:
                return "0";
            case BytesConverter.FLOAT:
                return "0.0";
            case BytesConverter.BINARY:
                return "00000000";
            case BytesConverter.CHAR:
                return "0";
            default:
                return null;
        }
    }
    
    
    /**
     * Prints the whole array as one string. A length that is not a multiple of the format size
     * makes the per-format printer throw BytesworkException, which becomes null; three bytes in
     * HEX16 give null. Longer arrays are not split: HEX16, HEX32 and the unsigned decimals print
     * every byte, DEC16_SIGN and DEC32_SIGN read only the leading bytes, and FLOAT throws for more
     * than four bytes, giving null.
     */
    public static String printBytes(byte[] data, int format){
        try {
        switch(format){
            case BytesConverter.HEX:
                return printHex(data);
            case BytesConverter.HEX16:
                return printHex16(data);
            case BytesConverter.HEX32:
                return printHex32(data);
            case BytesConverter.DEC16_SIGN:
                return printDec16Signed(data);
            case BytesConverter.DEC16_UNSIGN:
                return printDec16Unsigned(data);
            case BytesConverter.DEC32_SIGN:
                return printDec32Signed(data);
            case BytesConverter.DEC32_UNSIGN: 
                return printDec32Unsigned(data);
            case BytesConverter.FLOAT:
                return printFloat(data);
            case BytesConverter.BINARY:
                // Each byte becomes an 8-digit binary string before ByteArrayRepresentation joins
                // them.
                return ByteArrayRepresentation.arrayToString(printArrayBinaryByte(data));
            case BytesConverter.CHAR:
                return printArrayChar(data);
            default:
                return null;
        }
        } catch (BytesworkException ex){
            return null;
        }
    }
    
    
    /**
     * Pads first so each per-format printer gets whole groups: completeArrayToDimension inserts
     * zeros before a short last group, so {0x12,0x34,0x56} in HEX16 becomes {0x12,0x34,0x00,0x56}
     * and prints as 1234 and 0056. Unlike printBytes, every value gets its own array entry; HEX
     * puts four bytes in each entry, and CHAR returns the whole text as a single entry.
     */
    public static String[] printBytesArray(byte[] data, int format){
        data = completeArrayToDimension(data, getFormatSize(format));
        try {
        switch(format){
            case BytesConverter.HEX:
                return printArrayHex(data, 4);
            case BytesConverter.HEX16:
                return printArrayHex16(data);
            case BytesConverter.HEX32:
                return printArrayHex32(data);
            case BytesConverter.DEC16_SIGN:
                return printArrayDec16Signed(data);
            case BytesConverter.DEC16_UNSIGN:
                return printArrayDec16Unsigned(data);
            case BytesConverter.DEC32_SIGN:
                return printArrayDec32Signed(data);
            case BytesConverter.DEC32_UNSIGN: 
                return printArrayDec32Unsigned(data);
            case BytesConverter.FLOAT:
                return printArrayFloat(data);
            case BytesConverter.BINARY:
                return printArrayBinaryByte(data);
            case BytesConverter.CHAR:
                return new String[]{printArrayChar(data)};
            default:
                return null;
        }
        } catch (BytesworkException ex){
            return null;
        }
    }
    
    
    /**
     * First byte of the string in the CHAR encoding, or 0 for a null or empty string; the
     * remaining bytes are discarded.
     */
    public static byte readByteFromCharLine(String string){
        if(string == null || string.isEmpty()) return 0;
        return readBytesFromCharLine(string)[0];
    }
    
       
    
    /**
     * Decodes the bytes as text in CODE_PAGE; the UnsupportedEncodingException branch runs only if
     * the runtime lacks that charset, and then UTF-8 is used.
     */
    public static String printArrayChar(byte[] array){
        String s;
       try {
           s = new String(array, CODE_PAGE);
       } catch (UnsupportedEncodingException ex) {
           s = new String(array, StandardCharsets.UTF_8);
       }
       
       return s;
    }
    
    
    /**
     * Decodes the array in chunks of bytesInStr bytes, one string per chunk, with a shorter last
     * chunk for any remainder: ten bytes with bytesInStr 4 give chunks of 4, 4 and 2 bytes. The
     * chunks are newline-joined and split back, so a decoded line-feed byte also splits an entry,
     * and trailing empty entries are dropped. A bytesInStr of zero throws ArithmeticException at
     * the division.
     */
    public static String[] printArrayChar(byte[] array, int bytesInStr){
        StringBuilder builder = new StringBuilder();
        String str;
        int num = array.length / bytesInStr;
        for (int i = 0; i < num; i++) {
            try {
                str = new String(Arrays.copyOfRange(array, i * bytesInStr, (i + 1) * bytesInStr),
                        CODE_PAGE);
            } catch (UnsupportedEncodingException ex) {
                str = new String(Arrays.copyOfRange(array, i * bytesInStr, (i + 1) * bytesInStr),
                        StandardCharsets.UTF_8);
            }
            builder.append(str);
            builder.append("\n");
        }
        
        if(array.length % bytesInStr != 0){
            try {
                str = new String(Arrays.copyOfRange(array, num * bytesInStr, array.length),
                        CODE_PAGE);
            } catch (UnsupportedEncodingException ex) {
                str = new String(Arrays.copyOfRange(array, num * bytesInStr, array.length),
                        StandardCharsets.UTF_8);
            }
            builder.append(str);
            builder.append("\n");
        }
        
        return builder.toString().split("\\n");
    }
    
    
    /**
     * Writes two hex digits per byte and ends a line after every bytesInStr bytes, then splits on
     * the line ends: bytes 00 to 55 with bytesInStr 4 give 00112233 and 4455. An empty array gives
     * one empty string, since splitting an empty string yields a single empty element.
     */
    public static String[] printArrayHex(byte[] array, int bytesInStr){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            builder.append(printHex8(array[i]));
            if((i + 1) % bytesInStr == 0){
                builder.append("\n");
            }
        }
        return builder.toString().split("\\n");
    }
    
    
    /**
     * All bytes as uppercase hex pairs with no separators; {0x0A,0xFF} gives 0AFF.
     */
    public static String printHex(byte[] array){
        StringBuilder builder = new StringBuilder();
        for (byte n : array) {
            builder.append(printHex8(n));
        }
        return builder.toString();
    }
    
    
    /**
     * Same pairs, each followed by one space, including after the last byte.
     */
    public static String printHexRarefied(byte[] array){
        StringBuilder builder = new StringBuilder();
        for (byte n : array) {
            builder.append(printHex8(n));
            builder.append(" ");
        }
        
        return builder.toString();
    }

    
    /**
     * Masking with 0xFF turns the signed byte into 0..255 before formatting, so -1 gives FF rather
     * than a sign-extended ffffffff; a single digit is left-padded, so 5 gives 05.
     */
    public static String printHex8(byte number) {
        return String.format("%2s", Integer.toHexString(number & 0xFF)).replace(' ', '0').toUpperCase();
    }
    
    
    public static String printHex16(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 2);
        // printHexBinary already yields two uppercase digits per byte, so the width-4 padding only
        // widens an empty array, to 0000; longer even-length arrays print all their bytes.
        return String.format("%4s", DatatypeConverter.printHexBinary(array)).replace(' ', '0');
    }
    
    
    public static String printHex32(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        // As in printHex16, only an empty array is widened, here to 00000000.
        return String.format("%8s", DatatypeConverter.printHexBinary(array)).replace(' ', '0');
    }
    
    
    /**
     * Masked to 0..255 and left-padded to eight digits, so 3 gives 00000011 and -128 gives
     * 10000000.
     */
    public static String printBinaryByte(byte number) {
        return String.format("%8s", Integer.toBinaryString(number & 0xFF)).replace(' ', '0');
    }
    
    
    /**
     * The whole array is read as one unsigned big-endian number, e.g. {FF, FE} gives 65534.
     */
    public static String printDec16Unsigned(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 2);
        return new BigInteger(1, array).toString();
    }
    
    
    public static String printDec16Signed(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 2);
        byte leadOne = (byte) (array[0] >>> 7 & 1);
        // array[0] is promoted to int with its sign, so the high byte carries the sign:
        // {0xFF,0xFE} gives -256 + 254 = -2. Only the first two bytes are read, and the short cast
        // keeps the low 16 bits, so {0x80,0x00} gives -32768.
        int res = array[0]<<8;
        res += (array[1] & 0xFF);
        if(leadOne == 1) res |= 0x8000;
        return Short.toString((short)res);
    }
    
    
    public static String printDec32Signed(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        // Each byte is masked to 0..255 before shifting so lower bytes cannot sign-extend into
        // higher ones; the shift by 24 alone sets the sign, so {0xFF,0xFF,0xFF,0xFE} gives -2.
        // Only the first four bytes are read.
        int res = (array[0] & 0xFF) << 24;
        res += (array[1] & 0xFF) << 16;
        res += (array[2] & 0xFF) << 8;
        res += (array[3] & 0xFF);
        return Integer.toString(res);
    }
    
    
    public static String printDec32Unsigned(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        // The whole array is read as one unsigned number: FFFFFFFF gives 4294967295.
        return new BigInteger(1, array).toString();
    }
    
    
    public static String printFloat(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        // The four bytes are taken as big-endian IEEE 754 bits, so {0x3F,0x80,0x00,0x00} gives
        // 1.0. An 8-byte array passes the length check, but bytes2Int throws BytesworkException
        // for it.
        int bits = bytes2Int(array);
        float f = Float.intBitsToFloat(bits);
        return Float.toString(f);
    }
    
    
    /**
     * Cuts the array into 2-byte words, each printed as exactly four hex digits; this is the only
     * array printer that returns null for a null array, and an odd length throws
     * BytesworkException.
     */
    public static String[] printArrayHex16(byte[] array) throws BytesworkException {
        if(array == null) return null;
        checkArrayLength(array.length, 2);
        String[] results = new String[array.length / 2];
        for (int i = 0; i < results.length; i++) {
            results[i] = printHex16(Arrays.copyOfRange(array, i * 2, i * 2 + 2));
        }
        return results;
    }
    
    
    /**
     * Same as printArrayHex16 with 4-byte groups of eight digits each.
     */
    public static String[] printArrayHex32(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        String[] results = new String[array.length / 4];
        for (int i = 0; i < results.length; i++) {
            results[i] = printHex32(Arrays.copyOfRange(array, i * 4, i * 4 + 4));
        }
        return results;
    }
    
    
    /**
     * One 8-digit string per byte, so any length is accepted.
     */
    public static String[] printArrayBinaryByte(byte[] array) {
        String[] results = new String[array.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = printBinaryByte(array[i]);
        }
        return results;
    }
    
    
    /**
     * Each 2-byte word is read unsigned, so {0xFF,0xFF,0x00,0x01} gives 65535 and 1.
     */
    public static String[] printArrayDec16Unsigned(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 2);
        String[] results = new String[array.length / 2];
        for (int i = 0; i < results.length; i++) {
            results[i] = printDec16Unsigned(Arrays.copyOfRange(array, i * 2, i * 2 + 2));
        }
        return results;
    }
    
    
    /**
     * Each word is read as a signed short, so {0xFF,0xFF,0x00,0x01} gives -1 and 1.
     */
    public static String[] printArrayDec16Signed(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 2);
        String[] results = new String[array.length / 2];
        for (int i = 0; i < results.length; i++) {
            results[i] = printDec16Signed(Arrays.copyOfRange(array, i * 2, i * 2 + 2));
        }
        return results;
    }
    
    
    /**
     * Each 4-byte group is read unsigned, giving 0 to 4294967295.
     */
    public static String[] printArrayDec32Unsigned(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        String[] results = new String[array.length / 4];
        for (int i = 0; i < results.length; i++) {
            results[i] = printDec32Unsigned(Arrays.copyOfRange(array, i * 4, i * 4 + 4));
        }
        return results;
    }
    
    
    /**
     * Each 4-byte group is read as a signed int, so {0xFF,0xFF,0xFF,0xFF} gives -1.
     */
    public static String[] printArrayDec32Signed(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        String[] results = new String[array.length / 4];
        for (int i = 0; i < results.length; i++) {
            results[i] = printDec32Signed(Arrays.copyOfRange(array, i * 4, i * 4 + 4));
        }
        return results;
    }
    
    /**
     * Each 4-byte group is decoded as one float by printFloat.
     */
    public static String[] printArrayFloat(byte[] array) throws BytesworkException {
        checkArrayLength(array.length, 4);
        String[] results = new String[array.length / 4];
        for (int i = 0; i < results.length; i++) {
            results[i] = printFloat(Arrays.copyOfRange(array, i * 4, i * 4 + 4));
        }
        return results;
    }
    
    
    // Pads the array with zeros at its end up to a multiple of dimension
    public static byte[] completeArrayToDimensionToEnd(byte[] array, int dimension){
        if(array == null) return null;
        int i;
        // Returns the same instance when the length is already a multiple, otherwise a longer
        // copy: length 5 with dimension 4 gives lack 3 and length 8, with bytes 5 to 7 zero. A
        // dimension of zero throws ArithmeticException.
        int lack = array.length % dimension;
        if(lack == 0) return array;
        lack = dimension - lack;
        byte[] out = new byte[array.length + lack];
        for (i = 0; i < array.length; i++) {
            out[i] = array[i];
        }
        
        for (int j = 0, ptr = array.length; j < lack; j++, ptr++) {
            out[ptr] = 0;
        }
        return out;
    }
    
    
    // Pads the array up to a multiple of dimension by inserting zeros before the trailing incomplete group
    public static byte[] completeArrayToDimension(byte[] array, int dimension){
        if(array == null) return null;
        // Returns the same instance when no padding is needed. Full groups keep their places and
        // the tail bytes move to the very end, so the zeros sit before them: {1,2,3,4,5} with
        // dimension 4 gives tail 1, lack 3 and {1,2,3,4,0,0,0,5}. A short tail thus reads as the
        // low-order end of a big-endian value.
        int tail = array.length % dimension;
        if(tail == 0) return array;
        int lack = dimension - tail;
        byte[] out = new byte[array.length + lack];
        for (int i = 0; i < array.length - tail; i++) {
            out[i] = array[i];
        }
        
        // Copies the tail backward from the last byte, so each tail byte keeps its distance from
        // the end of the array.
        for (int i = 0, j = array.length - tail; j < array.length; j++, i++) {
            out[array.length + lack - 1 - i] = array[array.length - 1 - i];
        }
        return out;
    }
    
    
    /**
     * Parses one line in the given format into big-endian bytes; the parsers give null for text
     * they cannot read, and this method gives null for an unknown format code.
     */
    public static byte[] readBytesFromLine(String string, int format) {
        switch(format){
            case BytesConverter.HEX:
                return readBytesFromHexLine(string);
            case BytesConverter.HEX16:
                return readBytesFromHex16Line(string);
            case BytesConverter.HEX32:
                return readBytesFromHex32Line(string);
            case BytesConverter.DEC16_SIGN:
                return readBytesFromDec16SignedLine(string);
            case BytesConverter.DEC16_UNSIGN:
                return readBytesFromDec16UnsignedLine(string);
            case BytesConverter.DEC32_SIGN:
                return readBytesFromDec32SignedLine(string);
            case BytesConverter.DEC32_UNSIGN: 
                return readBytesFromDec32UnsignedLine(string);
            case BytesConverter.FLOAT:
                return readBytesFromFloatLine(string);
            case BytesConverter.BINARY:
                return readBytesFromBinaryLine(string);
            case BytesConverter.CHAR:
                return readBytesFromCharLine(string);
            default:
                return null;
        }
    }
    
    
    /**
     * Reads a line holding several values. The HEX16, HEX32 and binary parsers already strip all
     * whitespace and pad to whole words or bytes, so their lines go through whole; decimal and
     * float lines are split into tokens, because each token must be parsed on its own. Plain HEX
     * and CHAR are not handled here and give null.
     */
    public static byte[] readBytesFromMultinumberLine(String string, int format){
        switch(format){
            case BytesConverter.HEX16:
            case BytesConverter.HEX32:
            case BytesConverter.BINARY:
                return readBytesFromLine(string, format);
            case BytesConverter.DEC16_SIGN:
            case BytesConverter.DEC16_UNSIGN:
            case BytesConverter.DEC32_SIGN:
            case BytesConverter.DEC32_UNSIGN:
            case BytesConverter.FLOAT:
                // Splits on runs of whitespace; leading whitespace makes an empty first token,
                // which its parser rejects, so the whole line gives null.
                String[] splitted = string.split("\\s*\\s"); 
                int formatSize = getFormatSize(format);
                // Each value takes formatSize bytes at offset i * formatSize; the 16-bit parsers
                // return two bytes and the 32-bit and float parsers four, so DEC16_SIGN on 1 -1
                // gives {0x00,0x01,0xFF,0xFF}.
                byte[] bytes = new byte[formatSize * splitted.length]; 
                for (int i = 0; i < splitted.length; i++) {
                    byte[] temp = readBytesFromLine(splitted[i], format);
                    // One bad token discards the whole line.
                    if(temp == null) return null;
                    for (int j = i * formatSize, k = 0; k < temp.length; j++, k++) {
                        bytes[j] = temp[k];
                    }
                }
                return bytes;
            default:
                return null;
        }
    }
    
    
    public static byte[] readBytesFromHexLine(String hex){
        if(hex.isEmpty()) return null;
        hex = hex.replaceAll("\\s", "");
        // Whitespace is removed first, then an odd digit count gets a leading zero so the first
        // digit forms a whole byte: ABC becomes 0ABC and gives {0x0A,0xBC}. Non-hex characters
        // make parseHexBinary throw, which gives null.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

        byte[] data;
        try {
            data = DatatypeConverter.parseHexBinary(hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return data;
    }
    
    
    public static byte[] readBytesFromHex16Line(String hex){
        if(hex.isEmpty()) return null;
        hex = hex.replaceAll("\\s", "");
        StringBuilder builder = new StringBuilder(hex);
        if (hex.length() % 2 != 0) {
            builder.insert(0, "0");
        }
        int remainder;
        // After the odd-count fix the length is 0 or 2 modulo 4, so inserting remainder zeros adds
        // exactly the two needed for a whole 16-bit word: A becomes 0A and then 000A, giving
        // {0x00,0x0A}; 12345 becomes 012345 and then 00012345, four bytes.
        remainder = builder.length() % 4;
        for (int i = remainder; i > 0; i--) {
            builder.insert(0, "0");
        }
        
        byte[] data = new byte[builder.length() / 2];
        try {
            data = DatatypeConverter.parseHexBinary(builder.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
        return data;
    }
    
    
    public static byte[] readBytesFromHex32Line(String hex){
        if(hex.isEmpty()) return null;
        hex = hex.replaceAll("\\s", "");
        StringBuilder builder = new StringBuilder(hex);
        if (hex.length() % 2 != 0) {
            builder.insert(0, "0");
        }
        int remainder;
        // Left-pads to a multiple of eight digits so the result is whole 32-bit words: ABC becomes
        // 0ABC and then 00000ABC, giving {0x00,0x00,0x0A,0xBC}.
        if(builder.length() % 8 != 0){
            remainder = builder.length() % 8;
            remainder = 8 - remainder;
            for (int i = remainder; i > 0; i--) {
                builder.insert(0, "0");
            }
        }
        
        byte[] data = new byte[builder.length() / 2];
        try {
            data = DatatypeConverter.parseHexBinary(builder.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
        return data;
    }
    
    
    public static byte[] readBytesFromDec16SignedLine(String number) {
        if (number.isEmpty()) return null;
        // Whitespace anywhere is removed, so 1 2 reads as 12. The empty check runs before this, so
        // a line of only spaces reaches parseShort as an empty string and gives null.
        number = number.trim().replaceAll("\\s", "");
        try {
            short sh = Short.parseShort(number);
            // parseShort limits input to -32768..32767, anything else gives null; masking with
            // 0xFFFF turns a negative short into its 16-bit pattern, so -1 becomes ffff and
            // {0xFF,0xFF}, while 5 becomes 5 and is padded to {0x00,0x05}.
            String hex = Integer.toHexString(sh & 0xFFFF); 
            return readBytesFromHex16Line(hex);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    
    public static byte[] readBytesFromDec16UnsignedLine(String number) {
        if (number.isEmpty()) return null;
        number = number.trim().replaceAll("\\s", "");
        try {
            int i = Integer.parseInt(number);
            // Values outside 0..65535 give null; 65535 becomes ffff and {0xFF,0xFF}.
            if(i > 65535 || i < 0) return null;
            String hex = Integer.toHexString(i & 0xFFFF); 
            return readBytesFromHex16Line(hex);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    
    public static byte[] readBytesFromDec32SignedLine(String number) {
        if (number.isEmpty()) return null;
        number = number.trim().replaceAll("\\s", "");
        try {
            Integer i = Integer.parseInt(number);
            // toHexString writes the two's-complement bits of a negative int, so -2 becomes
            // fffffffe and {0xFF,0xFF,0xFF,0xFE}; values outside the int range fail in parseInt
            // and give null.
            String hex = Integer.toHexString(i); 
            return readBytesFromHex32Line(hex);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    
    public static byte[] readBytesFromDec32UnsignedLine(String number) {
        if (number.isEmpty()) return null;
        number = number.trim().replaceAll("\\s", "");
        try {
            long lg = Long.parseLong(number);
            // Parsed as long so values above Integer.MAX_VALUE fit; 2147483647 * 2 + 1 is
            // 4294967295, the largest 32-bit unsigned value, which becomes ffffffff and
            // {0xFF,0xFF,0xFF,0xFF}. ~0 is the int -1, widened to a long of all ones, so the mask
            // keeps lg as it is.
            if(lg < 0 || lg > 2147483647l * 2 + 1) return null;
            String hex = Long.toHexString(lg & ~0); 
            return readBytesFromHex32Line(hex);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    
    public static byte[] readBytesFromFloatLine(String number) {
        if (number.isEmpty()) return null;
        float f;
        try {
            f = Float.parseFloat(number);
        } catch(NumberFormatException e){
            return null;
        }  
        // floatToIntBits gives the IEEE 754 bit pattern, which int2Bytes writes big-endian, so 1.0
        // gives {0x3F,0x80,0x00,0x00}. Unlike the decimal parsers, inner whitespace is not removed
        // here.
        int bits = Float.floatToIntBits(f);
        return int2Bytes(bits);
    }
    
    
    /**
     * Parses at most eight binary digits, after removing whitespace, into one byte, left-padding
     * shorter input: 101 becomes 00000101 and gives 5, and 11111111 gives 255, which the byte cast
     * turns into -1. A line of only spaces passes the empty check and parses as 00000000, giving
     * 0. Unlike the other parsers it throws: BytesworkException for empty or too long input,
     * NumberFormatException for characters other than 0 and 1.
     */
    public static byte readOneByteFromBinaryLine(String binary) throws BytesworkException  {
        if(binary.isEmpty()){
            throw(new BytesworkException("Input line is empty"));
        }
        
        binary = binary.trim().replaceAll("\\s", "");
        if (binary.length() > 8){
            throw (new BytesworkException("Length of the input string is more then 8"));
        }

        StringBuilder builder = new StringBuilder(binary);
        int remainder;
        if(binary.length() != 8){
            remainder = builder.length() % 8;
            remainder = 8 - remainder;
            for (int i = remainder; i > 0; i--) {
                builder.insert(0, '0');
            }
        }

        try {
            int i = Integer.parseInt(builder.toString(), 2);
            byte b = (byte) (i & ~0);
            return b;
        } catch (NumberFormatException e) {
            throw(e);
        }
    }
    
    
    public static byte[] readBytesFromBinaryLine(String binary){
        if(binary.isEmpty()) return null;
        
        binary = binary.trim().replaceAll("\\s", "");
    
        StringBuilder builder = new StringBuilder(binary);
        int remainder;
        // Left-pads to a multiple of eight digits and reads one byte per 8-digit slice: 101 gives
        // {0x05}, and 100000000 becomes 0000000100000000, giving {0x01,0x00}. An invalid digit in
        // any slice makes the whole result null.
        remainder = builder.length() % 8;
        if(remainder != 0){
            int newLength = binary.length() + (8 - remainder);
            // newLength minus the original length equals 8 - remainder, the number of zeros
            // needed.
            remainder = newLength - binary.length();
            for (int i = remainder; i > 0; i--) {
                builder.insert(0, '0');
            }
        }
        int numOfBytes = builder.length() / 8;
        byte[] result = new byte[numOfBytes];
        try {
            for (int i = 0; i < numOfBytes; i++) {
                result[i] = readOneByteFromBinaryLine(builder.substring(i * 8, i * 8 + 8));
            }
        } catch (BytesworkException | NumberFormatException ex) {
            return null;
        }  
        return result;
    }
     
    
    /**
     * Encodes the string in CODE_PAGE, one byte per character, falling back to UTF-8 only if the
     * runtime lacks that charset; null and empty strings give null.
     */
    public static byte[] readBytesFromCharLine(String string){
        if(string == null || string.isEmpty()) return null;
        try {
            return string.getBytes(CODE_PAGE);
        } catch (UnsupportedEncodingException e) {
            return string.getBytes(StandardCharsets.UTF_8);
        }
    }
    
    
    /**
     * Throws BytesworkException unless the length is a multiple of divider; an empty array passes.
     */
    private static void checkArrayLength(int inputArrayLength, int divider) throws BytesworkException {
        if (inputArrayLength % divider != 0) {
            throw (new BytesworkException("Incorrect length of the input array."));
        }
    }
    
    
    /**
     * Parses up to eight hex digits into an int through readBytesFromHexLine and bytes2Int: 1FF
     * becomes 01FF, then {0x01,0xFF} and 511. Unparseable text or more than four bytes throws
     * BytesworkException.
     */
    public static int hexString2Int(String hex) throws BytesworkException{ 
        byte[] bytes = readBytesFromHexLine(hex);
        if(bytes == null) throw (new BytesworkException("Error input string"));
        if(bytes.length > 4)throw (new BytesworkException("Input string has more than 4 bytes"));
        return bytes2Int(bytes);
    }
    
    
    /**
     * Reads one to four bytes as a big-endian int. Two and three bytes are masked to unsigned
     * values, so {0x00,0xFF} gives 255, but a single byte is returned with its sign, so {0xFF}
     * gives -1; four bytes fill all 32 bits, so {0x80,0,0,0} gives Integer.MIN_VALUE. Any other
     * length throws BytesworkException.
     */
    public static int bytes2Int(byte[] array) throws BytesworkException{
        switch(array.length){
            case 1:
                return array[0];
            case 2:
                return ((array[0] & 0xFF) << 8 & 0xFF00) + 
                        (array[1] & 0xFF);
            case 3:
                return ((array[0] & 0xFF) << 16 & 0xFF0000) + 
                        ((array[1] & 0xFF) << 8 & 0xFF00) + 
                        (array[2] & 0xFF);
            case 4:
                return ((array[0] & 0xFF) << 24 & 0xFF000000) + 
                        ((array[1] & 0xFF) << 16 & 0x00FF0000) + 
                        ((array[2] & 0xFF) << 8 & 0x0000FF00) + 
                        (array[3] & 0xFF);
            default:
                throw(new BytesworkException("Incorrect size of the input array"));
        }
    }
    
    
    /**
     * Writes the int big-endian, most significant byte first, as the inverse of the four-byte case
     * of bytes2Int: 0x3F800000 gives {0x3F,0x80,0x00,0x00}.
     */
    public static byte[] int2Bytes(int value){
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value & 0xFF000000) >> 24 & 0xFF);
        bytes[1] = (byte) ((value & 0x00FF0000) >> 16 & 0xFF);
        bytes[2] = (byte) ((value & 0x0000FF00) >> 8 & 0xFF);
        bytes[3] = (byte) ((value & 0x000000FF));
        return bytes;
    }
    
    
    /**
     * Unsigned big-endian 16-bit value, 0..65535, so {0xFF,0xFE} gives 65534; any length but two
     * throws BytesworkException.
     */
    public static int twoBytesToInt(byte[] array) throws BytesworkException{
        if(array.length != 2){
            throw (new BytesworkException("Incorrect size of the input array"));
        }
        return (array[0] & 0xFF) * 256 + (array[1] & 0xFF);
    }
    
    
    /**
     * Same value from two separate bytes, b1 being the high byte.
     */
    public static int twoBytesToInt(byte b1, byte b2){
        return (b1 & 0xFF) * 256 + (b2 & 0xFF);
    }
    
    
    /**
     * Keeps only the low 16 bits, high byte first: 70000 is 0x11170 and gives {0x11,0x70}, the bit
     * above them lost.
     */
    public static byte[] intTo2Bytes(int value){
        byte[] bytes = new byte[2];
        bytes[0] = (byte)((value >> 8) & 0xFF);
        bytes[1] = (byte)(value & 0xFF);
        return bytes;
    }
    
    
    /**
     * Rounds each length up to a multiple of the format size, the same rounding rearrangeByteArray
     * applies to its segments. The outer modulo keeps exact multiples unchanged: with size 4, 5
     * gives 5 + 3 % 4 = 8 and 8 gives 8 + 4 % 4 = 8.
     */
    public static int[] completeLengths(int[] lengths, int format){
        int[] out = new int[lengths.length];
        int remainder;
        int size;
        size = getFormatSize(format);
        for (int i = 0; i < lengths.length; i++) {
            remainder = lengths[i] % size;
            out[i] = lengths[i] + (size - remainder) % size;
        }
        return out;
    }
    
    
    /**
     * Copies the boxed list into an int array in iteration order.
     */
    public static int[] list2array(List<Integer> list){
        int[] array = new int[list.size()];
        Iterator<Integer> iter = list.iterator();
        for (int i = 0; i < array.length; i++) {
            array[i] = iter.next();
        }
        return array;
    }
      
    
    /**
     * Changes byte order within each segment whose lengths arrayLengths gives. Each segment is
     * first reversed whole, and for one-byte formats that is the result. For wider formats each
     * segment is zero-padded at its end to a multiple of the format size, then every
     * formatSize-byte group is reversed again, so groups of a full segment swap order while each
     * keeps its bytes: {A,B,C,D} in a 2-byte format gives {D,C,B,A} and then {C,D,A,B}.
     */
    public static byte[] rearrangeByteArray(byte[] array, int[] arrayLengths, int format){
        if(array == null || array.length < 2) return array;
        // HEX is returned before the whole-segment reversal that BINARY and CHAR still get,
        // although all three have size 1.
        if(format == BytesConverter.HEX) return array;
        
        array = reverseByteArray(array, arrayLengths);
        
        int formatSize = getFormatSize(format);
        
        if(formatSize == 1) return array;
        int[] newLengths = new int[arrayLengths.length];
        int remainder;
        List<Byte> collector = new ArrayList<>(array.length);
        
        for (int i = 0, ptr = 0; i < arrayLengths.length; i++) {
            for (int j = 0; j < arrayLengths[i]; j++, ptr++) {
                collector.add(array[ptr]);
            }
            newLengths[i] = arrayLengths[i];
            remainder = arrayLengths[i] % formatSize;    
            // A short segment is padded after its reversed bytes: {A,B,C} in a 2-byte format
            // becomes {C,B,A,0} and, after the group reversal below, {B,C,0,A}, so the output can
            // be longer than the input.
            if(remainder != 0){
                remainder = formatSize - remainder;
                for (int j = 0; j < remainder; j++) {
                    collector.add((byte)0);
                }
                newLengths[i] += remainder;
            }
        }
        int ptrIn, ptrOut;
        int ptr = 0;
        byte[] out = new byte[collector.size()];
        
        int steps = 0;
        // Walks the segments by their padded lengths, reversing each formatSize-byte group; ptr
        // runs on across segment boundaries.
        for (int i = 0, j; i < arrayLengths.length; i++) {
            steps = newLengths[i] / formatSize;
            for (j = 0; j < steps; j++) {
                for (ptrIn = ptr, ptrOut = ptr + formatSize - 1; ptrIn < ptr + formatSize; ptrIn++, ptrOut--) {
                    out[ptrOut] = collector.get(ptrIn);
                }
                ptr += formatSize;
            }
        }
        
        return out;
    }
    
    
    /**
     * Reverses each step-sized block; bytes after the last whole block are not copied and stay
     * zero, so five bytes with step 2 give {b1,b0,b3,b2,0}.
     */
    public static byte[] reverseByteArray(byte[] array, int step){
        byte[] out = new byte[array.length];
        byte[] tmp;
        int steps = 0;
        steps = array.length / step;
        for (int i = 0, j, ptr = 0; i < steps; i++) {
            tmp = reverseByteArray(Arrays.copyOfRange(array, ptr, ptr + step));
            for (j = 0; j < step; j++, ptr++) {
                out[ptr] = tmp[j];
            }
         }
         
        return out;
    }
    
    /**
     * Reverses consecutive segments of the given lengths from index 0; bytes beyond the sum of the
     * lengths stay zero in the result.
     */
    public static byte[] reverseByteArray(byte[] array, int[] steps) {
        byte[] out = new byte[array.length];
        byte[] tmp;
        for (int i = 0, j, ptr = 0; i < steps.length; i++) {
            tmp = reverseByteArray(Arrays.copyOfRange(array, ptr, ptr + steps[i]));
            for (j = 0; j < steps[i]; j++, ptr++) {
                out[ptr] = tmp[j];
            }
         } 
        return out;
    }
    
    /**
     * Same as the int[] overload, with lengths read through the list's iterator.
     */
    public static byte[] reverseByteArray(byte[] array, List<Integer> lengths) {
        byte[] out = new byte[array.length];
        byte[] tmp;
        int len;
        Iterator<Integer> iter = lengths.iterator();
        for (int i = 0, j, ptr = 0; i < lengths.size(); i++) {
            len = iter.next();
            tmp = reverseByteArray(Arrays.copyOfRange(array, ptr, ptr + len));
            for (j = 0; j < len; j++, ptr++) {
                out[ptr] = tmp[j];
            }
         } 
        return out;
    }
    
    
    /**
     * Returns a reversed copy; the input array is not changed.
     */
    public static byte[] reverseByteArray(byte[] array){
        byte[] out = new byte[array.length];
        for (int i = 0, j = array.length - 1; i < array.length; i++, j--) {
            out[i] = array[j];
        }
        return out;
    }
    
    
    /**
     * Formats the int as eight uppercase hex digits and keeps the digits of the last 1, 2 or 3
     * bytes: 0x1234 with 1 gives 34 and with 2 gives 1234, -1 with 1 gives FF, and any other
     * count, including 0 and 4, gives all eight digits.
     */
    public static String printHexInt(int number, int numberOfLastByte){
        String str = String.format("%8s", Integer.toHexString(number)).replace(' ', '0').toUpperCase();
        switch(numberOfLastByte){
            case 1:
                return str.substring(6);
            case 2:
                return str.substring(4);
            case 3:
                return str.substring(2);  
            default:
                return str;
        }
     
    }
    
    
    /**
     * Swaps the two bytes of each pair, turning 16-bit words around. An odd length gets one extra
     * slot, and the last pair becomes a zero followed by the lone last byte, as the low byte of a
     * word: {1,2,3} gives {2,1,0,3}.
     */
    public static byte[] swapEvery2Bytes(byte[] array){
        if (array == null) return array;
        byte[] result;
        if(array.length % 2 == 0){
            result = new byte[array.length];
        } else {
            result = new byte[array.length + 1];
        }
        
        int words = array.length / 2;
        for (int i = 0, j = 0; i < words; i++, j+=2) {
            result[j] = array[j + 1];
            result[j + 1] = array[j];
        }
        if(array.length != result.length){
            result[result.length - 2] = 0;
            result[result.length - 1] = array[array.length - 1];
        }
        return result;
    }

    /**
     * Prints each format name from getFormatNames, then how many there are.
     */
    public static void main(String[] args) {
        String[] out = BytesConverter.getFormatNames();
        for (int i = 0; i < out.length; i++) {
            System.out.println(out[i] + " ");
        }
        System.out.println(out.length);
    }

}

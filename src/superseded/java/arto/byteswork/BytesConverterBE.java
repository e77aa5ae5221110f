/*
 * Parses and prints byte arrays as binary text, reusing the single-byte printBinary and the
 * whitespace delimiter from BytesConverter.
 */
package arto.byteswork;

import java.util.Arrays;
import java.util.StringJoiner;
import java.util.stream.Stream;

public class BytesConverterBE extends BytesConverter {
    
    /**
     * Left-pads with zeros to a multiple of eight digits, so "101" becomes "00000101"; null, empty
     * or already aligned text is returned unchanged.
     */
    private static String completeBinary(String in) {
        if (in == null || in.isEmpty() || in.length() % 8 == 0) {
            return in;
        }
        
        int lack = 8 - in.length() % 8;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lack; i++) {
            builder.append("0");
        }
        
        builder.append(in);
        
        return builder.toString();
    }
    
    public static byte[] parseBinary(String in) throws NumberFormatException {
        if (in == null || in.isEmpty()) throw new NumberFormatException("null");
            
        // Consecutive spaces leave empty tokens, which the filter drops; each padded token is cut
        // into eight-digit groups and parsed base 2, so "101 1111111111" gives 5, 3 and 255.
        int[] values = Stream.of(in.split(DEF_DELIMITER))
                .filter(s -> !s.trim().isEmpty())
                .map(BytesConverterBE::completeBinary)
                .flatMap(
                        r -> Arrays.stream(r.split("(?<=\\G.{8})"))
                        .map(s -> Integer.parseInt(s, 2))
                )
                .mapToInt(Integer::intValue)
                .toArray();
        
        byte[] out = new byte[values.length];
        // Values up to 255 are cast to byte, so 255 becomes -1.
        for (int i = 0; i < out.length; i++) out[i] = (byte) values[i];
            
        return out;
    }
    
    public static String printBinary(byte[] in, String delimeter) {
        StringJoiner joiner = new StringJoiner(delimeter);
        for (byte b : in) {
            joiner.add(printBinary(b));
        }

        return joiner.toString();
    }
    
    public static String printBinary(byte[] in) {
        return printBinary(in, "");
    }
    
}

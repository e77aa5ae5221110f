/*
 * Converts between boxed lists and primitive arrays and reverses primitive arrays. The list
 * converters unbox element by element through toPrimitive, and every reverse method builds a new
 * array rather than changing its argument.
 */
package arto;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {

    /**
     * Copies the list into a Byte[] first so that the shared unboxing loop in toPrimitive does the
     * work.
     */
    public static byte[] toByteArray(List<Byte> list) {
        return toPrimitive(list.toArray(new Byte[list.size()]));
    }

    public static List<Byte> toList(byte[] in) {
        List<Byte> list = new ArrayList<>();
        for (byte b : in) {
            list.add(b);
        }

        return list;
    }

    public static int[] toIntArray(List<Integer> list) {
        return toPrimitive(list.toArray(new Integer[list.size()]));
    }

    /**
     * Unboxes each element in order; a null array gives null, while a null element throws
     * NullPointerException during auto-unboxing.
     */
    public static int[] toPrimitive(Integer[] in) {
        if (in == null) {
            return null;
        }

        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
        }

        return out;
    }

    public static byte[] toPrimitive(Byte[] in) {
        if (in == null) {
            return null;
        }

        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
        }

        return out;
    }

    /**
     * Null input or an array shorter than two comes back as the same reference; otherwise a new
     * array holds the elements back to front, so {1,2,3} gives {3,2,1}.
     */
    public static byte[] reverse(byte[] in) {
        if (in == null || in.length < 2) {
            return in;
        }

        byte[] out = new byte[in.length];
        for (int i = 0, ptr = in.length - 1; i < in.length; i++, ptr--) {
            out[i] = in[ptr];
        }

        return out;
    }

    public static int[] reverse(int[] in) {
        if (in == null || in.length < 2) {
            return in;
        }

        int[] out = new int[in.length];
        for (int i = 0, ptr = in.length - 1; i < in.length; i++, ptr--) {
            out[i] = in[ptr];
        }

        return out;
    }

    public static long[] reverse(long[] in) {
        if (in == null || in.length < 2) {
            return in;
        }

        long[] out = new long[in.length];
        for (int i = 0, ptr = in.length - 1; i < in.length; i++, ptr--) {
            out[i] = in[ptr];
        }

        return out;
    }

    public static float[] reverse(float[] in) {
        if (in == null || in.length < 2) {
            return in;
        }

        float[] out = new float[in.length];
        for (int i = 0, ptr = in.length - 1; i < in.length; i++, ptr--) {
            out[i] = in[ptr];
        }

        return out;
    }

}

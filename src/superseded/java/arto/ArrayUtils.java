package arto;

import java.util.List;

/**
 * Static helpers for unboxing lists and reversing primitive arrays; the constructor does no setup.
 */
public class ArrayUtils {

    public ArrayUtils() {}

    //------Conversions------

    /**
     * Возвращает массив байт указанного <code> List</code>. 
     *
     * @param list List байт.
     * @return Массив байт.
     */
    public static byte [] toByteArray(List<Byte> list) {
        // A null list throws NullPointerException here, and a null element throws when it is
        // unboxed in toPrimitive.
        return toPrimitive(list.toArray(new Byte[list.size()]));
    }
    
    /**
     * Возвращает массив целочисленных значений указанного <code> List</code>. 
     *
     * @param list List целочисленных значений.
     * @return Массив целочисленных значений.
     */
    public static int [] toIntArray(List<Integer> list) {
        return toPrimitive(list.toArray(new Integer[list.size()]));
    }
    
    /**
     * Создает массив int на основе массива целочисленных значений <code> Integer</code>. 
     *
     * @param in Массив <code> Integer</code> для создания массива int.
     * @return Массив int.
     */
    public static int[] toPrimitive(Integer[] in) {
        // Null input gives null, but a null element fails with NullPointerException during
        // unboxing below.
        if(in == null) return null;
        
        int[] out = new int[in.length];
                
        for(int i=0; i<in.length; i++)
            out[i] = in[i];            
                
        return out;
    }
    
    /**
     * Создает массив byte на основе массива <code> Byte</code>. 
     *
     * @param in Массив <code> Byte</code> для создания массива byte.
     * @return Массив byte.
     */
    public static byte[] toPrimitive(Byte[] in) {
        if(in == null) return null;
        
        byte[] out = new byte[in.length];
        
        for(int i=0; i<in.length; i++)
            out[i] = in[i];
        
        return out;
    }
    
    
    //------Calculations------   
        
    /**
     * Меняет порядок элементов в массиве <code> byte</code>.
     * Создает новый массив <code> byte</code> такого же размера. 
     *
     * @param in Массив <code> byte</code> для его обращения.
     * @return Обращеннный массив.
     */
    public static byte[] reverse(byte[] in) {
        // Arrays of length 0 or 1 come back as the same instance, not a copy, so writes to the
        // result reach the input only in that case. The int, long and float overloads follow the
        // same rule.
        if(in == null || in.length < 2) return in;
        
        byte[] out = new byte[in.length];         
        // ptr runs down from the last index while i runs up, so {1,2,3} gives {3,2,1}.
        for(int i=0, ptr=in.length-1; i<in.length; i++, ptr--)
            out[i] = in[ptr];
        
        return out;
    }
    
    /**
     * Меняет порядок элементов в массиве <code> int</code>.
     * Создает новый массив <code> int</code> такого же размера. 
     *
     * @param in Массив <code> int</code> для его обращения.
     * @return Обращеннный массив.
     */
    public static int[] reverse(int[] in) {
        if(in == null || in.length < 2) return in;
        
        int[] out = new int[in.length];         
        for(int i=0, ptr=in.length-1; i<in.length; i++, ptr--)
            out[i] = in[ptr];
        
        return out;
    }
    
    /**
     * Меняет порядок элементов в массиве <code> long</code>.
     * Создает новый массив <code> long</code> такого же размера. 
     *
     * @param in Массив <code> long</code> для его обращения.
     * @return Обращеннный массив.
     */
    public static long[] reverse(long[] in) {
        if(in == null || in.length < 2) return in;
        
        long[] out = new long[in.length];         
        for(int i=0, ptr=in.length-1; i<in.length; i++, ptr--)
            out[i] = in[ptr];
        
        return out;
    }
    
    /**
     * Меняет порядок элементов в массиве <code> float</code>.
     * Создает новый массив <code> float</code> такого же размера. 
     *
     * @param in Массив <code> float</code> для его обращения.
     * @return Обращеннный массив.
     */
    public static float[] reverse(float[] in) {
        if(in == null || in.length < 2) return in;
        
        float[] out = new float[in.length];         
        for(int i=0, ptr=in.length-1; i<in.length; i++, ptr--)
            out[i] = in[ptr];
        
        return out;
    }
}

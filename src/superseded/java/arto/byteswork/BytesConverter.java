package arto.byteswork;

import arto.ArrayUtils;

import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Вспомогательный класс для перевода byte-значений в hex-формат 
 * и наоборот с помощью класса {@link java.lang.String}. <p>
 * Реализует методы переставления байтовых значений для различных вариантов 
 * представления реальных числовых значений в порядках big-endian и little-endian. <p>
 * 
 * Класс использует функции String.format и Integer.parseInt.
 * 
 */
public class BytesConverter {
    
    public static final String LINE_END = "\n";
    public static final String DEF_CHARSET = "Cp1251";
    
    /**
     * 0xFFFFFFFF, that is 4294967295, the largest unsigned 32-bit value.
     */
    protected static final long max32 = Long.parseLong("FFFFFFFF", 16);
    
    //------Просто перевод отдельных байт в другие форматы------
            
    /**
     * Находит пары байт и переставляет местами каждую пару. <p> 
     * Пример: <p>
     * {@code IN: 00 01 02 03 04} 
     * {@code OUT: 01 00 03 02 04}
     *
     * @param in Массив байт <code> byte</code>.
     * @return Массив байт с переставленным порядком байт в парах.
     */
    public static byte[] swap2bytes(byte[] in) {
        
        if(in == null || in.length < 2) return in;
        
        byte[] out = new byte[in.length];
        
        // An odd length leaves one byte over: length 5 gives 2 pairs, and byte 4 is copied at the
        // end.
        int pairs = in.length/2; 
        
        for(int index = 0, i=0; i<pairs; i++, index+=2) {
            out[index] = in[index+1];
            out[index+1] = in[index];
        }
        
        //последний байт без пары копируется как есть
        if(in.length%2 != 0) {
            out[out.length-1] = in[in.length-1];
        }
        
        return out;
    }
    
    /**
     * Разбирает hex-строку в 32-битное целое значение.
     * 
     * @param in String с hex-значением
     * @return целое значение
     * @throws NumberFormatException если строка hex-значения некорректна
     */
    public static int parseIntHex(String in) throws NumberFormatException {
        byte[] bytes = BytesConverterBE.parseHex32(in);
        // bytes[0] becomes the most significant byte, so the array must hold at least four
        // elements.
        return toInt(bytes[0], bytes[1], bytes[2], bytes[3]);
    }
    
    /**
     * Записывает целочисленные значения 
     * в string с hex-представлениями с разделителем
     * 
     * @param hex String с hex-значениями
     * @param bytes число байт на одно значение
     * @param delimiter строка-разделитель значений
     * @return String с разделенными значениями
     * @throws NumberFormatException если строка hex-значений пустая или null
     */
    public static String splitHex(String hex, int bytes, String delimiter) 
            throws NumberFormatException {
        // null and "" both throw, with the message "null".
        if(hex == null || hex.isEmpty())
            throw new NumberFormatException("null");
        
        if(bytes < 1 || delimiter == null) return hex;
        
        StringJoiner joiner = new StringJoiner(delimiter);
        
        int ptr = 0;
        // Two hex digits per byte: "AABBCCDDEE" with bytes 2 and delimiter " " gives "AABB CCDD
        // EE", and the shorter tail is kept.
        int len = bytes*2;
        
        while(ptr + len <= hex.length()) {            
            joiner.add(hex.substring(ptr, ptr + len));
            ptr += len;
        }
        
        if(ptr< hex.length()) {
            joiner.add(hex.substring(ptr, hex.length()));
        }
        
        return joiner.toString();
    }
    
     /**
     * Записывает целочисленные значения 
     * в string с hex-представлениями с разделителем LINE_END
     * 
     * @param hex String с hex-значениями
     * @param bytes число байт на одно значение
     * @return String с разделенными значениями
     * @throws NumberFormatException если строка hex-значений пустая или null
     */
    public static String splitHex(String hex, int bytes) 
            throws NumberFormatException {
        return splitHex(hex, bytes, LINE_END);
    }
    
    /**
     * Обращает порядок байт внутри каждой части, заданной паттерном. <p> 
     * Пример: <p>
     * {@code IN: 00 11 22 33 44} 
     * {@code OUT: 11 00 44 33 22} для паттерна {2, 3}.
     *
     * @param in  Массив байтов <code> byte</code>.
     * @param packs Паттерн разделения байтов в виде массива <code> int</code>.
     * @return Массив байтов с обращенным порядком байтов внутри частей.
     */
    public static byte[] reverseByParts(byte[] in, int[] packs) {
        // Short input returns the same instance before packs is looked at. Otherwise an empty
        // packs throws at packs[0]. A sum of packs larger than in.length throws while filling out,
        // and bytes past a smaller sum stay zero.
        if(in == null || in.length < 2) return in;
        
        byte[] out = new byte[in.length];
        
        int ptr=0;
        int pack=packs[0];
        
        //Последовательно переставляем части массива
        for(int i=0; i<packs.length; i++) {
            //Размер элемента
            pack = packs[i];
            //Переставленная часть массива
            byte[] tmp = ArrayUtils.reverse(Arrays.copyOfRange(in, ptr, ptr+pack));
            //Переписываем из tmp в результирующий массив
            for(int j=0; j<pack; j++)
                out[ptr++] = tmp[j];
        }
        
        
        return out;
    }
         
    /**
     * Возвращает hex-значение для байта.
     * 
     * @param b искомый байт
     * @return String Hex-представление байта. 
     */
    public static String printHex(byte b) {    
        // b&0xFF turns the signed byte into 0..255, so (byte)-1 prints "FF". "%2s" pads with
        // spaces that become '0', so 10 prints "0A".
        return String.format("%2s",
                Integer.toHexString(b&0xFF)    
                ).replace(' ', '0').toUpperCase();
    }
    
    /**
     * Возвращает hex-значение для слова.
     * 
     * @param i искомое слово
     * @return String Hex-представление слова. 
     */
    public static String printHex(int i) {
        return printHex(i, 4);
    }

    /**
     * Возвращает 1-, 2-, 3- или 4- байтное представление целого числа.
     * Реализовано обрубанием String относительно размера слова.
     * 
     * @param i искомое целое число
     * @param bytesNum количество байт
     * @return String Hex-представление заданного числа байт. 
     */
    public static String printHex(int i, int bytesNum) {
        // toHexString shows a negative int as its 32-bit two's complement, so after padding the
        // string always has 8 digits. bytesNum 1 to 3 keeps the low 2, 4 or 6 digits (0x1234 with
        // 1 gives "34"); any other value returns all 8.
        String str = String.format("%8s",
                        Integer.toHexString(i)      
                        ).replace(' ', '0').toUpperCase();
        switch(bytesNum) {
            case 1: return str.substring(6);
            case 2: return str.substring(4);
            case 3: return str.substring(2);
            default: return str;
        }
    }
    
    /**
     * Возвращает строку из нулей, соответствующую нулевой интерпретации формата.
     * 
     * @param format Формат.
     * @return Строку нулей нужной длины.
     */
    public static String printNull(BytesFormat format) {
        // A null format throws NullPointerException from the switch.
        switch(format) {
            case HEX: return "00";
            case HEX16: return "0000";
            case HEX32: 
            case BINARY: return "00000000";
            case DEC16_SIGN: 
            case DEC16_UNSIGN: 
            case DEC32_SIGN: 
            case DEC32_UNSIGN: 
            case CHAR: return "0";
            case FLOAT: return "0.0";
            default: return "";
        }
    }
         
    /**
     * Возвращает true, если массив данных содержит 
     * целое число элементов в сплошном блоке данных.
     * 
     * @param in Массив данных.
     * @param vals Число элементов в блоке.
     * 
     * @return Результат проверки.
     */
    public static <T> boolean fit2dim(T[] in, int vals) {
        // vals 0 throws ArithmeticException; an empty array always fits.
        if(in.length % vals == 0) return true;
        
        return false;
    }
    
    /**
     * Возвращает true, если массив данных содержит 
     * целое число байт в сплошном блоке данных.
     * 
     * @param in Массив данных.
     * @param vals Число байт в блоке.
     * @return Результат проверки.
     */
    public static boolean fit2dim(byte[] in, int vals) {
        if(in.length % vals == 0) return true;
        return false;
    }
     
    /**
     * Возвращает двоичное представление байта.
     * @param b Исходный байт.
     * @return двоичное представления байта типа {@link java.lang.String String}.
     */
    public static String printBinary(byte b) {
        return String.format("%8s", Integer.toBinaryString(b&0xFF)).replace(' ', '0');
    }
    
    public static int toDec16Signed(byte high, byte low) {
        //смотрим знаковый бит
        byte leadBit = (byte)(high >>> 7 & 1);
        int out = high << 8;
        out += (low&0xFF);
        if(leadBit == 1) {
            out |= 0x8000;
        }
        return out;
    }
    
    public static int toDec16Unsigned(byte high, byte low) {
        // The value stays unsigned by going through hex text: FF 01 gives "FF01", that is 65281.
        String str = printHex(high) + printHex(low);
        return Integer.parseInt(str, 16);
    }
    
    public static long toDec32Signed(byte highH, byte highL, byte lowH, byte lowL) {       
        
        // The sum is built in an int, so a high byte of 0x80 or more wraps to negative, and
        // widening to long keeps the sign: FF FF FF FE gives -2.
        int res = (highH&0xFF) << 24;
        res += ((highL&0xFF) << 16);
        res += ((lowH&0xFF) << 8);
        res += (lowL&0xFF);
        
        return res;
    }
    
    public static long toDec32Unsigned(byte highH, byte highL, byte lowH, byte lowL) {
        // Long.parseLong keeps the full unsigned range: FF FF FF FE gives 4294967294.
        String str = printHex(highH)+printHex(highL)+printHex(lowH)+printHex(lowL);
        long res = Long.parseLong(str, 16);
        return res;
    }
    
    public static int toInt(byte highH, byte highL, byte lowH, byte lowL) {        
        // Big-endian order: 12 34 56 78 gives 0x12345678. A highH of 0x80 or more gives a negative
        // int.
        int n = ((highH&0xFF) << 24) & 0xFF000000;
        n += ((highL&0xFF) << 16) & 0x00FF0000;
        n += ((lowH&0xFF) << 8) & 0x0000FF00;
        n += lowL&0x000000FF;
        
        return n;
    }
    
    public static int toInt(byte highL, byte lowH, byte lowL) {        
        // Three bytes fit in 24 bits, so the result is always 0 to 16777215.
        int n = ((highL&0xFF) << 16) & 0x00FF0000;
        n += ((lowH&0xFF) << 8) & 0x0000FF00;
        n += lowL&0x000000FF;
        
        return n;
    }
    
    public static int toInt(byte lowH, byte lowL) {        
        int n = ((lowH&0xFF) << 8) & 0x0000FF00;
        n += lowL&0x000000FF;
        
        return n;
    }
    
    public static float toFloat(byte highH, byte highL, byte lowH, byte lowL) {
        // Reinterprets the big-endian bits as an IEEE 754 float: 3F 80 00 00 gives 1.0f.
        int bits = toInt(highH, highL, lowH, lowL);
        float f = Float.intBitsToFloat(bits);
      
        return f;
    }
}

/*
 * Converts byte buffers to text cells in ten numbered formats, and normalizes typed text back to
 * the spacing and padding those formats use. getConvertedData is the one dispatch from a format
 * code to BytesConverter. The two representation methods split a buffer into consecutive fields by
 * the given lengths and convert them. The toNormalView methods work on strings only and keep no
 * state.
 */
package idm.byteswork;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayRepresentation {
	
	/**
	 * Converts the whole buffer once and deals cells out to fields in order. A cell can cross a
	 * field boundary, and the bytes it overshoots (carryover) count against the next fields. With
	 * cell size 2 and lengths {1,3,2}, field 0 takes cell 0 and carries 1, field 1 starts at busy
	 * 1 and takes only cell 1, and field 2 takes cell 2. An unknown format gives null.
	 */
	public static String[][] getGluedDataRepresentation (byte[] data, int[] dataLengths, int format) {
		
		String[] convertedData = getConvertedData(data, format);
		if ( convertedData == null ) return null;
		int formatSize = BytesConverter.getFormatSize(format);
		String[][] out = new String[dataLengths.length][];

		int position = 0,
			busy = 0,
			carryover = 0;
		
		for ( int i=0; i<out.length; ++i ) {
			List<String> list = new LinkedList<String>();

			// A field fully covered by earlier overshoot gets one empty string.
			if ( carryover >= dataLengths[i] ) {
				carryover -= dataLengths[i];
				out[i] = new String[1];
				out[i][0] = "";
				continue;
			}
			
			if ( carryover>0 && carryover<dataLengths[i] ) {
				busy = carryover;
				carryover = 0;
			}
			
			// position carries across fields, so once the cells run out, later fields get empty
			// arrays.
			for ( ; position<convertedData.length && busy<dataLengths[i];
				++position, busy+=formatSize ) {
				
				list.add(convertedData[position]);
			}
			
			if ( busy > dataLengths[i] ) carryover = busy - dataLengths[i];
			busy = 0;

			out[i] = new String[list.size()];
			out[i] = list.toArray(out[i]);
		}

		return out;
	}
	
	/**
	 * Cuts each field out at the running offset iter and converts it alone, so cells never cross
	 * fields; lengths {2,4} take bytes 0–1 and then 2–5. copyOfRange pads with zeros past the end
	 * of data and throws if iter passes it.
	 */
	public static String[][] getDataRepresentation (byte[] data, int[] dataLengths, int format) {

		String[][] out = new String[dataLengths.length][];

		for ( int i=0,iter=0; i<dataLengths.length; ++i ) {

			int len = dataLengths[i];
			byte[] temp;

			temp = BytesConverter.completeArrayToDimension(
					Arrays.copyOfRange(data, iter, iter+len),
					BytesConverter.getFormatSize(format));

			iter += len;

			out[i] = getConvertedData(temp, format);
		}

		return out;
	}

	/**
	 * Joins with newlines. Null gives null, and at least one element is needed because the
	 * trailing separator is always deleted.
	 */
	public static String arrayToMultiline (String[] data) {
		
		if ( data==null ) return null;
		
		StringBuilder builder = new StringBuilder();

		for ( int i=0; i<data.length; ++i ) {
			builder.append(data[i]).append("\n");
		}
		builder.deleteCharAt(builder.length()-1);
		return builder.toString();
	}
	
	/**
	 * Joins with single spaces. Null gives null and one element is returned as is; an empty array
	 * still reaches the last-character delete, which always runs.
	 */
	public static String arrayToString (String[] data) {
		
		if ( data==null ) return null;
		if ( data.length==1 ) return data[0];
		
		StringBuilder builder = new StringBuilder();

		for ( int i=0; i<data.length; ++i ) {
			builder.append(data[i]).append(" ");
		}
		
		builder.deleteCharAt(builder.length()-1);
		return builder.toString();
	}

	/**
	 * Multi-byte formats first pass data through completeArrayToDimension with the format size,
	 * while codes 0 and 9 read data as given and 9 wraps its one string in an array. An unknown
	 * code throws BytesworkException, which is caught here so callers get null.
	 */
	public static String[] getConvertedData( byte[] data, int format ) {
		try {
			int formatSize = BytesConverter.getFormatSize(format);
			byte[] completeData;

			if ( formatSize == 1 ) completeData = data;
			else completeData = BytesConverter.completeArrayToDimension( data,
					formatSize );

			switch ( format ) {
			case 0:
				return BytesConverter.printArrayHex(data, 4);
			case 1:
				return BytesConverter.printArrayHex16(completeData);
			case 2:
				return BytesConverter.printArrayHex32(completeData);
			case 3:
				return BytesConverter.printArrayDec16Signed(completeData);
			case 4:
				return BytesConverter.printArrayDec16Unsigned(completeData);
			case 5:
				return BytesConverter.printArrayDec32Signed(completeData);
			case 6:
				return BytesConverter.printArrayDec32Unsigned(completeData);
			case 7:
				return BytesConverter.printArrayFloat(completeData);
			case 8:
				return BytesConverter.printArrayBinaryByte(completeData);
			case 9:
				return new String[]{BytesConverter.printArrayChar(data)};
			default:
				throw new BytesworkException(
						"Wrong value of 'typeOfRepresentaion': " +
						format);
			}
		}
		catch ( BytesworkException ex ) {
			return null;
		}
	}
	 
	/**
	 * Code 0 pairs hex digits and then removes the spaces, 1 and 2 group by the format size, 3–7
	 * strip leading zeros, and 8 pads binary to two bytes. Code 9 is returned as is, and any other
	 * code gives null.
	 */
	public static String toNormalView(String input, int format) {
		switch (format) {
		case 0:
			input = toNormalViewHex(input, 1).replace(" ", "");
			break;
		case 1:
		case 2:
			input = toNormalViewHex(input, BytesConverter.getFormatSize(format));
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			input = toNormalViewLineOfNumbers(input);
			break;
		case 8:
			input = toNormalViewBinary(input, 2);
			break;
		case 9:
			break;
		default:
			return null;
		}
		return input;
	}
	
	/**
	 * Drops whitespace, left-pads with zeros to a multiple of 8 digits and splits into groups of
	 * 8, so "1111111110" gets 6 zeros and becomes "00000011 11111110".
	 */
	public static String toNormalViewBinary (String input) {
		input = input.trim().replaceAll("\\s", "");
		
		int symbolsNum = 8;
		int remainder = input.length()%symbolsNum;
		int size;
		if ( remainder == 0 )
			size = (input.length()/symbolsNum)*symbolsNum;
		else size = (input.length()/symbolsNum+1)*symbolsNum;
		int lack = size-input.length();
		
		StringBuilder builder = new StringBuilder();
		for ( int i=0; i<lack; ++i ) builder.append("0");
		
		for ( int i=0; i<input.length(); ++i ) {
			// remainder starts at the size of the partial first group, so the padding plus those
			// digits make 8. When the length is already a multiple of 8, a leading space is added
			// here and later removed by trim.
			if ( remainder == 0 ) {
				remainder = symbolsNum;
				builder.append(" ");
			}
			builder.append(input.charAt(i));
			--remainder;
		}
		return builder.toString().trim();
	}

	/**
	 * Prepends zero bytes until the text reaches 8n+n-1 characters (17 for two bytes), so "101"
	 * becomes "00000000 00000101". Longer text is returned unchanged.
	 */
	public static String toNormalViewBinary (String line, int numOfBytes) {
		String normal = toNormalViewBinary(line);
		int numOfSymbols = 8;
		int resultLength = numOfSymbols*numOfBytes + (numOfBytes-1);
		if ( normal.length() == resultLength ) return normal;

		String temp = "00000000 ";
		StringBuilder builder = new StringBuilder();
		builder.append(normal);

		while ( builder.length()<resultLength )
			builder.insert(0, temp);

		return builder.toString();
	}

	/**
	 * Uppercases and splits into byte pairs, zero-padding an odd length, so "abc" gives "0A BC".
	 */
	public static String toNormalViewHex (String input) {
		input = input.trim().replaceAll("\\s", "").toUpperCase();
		if ( input.isEmpty() ) return input;
		StringBuilder builder = new StringBuilder();

		int start = 0;
		if ( input.length()%2 != 0 ) {
			builder.append("0").append(input.charAt(0)).append(" ");
			start = 1;
		}
		for ( int i=start; i<input.length(); i+=2 ) {
			builder.append(input.substring(i,i+2)).append(" ");
		}
		builder.deleteCharAt(builder.length()-1);
		
		return builder.toString();
	}
	
	/**
	 * Left-pads to a multiple of numOfBytes*2 digits and groups by that many. For 2 bytes, "12345"
	 * gets 3 zeros, the first group holds one input digit, and the result is "0001 2345".
	 */
	public static String toNormalViewHex(String input, int numOfBytes) {
		input = input.trim().replaceAll("\\s", "").toUpperCase();
		StringBuilder builder = new StringBuilder();

		int numOfSymbols = numOfBytes*2;
		int inputRemainder = input.length()%numOfSymbols;
		int lack = 0;

		if ( inputRemainder != 0 ) lack = numOfSymbols-inputRemainder;
		for ( int i=0; i<lack; ++i ) builder.append("0");

		int remainder = numOfBytes*2 - lack;
		for ( int i=0; i<input.length(); ++i ) {
			if ( remainder == 0 ) {
				remainder = numOfSymbols;
				builder.append(" ");
			}
			builder.append(input.charAt(i));
			--remainder;
		}

		return builder.toString();
	}

	/**
	 * Fits hex to exactly numOfBytes spaced pairs. Longer input keeps its last digits, so "12345"
	 * for 2 bytes gives "23 45"; shorter input is zero-padded, so "ABC" gives "0A BC".
	 */
	public static String toNormalViewHexCompletedToByteArray(String input,
			int numOfBytes) {
		input = input.replaceAll("\\s", "");
		int newLength = numOfBytes*2;

		if ( newLength < input.length() ) {

			StringBuilder builder = new StringBuilder(
					input.substring(input.length()-newLength, input.length()));

			// j counts the spaces already inserted and shifts each insert point past them.
			for ( int i = 2, j = 0; i<newLength; i+=2, ++j )
				builder.insert(i + j, " ");

			return builder.toString().toUpperCase().trim();
		} else if ( newLength > input.length() ) {
			StringBuilder builder = new StringBuilder();
			int lack = newLength - input.length();
			for ( int i=0; i<lack; ++i ) builder.append("0");
			builder.append(input);
			return toNormalViewHex(builder.toString(), 1);
		}

		return toNormalViewHex(input, 1);
	}

	/**
	 * Strips leading zeros from each whitespace-separated number but keeps at least one digit, so
	 * "007 000" becomes "7 0". Tokens not starting with '0', such as negatives, and the empty
	 * token that leading whitespace gives, are left alone.
	 */
	public static String toNormalViewLineOfNumbers(String line) {
		String[] splited = line.split("\\s*\\s");
		for (int i = 0; i < splited.length; ++i) {
			if (splited[i].startsWith("0")) {
				StringBuilder builder = new StringBuilder(splited[i]);
				while (builder.charAt(0) == '0' && builder.length() > 1) {
					builder.delete(0, 1);
				}
				splited[i] = builder.toString();
			}
		}
		return arrayToString(splited);
	}
	
	/**
	 * Removes every leading zero, so "000" gives an empty string, as does blank text.
	 */
	public static String removeLeadingZeros (String in) {
		StringBuilder builder = new StringBuilder();
		builder.append(in.trim().replaceAll("\\s", ""));
		for ( int i = 0; builder.length() > 0;  ) {
			if ( builder.charAt(i) == '0' ) {
				builder.deleteCharAt(i);
			} else break;
			if ( builder.length() <= 0) break;
		}
		return builder.toString();
	}

}

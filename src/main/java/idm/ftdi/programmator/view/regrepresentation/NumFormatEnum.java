package idm.ftdi.programmator.view.regrepresentation;

/**
 * How a text view shows and takes a register value.
 */
public enum NumFormatEnum {
	DEC, SDEC, HEX, NOT_A_NUMBER;
	
	/**
	 * Case-insensitive match of the format attribute. Missing or unknown text gives NOT_A_NUMBER.
	 */
	public static NumFormatEnum get(String format) {
		for (NumFormatEnum f : values()) {
			if (f.name().equalsIgnoreCase(format)) return f;
		}
		return NOT_A_NUMBER;
	}
}

/*
 * Checked exception for byte-conversion errors, with a fixed default message.
 */
package idm.byteswork;

@SuppressWarnings("serial")
public class BytesworkException extends Exception {
	
	public BytesworkException () {
		super("Byteswork Exception");
	}
	
	public BytesworkException (String msg) {
		super(msg);
	}
}

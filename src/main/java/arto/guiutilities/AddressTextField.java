/*
 * A hex-only text field for an eight-digit address, which it can also split into its upper and
 * lower 16-bit halves. A document filter drops non-hex characters, upper-cases the rest and caps
 * the length at LEN. On focus loss, shorter input is left-padded with zeros. setValue and getValue
 * convert between the text and an int through BytesConverter.
 */
package arto.guiutilities;

import arto.byteswork.BytesConverter;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

public class AddressTextField extends JTextField {
	public static final int LEN = 8; // length
	private static final String FORMAT = "%8s";
	
	public AddressTextField() {
		super();
		
		setHorizontalAlignment(RIGHT);
		((PlainDocument)getDocument()).setDocumentFilter(new AddressDocumentFilter(LEN));
		
		setText("00000000");

		TextPopupMenu popupMenu = new TextPopupMenu(this); // Copy-paste menu
		
		addFocusListener(new FocusListener() {
			@Override public void focusLost(FocusEvent e) {
				// Opening the copy-paste popup takes focus away, so padding is skipped while it is
				// visible to avoid rewriting text the user is working on.
				if (!popupMenu.isVisible())
					complete();
			}
			
			@Override public void focusGained(FocusEvent e) {
				selectAll();
			}
			
			private void complete() {
				if (getText().length() < LEN)
					setText(String.format(FORMAT, getText()).replace(' ', '0'));
			}
		});
	}
	
	public void setValue(int value) {
		setText(BytesConverter.printHex(value));
	}
	
	public int getValue() {
		return BytesConverter.parseIntHex(getText());
	}
	
	public int getSegment() {
		// Upper 16 bits, unsigned: 0xFFFF0000 gives 0xFFFF.
		return getValue() >>> 16;
	}
	
	public int getOffset() {
		return getValue() & 0xffff;
	}
	
	private class AddressDocumentFilter extends DocumentFilter {
		public final int LEN;
		private static final String REMOVE_REGEX = "[^0-9A-Fa-f]";
		
		public AddressDocumentFilter(int len) {
			super();
			this.LEN = len;
		}
		
		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			// Pasting "12-ab" leaves "12ab", which is stored as "12AB"; input with no hex digits
			// is ignored.
			String tmp = text.replaceAll(REMOVE_REGEX, "");
			if (tmp.isEmpty())
				return;
			int docLen = fb.getDocument().getLength();
			if (docLen - length >= LEN) // Check if there is place. Parameter length is length of string to replace
				return;
			// Example: 6 characters present, none replaced, "ABCD" inserted: 6+4 exceeds 8, so
			// only "AB" is kept.
			if (docLen - length + tmp.length() > LEN) {
				tmp = tmp.substring(0, LEN - docLen + length);
			}
			super.replace(fb, offset, length, tmp.toUpperCase(), attrs);
		}
	}
}

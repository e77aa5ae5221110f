package idm.ftdi.programmator.view;

import arto.locale.ResBundle;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Descriptions of the registers and pages, from res/&lt;name&gt;.properties beside conf.xml, in
 * the locale's language where there is a file for it.
 */
public class DescriptionReader {
	
	private final ResBundle bundle;
	
	public DescriptionReader(String name, Locale locale) throws IOException {
		try {
			bundle = new ResBundle("res." + name, locale);
		} catch (MissingResourceException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * A key without a description gives a single space.
	 */
	public String getDescription(String key) {
		return bundle.getRes(key);
	}
}

package arto.guiutilities.log;

import java.util.logging.Level;

/**
 * Расширение класса {@link Level}.
 * 
 */
public class ExtLevel extends Level {

	/**
	 * Предназначен для отображения в логе сообщений об уcпешных действиях.
	 */
	public static final Level SUCCESS = new ExtLevel("SUCCESS", 800);
	
	/**
	 * Предназначен для отображения служебной информации.
	 */
	public static final Level DEBUG = new ExtLevel("DEBUG", 600);
	
	/**
	 * Предназначен для отображения служебной информации.
	 */
	public static final Level SPEC_INFO = new ExtLevel("SPEC_INFO", 1100);
	
	
	/**
	 * SUCCESS shares INFO's value 800, so level filters treat the two alike; SPEC_INFO at 1100
	 * passes even a SEVERE (1000) threshold.
	 */
	protected ExtLevel(String name, int value) {
		super(name, value);
	};
	
}

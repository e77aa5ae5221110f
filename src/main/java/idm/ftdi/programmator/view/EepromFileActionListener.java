/*
 * Receives the main frame's file-menu requests to save or open an EEPROM file.
 */
package idm.ftdi.programmator.view;

import java.util.EventListener;

public interface EepromFileActionListener extends EventListener {
	
	/**
	 * Runs on the Swing event thread; isSave tells saving from opening.
	 */
	public void actionPerformed(EepromFileEvent evt);
}

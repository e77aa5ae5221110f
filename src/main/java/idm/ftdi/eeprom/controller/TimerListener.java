/*
 * Contract for starting with a list of titles, stopping, and querying whether started.
 */
package idm.ftdi.eeprom.controller;

import java.util.List;

public interface TimerListener {
	
	public void start(List<String> titlesList);
	public void stop();
	public boolean isStarted ();
}

/*
 * Contract for a programmer: start on a hardware interface, read or write registers, break the
 * connection, stop, and query state.
 */
package idm.ftdi.eeprom.controller;

import idm.ftdi.eeprom.model.HardwareInterface;

public interface ProgrammerControl {
	
	public void startProgrammer (HardwareInterface hwInterface);
	public void stopProgrammer ();
	public void readRegister (String title);
	public void readAllRegisters ();
	public void writeRegister (String title);
	public void breakConnection ();
	public boolean isStarted ();
}

/*
 * Declares what a programmer controller offers: choosing a device and hardware interface, starting
 * and stopping, reading and writing named registers one at a time or all together, reading a value
 * by name, and breaking the connection.
 */
package idm.ftdi.eeprom.controller;

import idm.ftdi.eeprom.model.HardwareInterface;

public interface ProgrammerControl
{

    public void setDevice(String name);
    public void setHardware(HardwareInterface hardware);
    public boolean startProgrammer();
    public void stopProgrammer();
    public void readRegister(String name);
    public void readAllRegisters();
    public void writeRegister(String name);
    public void writeAllRegisters();
    public Integer readValue(String name);
    public void breakConnection();
    public boolean isStarted();
    public HardwareInterface getHardware();
    public String getDevice();

}

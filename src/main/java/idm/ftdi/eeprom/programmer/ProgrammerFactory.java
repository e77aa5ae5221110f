/*
 * Builds a fresh Programmer for the given hardware interface on each call.
 */
package idm.ftdi.eeprom.programmer;

import idm.ftdi.eeprom.model.HardwareInterface;

public class ProgrammerFactory {

    public static Programmer newProgrammer(HardwareInterface hardware) {
        switch (hardware) {
            case SPI: return new ProgrammerSpi();
            case SSI: return new ProgrammerSsi();
            case OWI: return new ProgrammerOwi();
            // Any interface without a case here returns null, so callers must check the result.
            default:  return null;
        }
    }

}

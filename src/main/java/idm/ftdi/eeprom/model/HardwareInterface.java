/*
 * Names the three interfaces that command sets are kept for; get maps a name to one of them
 * ignoring case, or returns null.
 */
package idm.ftdi.eeprom.model;

public enum HardwareInterface {
    SPI, SSI, OWI;
    
    public static HardwareInterface get(String string){
        if (string.toLowerCase().equals("spi")) return SPI;
        if (string.toLowerCase().equals("ssi")) return SSI;
        if (string.toLowerCase().equals("owi")) return OWI;
        return null;
    }
}

package idm.ftdi.eeprom.model;

/**
 * A command or register that the model cannot supply, or a device answer that cannot be used.
 */
public class EepromException extends Exception {

    private static final long serialVersionUID = 1L;

    public EepromException(String message) {
        super(message);
    }
}

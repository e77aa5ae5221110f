package idm.ftdi.eeprom.programmer;

import arto.guiutilities.log.GeneralLogger;

import idm.ftdi.eeprom.model.HardwareInterface;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Base for one programmer per HardwareInterface. Subclasses supply the protocol and the pin setup
 * on top of the MPSSE primitives.
 */
public abstract class Programmer extends FtdiMpsse {

    public final HardwareInterface hardware;

    /**
     * Separate from FtdiMpsse's private logger; both come from GeneralLogger.getLogger().
     */
    protected static final Logger log = GeneralLogger.getLogger();
    /**
     * Only stored here; initFtdi receives the divisor as an argument.
     */
    protected int clockDivisor;
    protected String deviceName;

    public Programmer(HardwareInterface hardware) {
        this.hardware = hardware;
    }

    public abstract void start() throws IOException;
    public abstract void stop() throws IOException;
    protected abstract void configureFtdiPins() throws IOException;

    public abstract Integer readWord(int address) throws IOException, TimeoutException;
    public abstract void writeWord(int address, int value) throws IOException;
    public abstract void erase(int type, Integer value) throws IOException;

    /**
     * Uses the description set by setDeviceName.
     */
    public void openPort() throws IOException {
        openPort(deviceName);
    }

    /**
     * Returns true when the port is already open. An IOException is logged as a warning, so the
     * cause of a failed transfer that follows is shown, and reported as false.
     */
    public boolean tryOpenPort() {
        try {
            if (!isOpen()) openPort();
            return true;
        } catch (IOException e) {
            log.warning(e.getMessage());
            return false;
        }
    }

    /**
     * Waits while another transfer holds the port, at most ms milliseconds.
     */
    public void waitPort(int ms) {
        long time = System.currentTimeMillis();
        while (isOpen() && System.currentTimeMillis() - time < ms) {
            delay(1);
        }
    }

    /**
     * Waits as waitPort does, then opens the port. Returns false when the port is still held or
     * does not open. The check and the open hold this programmer's lock, so two callers cannot
     * both take the port.
     */
    public synchronized boolean waitAndOpen(int ms) {
        waitPort(ms);
        return !isOpen() && tryOpenPort();
    }

    public int getClockDivisor() {
        return clockDivisor;
    }

    public void setClockDivisor(int clockDivisor) {
        this.clockDivisor = clockDivisor;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

}

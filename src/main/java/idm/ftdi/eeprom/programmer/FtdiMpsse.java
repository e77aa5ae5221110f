package idm.ftdi.eeprom.programmer;

import arto.guiutilities.log.ExtLevel;
import arto.guiutilities.log.GeneralLogger;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import jd2xx.JD2XX;

/**
 * Drives an FTDI chip in MPSSE mode over JD2XX. Pin levels and directions are kept in ftdiPins,
 * and every pin setter re-sends the whole 8-bit group, so the FTDI output always matches that
 * shadow state.
 */
public class FtdiMpsse {

    private static final Logger log = GeneralLogger.getLogger();

    // Data bytes out on the +ve clock edge MSB first (no read)
    protected static final int CMD_CLOCK_DATA_BYTES_OUT_ON_PLUS_VE_EDGE_MSB_FIRST = 0x10;
    // Data bytes out on the -ve clock edge MSB first (no read)
    protected static final int CMD_CLOCK_DATA_BYTES_OUT_ON_MINUS_VE_EDGE_MSB_FIRST = 0x11;
    // Data bits out on the +ve clock edge MSB first (no read)
    protected static final int CMD_CLOCK_DATA_BITS_OUT_ON_PLUS_VE_EDGE_MSB_FIRST = 0x12;
    // Data bits out on the -ve clock edge MSB first (no read)
    protected static final int CMD_CLOCK_DATA_BITS_OUT_ON_MINUS_VE_EDGE_MSB_FIRST = 0x13;
    // 32 Data bytes in on the +ve clock edge shifted MSB first
    protected static final int CMD_CLOCK_DATA_BYTES_IN_ON_PLUS_VE_EDGE_MSB_FIRST = 0x20;
    // 36 Data bytes in on the -ve clock edge shifted MSB first
    protected static final int CMD_CLOCK_DATA_BYTES_IN_ON_MINUS_VE_EDGE_MSB_FIRST = 0x24;
    // 34 Clock data bits in on the +ve clock edge MSB first
    protected static final int CMD_CLOCK_DATA_BITS_IN_ON_PLUS_VE_EDGE_MSB_FIRST = 0x22;
    // 38 Clock data bits in on the -ve clock edge MSB first
    protected static final int CMD_CLOCK_DATA_BITS_IN_ON_MINUS_VE_EDGE_MSB_FIRST = 0x26;
    // Data bytes out on -ve, in on +ve clock edge MSB first
    protected static final int CMD_CLOCK_DATA_BYTES_IN_AND_OUT_MSB_FIRST_OUT_MINUS_IN_PLUS_VE_EDGE = 0x31;
    // Data bytes out on +ve, in on -ve clock edge MSB first
    protected static final int CMD_CLOCK_DATA_BYTES_IN_AND_OUT_MSB_FIRST_OUT_PLUS_IN_MINUS_VE_EDGE = 0x34;
    // Data bits out on -ve, in on +ve clock edge MSB first
    protected static final int CMD_CLOCK_DATA_BITS_IN_AND_OUT_MSB_FIRST_OUT_MINUS_IN_PLUS_VE_EDGE = 0x33;
    // Data bits out on +ve, in on -ve clock edge MSB first
    protected static final int CMD_CLOCK_DATA_BITS_IN_AND_OUT_MSB_FIRST_OUT_PLUS_IN_MINUS_VE_EDGE = 0x36;
    // Set Data bits LowByte
    protected static final int CMD_SET_DATA_BITS_LOWBYTE = 0x80;
    // Read Data bits LowByte
    protected static final int CMD_READ_DATA_BITS_LOWBYTE = 0x81;
    // Set Data bits HighByte
    protected static final int CMD_SET_DATA_BITS_HIGHBYTE = 0x82;
    // Read Data bits HighByte
    protected static final int CMD_READ_DATA_BITS_HIGHBYTE = 0x83;
    // Set divisor
    protected static final int CMD_SET_CLOCK_DIVISOR = 0x86;

    /**
     * Milliseconds; used only by the readDataBits* polling loops.
     */
    protected long timeout = 2000;

    protected JD2XX ftdi;
    protected FtdiPins ftdiPins;

    private boolean open;

    /**
     * Creating JD2XX needs its native library; when it cannot load, UnsatisfiedLinkError reaches
     * the caller.
     */
    public FtdiMpsse() throws UnsatisfiedLinkError {
        this.ftdi = new JD2XX();
        this.ftdiPins = new FtdiPins();
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public FtdiPins getFtdiPins() {
        return ftdiPins;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The open flag is set only after openByDescription returns without throwing.
     */
    public void openPort(String deviceName) throws IOException {
        ftdi.openByDescription(deviceName);
        open = true;
        log.log(ExtLevel.DEBUG, "Port Opened: " + deviceName);
    }

    /**
     * Also returns true when the port was not open. On IOException the flag stays true, because
     * closePort throws before clearing it.
     */
    public boolean tryClosePort() {
        try {
            if (isOpen()) closePort();
            return true;
        } catch (IOException e) {
            log.log(ExtLevel.DEBUG, e.getMessage());
            return false;
        }
    }

    public void closePort() throws IOException {
        ftdi.close();
        open = false;
        log.log(ExtLevel.DEBUG, "Port Closed");
    }

    public String[] getListDevices() throws IOException {
        return (String[]) ftdi.listDevicesByDescription();
    }

    public void initFtdi(int clockDivisor) throws IOException {
        log.log(ExtLevel.DEBUG, "Init FTDI...");

        // Reset, then drain whatever is already queued, so later single-byte reads see only
        // replies to their own command.
        ftdi.resetDevice();
        int numBytesToRead = ftdi.getQueueStatus();
        ftdi.read(numBytesToRead);
        ftdi.setUSBParameters(65536, 65536);
        ftdi.setChars(0, false, 0, false);
        // A zero read timeout is why the readDataBits* methods wait for getQueueStatus before
        // calling read.
        ftdi.setTimeouts(0/* no read Timeout */, 500/* Write Timeout */);
        // Latency of 1 ms
        ftdi.setLatencyTimer(1);

        // switch flow control to none
        ftdi.setFlowControl(0x100  /* FT_FLOW_NONE */, 0x00, 0x00);

        // switch on MPSSE
        ftdi.setBitMode(0x00, 0x00);
        ftdi.setBitMode(0x00, 0x02 /* Set MPSSE mode */);
        // Lets the mode switch settle before the first MPSSE command is written.
        delay(50);

        // With divide by 5 on, the base clock is 12 MHz and SCK = 12 MHz / ((1 + divisor) * 2).
        // For example, a divisor of 5 gives 1 MHz.
        cmdEnableClkDivideBy5();
        cmdDisableAdaptiveClocking();
        cmdDisable3PhaseDataClocking();
        cmdSetClockDivisor(clockDivisor);

        log.log(ExtLevel.DEBUG, "FTDI initialized");
    }

    // Set Data bits HighByte
    public void setDataBitsHighByte() throws IOException {
        ftdi.write(CMD_SET_DATA_BITS_HIGHBYTE);
        ftdi.write(ftdiPins.getHighPinsValue());
        ftdi.write(ftdiPins.getHighPinsDirection());
    }

    // Set Data bits LowByte
    public void setDataBitsLowByte() throws IOException {
        ftdi.write(CMD_SET_DATA_BITS_LOWBYTE);
        ftdi.write(ftdiPins.getLowPinsValue());
        ftdi.write(ftdiPins.getLowPinsDirection());
    }

    public void cmdDisable3PhaseDataClocking() throws IOException {
        ftdi.write(0x8D);
    }

    public void cmdEnableClkDivideBy5() throws IOException {
        ftdi.write(0x8B);
    }

    public void cmdDisableAdaptiveClocking() throws IOException {
        ftdi.write(0x97);
    }

    /**
     * Sends the divisor low byte first, then the high byte; only the low 16 bits are used. For
     * example, 0x1234 goes out as 0x34, 0x12.
     */
    public void cmdSetClockDivisor(int clockDivisor) throws IOException {
        ftdi.write(CMD_SET_CLOCK_DIVISOR);
        ftdi.write((byte)(clockDivisor));
        ftdi.write((byte)(clockDivisor >> 8));
    }

    // Clear bit PIN_CSN
    public void csnSpiDown() throws IOException {
        // CSN_SPI is below 8, so this and setBitValue act on the same low byte.
        ftdiPins.clearBitLowPinValue(FtdiPins.CSN_SPI);
        setDataBitsLowByte();
    }

    // Set bit PIN_CSN
    public void csnSpiUp() throws IOException {
        ftdiPins.setBitLowPinValue(FtdiPins.CSN_SPI);
        setDataBitsLowByte();
    }

    // Clear bit PIN_SCK
    public void sckDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.SCK);
        setDataBitsLowByte();
    }

    // Set bit PIN_SCK
    public void sckUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.SCK);
        setDataBitsLowByte();
    }

    // Clear bit PIN_MOSI
    public void mosiDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.MOSI);
        setDataBitsLowByte();
    }

    // Set bit PIN_MOSI
    public void mosiUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.MOSI);
        setDataBitsLowByte();
    }

    // Clear bit PIN_MISO
    public void misoDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.MISO);
        setDataBitsLowByte();
    }

    // Set bit PIN_MISO
    public void misoUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.MISO);
        setDataBitsLowByte();
    }

    // Clear bit PIN_CSN
    public void csnOwiDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.CSN_OWI);
        setDataBitsLowByte();
    }

    // Set bit PIN_CSN
    public void csnOwiUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.CSN_OWI);
        setDataBitsLowByte();
    }

    // Functions for high byte

    // Clear bit PRG
    public void prgDown() throws IOException {
        // PRG and the pins below are numbered 8 to 15. setBitValue stores them at num - 8 in the
        // high byte, which is why these methods re-send the high byte.
        ftdiPins.clearBitValue(FtdiPins.PRG);
        setDataBitsHighByte();
    }

    // Set bit PRG
    public void prgUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.PRG);
        setDataBitsHighByte();
    }

    // Clear bit ERR
    public void errDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.ERR);
        setDataBitsHighByte();
    }

    // Set bit ERR
    public void errUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.ERR);
        setDataBitsHighByte();
    }

    // Clear bit EN_SSI
    public void enSsiDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.EN_SSI);
        setDataBitsHighByte();
    }

    // Set bit EN_SSI
    public void enSsiUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.EN_SSI);
        setDataBitsHighByte();
    }

    // Clear bit EN_OWI
    public void enOwiDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.EN_OWI);
        setDataBitsHighByte();
    }

    // Set bit EN_OWI
    public void enOwiUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.EN_OWI);
        setDataBitsHighByte();
    }

    // Clear bit EN_TWI
    public void enTwiDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.EN_TWI);
        setDataBitsHighByte();
    }

    // Set bit EN_TWI
    public void enTwiUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.EN_TWI);
        setDataBitsHighByte();
    }

    // Clear bit NET_X
    public void netXDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.NET_X);
        setDataBitsHighByte();
    }

    // Set bit NET_X
    public void netXUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.NET_X);
        setDataBitsHighByte();
    }

    // Clear bit RST
    public void rstDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.RST);
        setDataBitsHighByte();
    }

    // Set bit RST
    public void rstUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.RST);
        setDataBitsHighByte();
    }

    // Clear bit EN_VPP
    public void enVppDown() throws IOException {
        ftdiPins.clearBitValue(FtdiPins.EN_VPP);
        setDataBitsHighByte();
    }

    // Set bit EN_VPP
    public void enVppUp() throws IOException {
        ftdiPins.setBitValue(FtdiPins.EN_VPP);
        setDataBitsHighByte();
    }

    // Read Data bits LowByte
    public int readDataBitsLowByte() throws IOException, TimeoutException {
        // Busy-waits, without sleeping, until the chip's reply is queued. TimeoutException is
        // thrown once more than timeout ms have passed. Only one byte is read, so any extra queued
        // bytes remain.
        ftdi.write(CMD_READ_DATA_BITS_LOWBYTE);
        long time = System.currentTimeMillis();
        while (ftdi.getQueueStatus() == 0) {
            if (System.currentTimeMillis() - time > timeout) {
                throw new TimeoutException();
            }
        }

        return ftdi.read();
    }

    // Read Data bits HighByte
    public int readDataBitsHighByte() throws IOException, TimeoutException {
        ftdi.write(CMD_READ_DATA_BITS_HIGHBYTE);
        long time = System.currentTimeMillis();
        while (ftdi.getQueueStatus() == 0) {
            if (System.currentTimeMillis() - time > timeout) {
                throw new TimeoutException();
            }
        }
        return ftdi.read();
    }

    // Delay: ms
    public void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // NOP
        }
    }

}

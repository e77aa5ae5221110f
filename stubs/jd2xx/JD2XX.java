/*
 * STAND-IN, not the real library: the JD2XX wrapper of the FTDI D2XX driver, together with the
 * FTDI adapter and the sensor chip behind it, which this machine does not have. It lists one
 * device, DEVICE, and answers the MPSSE bytes that the programmers write from a word memory of
 * MEMORY_SIZE words that lasts for the run and is shared by every instance. Words never written
 * read as erased EEPROM cells do, all ones.
 *
 * A command byte is taken apart the way the shipped res/conf.xml lays it out: the address in the
 * top five bits, the operation in the low three: 100 READ, 010 WRITE, 110 ERASE (the word becomes
 * all ones), 001 EEPROM_TO_REG (nothing to copy here). Other bytes, such as the OWI start command
 * 0xF8, change nothing.
 *
 * What it follows: pin updates 80/82 val dir; the one-byte clock settings; 86 lo hi.
 * OWI, through the bridge, 10 LL LL payload: 8F reset, 82 cmd hi lo (a command with its word),
 * 83 cmd (a read); then 34 01 00 84 00 answers the status (bit 0 done, bit 7 error, the error
 * when the last command was no READ) and 34 02 00 80 00 00 answers the word read, high byte first.
 * SPI: frames 11 LL LL cmd 00; a READ is answered by the next 24 01 00 with the word, high byte
 * first; any other command takes the next frame as its word. SSI: 24 10 00 clocks out 17 bytes
 * whose bits 1..16 are the word at SSI_ADDRESS, where conf.xml puts ANGLE_OUT.
 */
package jd2xx;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class JD2XX {

    public static final String DEVICE = "JD2XX stand-in A";
    public static final int MEMORY_SIZE = 32;
    public static final int SSI_ADDRESS = 19;

    private static final int[] memory = new int[MEMORY_SIZE];

    static {
        Arrays.fill(memory, 0xFFFF);
    }

    private boolean open;
    private byte[] pending = new byte[0];
    private final Deque<Integer> replies = new ArrayDeque<>();
    private int lowPins;
    private int highPins;
    /** OWI bridge: the word of the last read and whether that command was a READ */
    private int bridgeWord;
    private boolean bridgeError;
    /** SPI: the command whose word comes in the next frame, or the READ waiting for its reply */
    private Integer spiCommand;

    public Object[] listDevicesByDescription() throws IOException {
        return new String[]{DEVICE};
    }

    public synchronized void openByDescription(String description) throws IOException {
        if (!DEVICE.equals(description)) throw new IOException("Device not found: " + description);
        open = true;
    }

    public synchronized void close() throws IOException {
        open = false;
    }

    public synchronized void resetDevice() throws IOException {
        checkOpen();
        pending = new byte[0];
        replies.clear();
        spiCommand = null;
    }

    public synchronized int getQueueStatus() throws IOException {
        checkOpen();
        return replies.size();
    }

    public synchronized byte[] read(int count) throws IOException {
        checkOpen();
        byte[] in = new byte[Math.min(count, replies.size())];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) (int) replies.poll();
        }
        return in;
    }

    public synchronized int read() throws IOException {
        checkOpen();
        Integer b = replies.poll();
        return b == null ? -1 : b;
    }

    public synchronized int write(int b) throws IOException {
        return write(new byte[]{(byte) b});
    }

    public synchronized int write(byte[] bytes) throws IOException {
        checkOpen();
        byte[] all = Arrays.copyOf(pending, pending.length + bytes.length);
        System.arraycopy(bytes, 0, all, pending.length, bytes.length);
        int done = 0;
        int used;
        while (done < all.length && (used = execute(all, done)) > 0) {
            done += used;
        }
        pending = Arrays.copyOfRange(all, done, all.length);
        return bytes.length;
    }

    public void setUSBParameters(int inSize, int outSize) throws IOException {
        checkOpen();
    }

    public void setChars(int eventChar, boolean eventEnable, int errorChar, boolean errorEnable)
            throws IOException {
        checkOpen();
    }

    public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
        checkOpen();
    }

    public void setLatencyTimer(int ms) throws IOException {
        checkOpen();
    }

    public void setFlowControl(int flowControl, int xon, int xoff) throws IOException {
        checkOpen();
    }

    public void setBitMode(int mask, int mode) throws IOException {
        checkOpen();
    }

    private void checkOpen() throws IOException {
        if (!open) throw new IOException("Device is not opened");
    }

    /**
     * Runs the MPSSE command at start and returns the bytes it took, 0 when it is not complete.
     */
    private int execute(byte[] in, int start) {
        int left = in.length - start;
        int op = in[start] & 0xFF;
        int length = left >= 3 ? (in[start + 1] & 0xFF) + ((in[start + 2] & 0xFF) << 8) + 1 : -1;
        switch (op) {
            case 0x80:
            case 0x82:
                if (left < 3) return 0;
                if (op == 0x80) lowPins = in[start + 1] & 0xFF;
                else highPins = in[start + 1] & 0xFF;
                return 3;
            case 0x81:
                replies.add(lowPins);
                return 1;
            case 0x83:
                replies.add(highPins);
                return 1;
            case 0x86:
                return left < 3 ? 0 : 3;
            case 0x10:
            case 0x11:
            case 0x34:
                if (length < 0 || left < 3 + length) return 0;
                byte[] data = Arrays.copyOfRange(in, start + 3, start + 3 + length);
                if (op == 0x10) bridge(data);
                else if (op == 0x11) spiFrame(data);
                else bridgeAnswer(data);
                return 3 + length;
            case 0x24:
                if (length < 0) return 0;
                clockIn(length);
                return 3;
            default:
                return 1;
        }
    }

    /** OWI bridge command: 8F, 82 cmd [hi lo] or 83 cmd */
    private void bridge(byte[] data) {
        if (data.length < 2) return;
        int cmd = data[1] & 0xFF;
        if ((data[0] & 0xFF) == 0x83) {
            bridgeError = (cmd & 7) != 4;
            bridgeWord = bridgeError ? 0 : memory[cmd >> 3];
        } else if ((data[0] & 0xFF) == 0x82) {
            apply(cmd, data.length >= 4 ? ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : 0);
        }
    }

    /** OWI answers: 84 gives the status, 80 the word; the first byte clocked in is a filler */
    private void bridgeAnswer(byte[] data) {
        replies.add(0);
        if ((data[0] & 0xFF) == 0x84) {
            replies.add(bridgeError ? 0x81 : 0x01);
        } else {
            replies.add((bridgeWord >> 8) & 0xFF);
            replies.add(bridgeWord & 0xFF);
        }
    }

    private void spiFrame(byte[] data) {
        int word = ((data[0] & 0xFF) << 8) | (data.length > 1 ? data[1] & 0xFF : 0);
        if (spiCommand != null && (spiCommand & 7) != 4) {
            apply(spiCommand, word);
            spiCommand = null;
        } else {
            spiCommand = data[0] & 0xFF;
        }
    }

    /** 24: an SPI reply to a READ, else the SSI frame */
    private void clockIn(int count) {
        int[] out = new int[count];
        if (spiCommand != null && (spiCommand & 7) == 4) {
            int word = memory[spiCommand >> 3];
            out[0] = (word >> 8) & 0xFF;
            if (count > 1) out[1] = word & 0xFF;
            spiCommand = null;
        } else if (count >= 3) {
            int word = memory[SSI_ADDRESS];
            out[0] = (word >> 9) & 0x7F;
            out[1] = (word >> 1) & 0xFF;
            out[2] = (word & 1) << 7;
        }
        for (int b : out) {
            replies.add(b);
        }
    }

    private static void apply(int cmd, int word) {
        int address = cmd >> 3;
        switch (cmd & 7) {
            case 2:
                memory[address] = word & 0xFFFF;
                break;
            case 6:
                memory[address] = 0xFFFF;
                break;
            default:
                break;
        }
    }
}

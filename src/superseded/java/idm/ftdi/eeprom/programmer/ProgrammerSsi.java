/*
 * Reads a 16-bit value over SSI by clocking 17 bytes in, turning them into a bit string and
 * parsing the 16 bits after the first. `start` opens the port, initialises the FTDI and sets the
 * pins. `readWord` ignores its command and lowers ERR and PRG around `ssiRead`, raising ERR on
 * failure. `writeWord` and `erase` do nothing.
 */
package idm.ftdi.eeprom.programmer;

import arto.guiutilities.log.ExtLevel;

import idm.byteswork.BytesConverter;
import idm.ftdi.eeprom.model.HardwareInterface;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ProgrammerSsi extends Programmer{

    public ProgrammerSsi(){
        super(HardwareInterface.SSI);
    }

    @Override
    public void start() throws IOException {
        log.log(ExtLevel.DEBUG, "Start SSI Programmer...");
        tryOpenPort();
        super.initFtdi(clockDivisor);
        configureFtdiPins();
        log.log(ExtLevel.DEBUG, "SSI Programmer started");
    }

    @Override
    public void stop() throws IOException {

        // Unlike `start`, this does not call `tryOpenPort`, so the port must already be open.
        ftdiPins.setBitValue(3);
        ftdiPins.clearBitValue(8);
        ftdiPins.clearBitValue(9);
        setDataBitsLowByte();
        setDataBitsHighByte();
        log.log(ExtLevel.DEBUG, "SSI Programmer stopped");
    }

    @Override
    protected void configureFtdiPins() throws IOException {
        // all used pins are outputs except pin 2 (data in)
        ftdiPins.setBitDirection(0);
        ftdiPins.setBitDirection(1);
        ftdiPins.clearBitDirection(2);
        ftdiPins.setBitDirection(3);
        ftdiPins.setBitDirection(8);
        ftdiPins.setBitDirection(9);
        ftdiPins.setBitDirection(10);
        ftdiPins.setBitDirection(11);
        ftdiPins.setBitDirection(12);
        ftdiPins.setBitDirection(13);
        ftdiPins.setBitValue(0);
        ftdiPins.clearBitValue(1);
        ftdiPins.clearBitValue(2);
        ftdiPins.clearBitValue(3);
        ftdiPins.setBitValue(8);
        ftdiPins.clearBitValue(9);
        ftdiPins.setBitValue(10);
        ftdiPins.clearBitValue(11);
        ftdiPins.setBitValue(12);
        this.setDataBitsLowByte();
        this.setDataBitsHighByte();
    }

    @Override
    public Integer readWord(int command) throws IOException, TimeoutException {
        try{
            tryOpenPort();
            errDown();
            prgDown();
            // The `command` argument is never used, so every call performs the same read.
            log.log(ExtLevel.DEBUG, "read ANGLE_OUT");
            int result = ssiRead();
            log.log(ExtLevel.DEBUG, "received: 0x" + Integer.toHexString(result & 0xFFFF));
            return new Integer(result);
        } catch(IOException | TimeoutException e){
            errUp();
            throw e;
        } finally{
            prgUp();
        }
    }

    @Override
    public void writeWord(int command, int word) {
        // not used for SSI
    }

    @Override
    public void erase(int command, Integer word) {
        // not used for SSI
    }

    private int ssiRead() throws IOException, TimeoutException{
        final int offset = 1;
        // Requests 17 bytes (136 bits). The opcode's length field carries 16, that is, length
        // minus one.
        final byte length = 16+offset;
        int read = 0;
        byte[] out = new byte[3];
        out[0] = (byte)0x24; // clock bytes in, MSB first, -ve edge
        out[1] = (byte)(length - 1); // number of bytes minus one
        out[2] = (byte)0x00;
        ftdi.write(out);

        long time = System.currentTimeMillis();
        do{
            // Waits until all 17 bytes are queued, then reads everything queued.
            if ((read = ftdi.getQueueStatus()) >= length){
                byte[] in = ftdi.read(read);
                StringBuilder builder = new StringBuilder();
                for (byte b:in)
                    builder.append(BytesConverter.printBinaryByte(b));
                String bits = builder.toString();
                // skip the leading bit, take the next 16
                int res = Integer.parseInt(bits.substring(offset, 16+offset), 2);
                return res;
            }
        }
        while (System.currentTimeMillis() - time <= timeout);
        // On timeout no value is returned; `readWord`'s catch raises ERR before rethrowing.
        throw new TimeoutException("SSI Read: Timeout");
    }
}

package idm.ftdi.eeprom.programmer;

import arto.guiutilities.log.ExtLevel;

import idm.byteswork.BytesConverter;
import idm.byteswork.BytesworkException;
import idm.ftdi.eeprom.model.HardwareInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * SPI programmer driven through the FTDI serial engine.
 */
public class ProgrammerSpi extends Programmer{
    
    public ProgrammerSpi(){
        super(HardwareInterface.SPI);
    }

    @Override
    public void start() throws IOException {
        log.log(ExtLevel.DEBUG, "Start SPI Programmer...");
        tryOpenPort();
        super.initFtdi(clockDivisor);
        configureFtdiPins();
        log.log(ExtLevel.DEBUG, "SPI Programmer started");
    }

    @Override
    public void stop() throws IOException {
        tryOpenPort();
        // Pin 3 is left high, the same level configureFtdiPins gives it, while pins 8 and 9 go
        // low.
        ftdiPins.setBitValue(3);
        ftdiPins.clearBitValue(8);
        ftdiPins.clearBitValue(9);
        setDataBitsLowByte();
        setDataBitsHighByte();
        log.log(ExtLevel.DEBUG, "SPI Programmer stopped");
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
        ftdiPins.clearBitValue(0);
        ftdiPins.clearBitValue(1);
        ftdiPins.setBitValue(3);
        ftdiPins.setBitValue(8);
        ftdiPins.clearBitValue(9);
        ftdiPins.clearBitValue(10);
        ftdiPins.clearBitValue(11);
        ftdiPins.setBitValue(12);
        setDataBitsLowByte();
        setDataBitsHighByte();
    }

    /**
     * - CSN PIN pulled low
     * - Command transmit
     * - Data read
     * - CSN pulled up
     * @param command command to send
     * @return the received word
     * @throws IOException
     * @throws TimeoutException 
     */
    @Override
    public Integer readWord(int command) throws IOException, TimeoutException {
        // The command and the read happen in separate CSN frames: spiWrite raises CSN before
        // spiRead lowers it again.
        try{
            tryOpenPort();
            errDown();
            prgDown();
            log.log(ExtLevel.DEBUG, "read word: command 0x" + 
                    Integer.toHexString(command & 0xFF));
            // Only the low 8 bits of command are sent. The 0x00 pads the frame to 16 bits.
            byte[] out = new byte[2];
            out[0] = (byte) command; // command
            out[1] = (byte) 0x00;
            spiWrite(out);
            int result = spiRead();
            log.log(ExtLevel.DEBUG, "received word: 0x" + 
                            Integer.toHexString(result & 0xFFFF));
            return new Integer(result);
        } catch(IOException | TimeoutException e){
            errUp();
            throw e;
        } finally{
            prgUp();
        }
    }

    @Override
    public void writeWord(int command, int word) throws IOException {
        try{
            tryOpenPort();
            errDown();
            prgDown();
            log.log(ExtLevel.DEBUG, "write word: command 0x" + 
                    Integer.toHexString(command & 0xFF) + 
                    ", word: 0x" + Integer.toHexString(word & 0xFFFF));
            // The command and the word are sent as two separate CSN frames of two bytes each, not
            // as one four-byte frame.
            byte[] cmd = new byte[2];
            cmd[0] = (byte) command; // command
            cmd[1] = (byte) 0x00;
            spiWrite(cmd);

            byte[] data = new byte[2];
            // For example, word 0xA49B goes out as 0xA4 then 0x9B.
            data[0] = (byte) (word>>8); // high byte
            data[1] = (byte) word; // low byte
            spiWrite(data);
        }
        catch(IOException e){
            errUp();
            throw e;
        }
        finally{
            prgUp();
        }
    }

    @Override
    public void erase(int command, Integer eraseCmd) throws IOException {
        if (eraseCmd != null){
            log.log(ExtLevel.DEBUG, "erase: command 0x" + 
                Integer.toHexString(command & 0xFF) + 
                ", erase command: 0x" + Integer.toHexString(eraseCmd & 0xFFFF));
        } else{
            log.log(ExtLevel.DEBUG, "erase: command 0x" + 
                Integer.toHexString(command & 0xFF) + 
                ", erase command: null");
        }
        try{
            tryOpenPort();
            errDown();
            prgDown();
            // With an erase word this takes two frames through writeWord, whose own prgDown and
            // prgUp nest inside this call. Without one, it sends a single frame of the command
            // plus 0x00.
            if (eraseCmd != null) writeWord(command, eraseCmd);
            else {
                byte[] out = new byte[2];
                out[0] = (byte) command;
                out[1] = (byte) 0x00;
                spiWrite(out);
            }
        }
        catch(IOException e){
            errUp();
            throw e;
        }
        finally{
            prgUp();
        }
    }
    
    /**
     * - CSN PIN pulled low
     * - data transmit
     * - CSN pulled up
     * @param data bytes to send
     * @throws IOException 
     */
    private void spiWrite(byte[] data) throws IOException{
        csnSpiDown();

        // The count is encoded as length minus one, low byte first, so two data bytes give 0x11,
        // 0x01, 0x00. An empty array would encode as 0xFF, 0xFF.
        byte[] out = new byte[3 + data.length]; // add opcode&size packet
        out[0] = (byte)0x11; // clock bytes out, MSB first, -ve edge
        out[1] = (byte) (data.length - 1);
        out[2] = (byte) ((data.length - 1) >> 8);
        for(int i = 0; i < data.length; i++){
            out[i+3] = data[i];
        }
        ftdi.write(out);

        csnSpiUp();
    }
    
    /**
     * Reads two bytes with CSN held low.
     * @return the received word
     * @throws IOException
     * @throws TimeoutException 
     */
    private int spiRead() throws IOException, TimeoutException{
        // Collect response
        csnSpiDown();
        byte[] out = new byte[3];
        out[0] = (byte)0x24; // clock bytes in, MSB first, -ve edge
        out[1] = (byte)0x01; // two bytes
        out[2] = (byte)0x00;
        ftdi.write(out);
        // CSN is raised only after at least two bytes are queued. The loop polls without sleeping
        // until timeout milliseconds have passed.
        long time = System.currentTimeMillis();
        int numBytesToRead;
        byte[] in;
        do{
            if ((numBytesToRead = ftdi.getQueueStatus()) >= 2){
                in = ftdi.read(numBytesToRead);
                csnSpiUp();
                try {
                    // All queued bytes are read, and the last two are the reply; any before them
                    // are left over from an earlier read.
                    return BytesConverter.bytes2Int(Arrays.copyOfRange(in, in.length - 2, in.length));
                } catch (BytesworkException e) {
                    throw new IOException("SPI read: " + e.getMessage());
                }
            }
        } while (System.currentTimeMillis() - time <= timeout);
        csnSpiUp();
        throw new TimeoutException("SPI Read: Timeout");
    }
    
}

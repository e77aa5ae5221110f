/*
 * Drives a target's one-wire interface through the bridge by wrapping each bridge command in a
 * clock-out packet written to `ftdi`. `start` must run first: it opens the port, initialises the
 * FTDI, sets the pins in two phases, resets the bridge and sends the start command. `readWord`,
 * `writeWord` and `erase` each reopen the port if needed, lower ERR and PRG around the transfer,
 * and raise ERR on failure. `readWord` is the only operation that waits for the bridge: it polls
 * `readStatus` until the done flag is set, then fetches the reply with `readReceivedWord`. All of
 * them share the inherited `ftdi`, `ftdiPins`, `timeout` and `log`.
 */
package idm.ftdi.eeprom.programmer;

import arto.guiutilities.log.ExtLevel;

import idm.byteswork.BytesConverter;
import idm.byteswork.BytesworkException;
import idm.ftdi.eeprom.model.HardwareInterface;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * One-wire interface (OWI) programmer. Commands are passed over the FTDI
 * serial engine to an AVR bridge, which forwards them to the target.
 */
public class ProgrammerOwi extends Programmer{
    
    private static final int cmdStartOwi        =   0xF8 ;  // command to start programming access
    private static final int cmdStartOwiData    =   0xA49B ;   // data word sent with the start command
	
    // OWI commands
    public static final int AVR_CMD_GIVE_RECEIVED_WORD = 0x80 ;
    /**
     * Each bridge command is the first data byte of a `spiWrite` packet. 0x81 is followed by one
     * target command byte, 0x82 by a command byte plus two data bytes, and 0x83 by a command byte,
     * with the reply fetched later through 0x80.
     */
    public static final int AVR_CMD_TRANSMIT_COMMAND = 0x81 ;
    public static final int AVR_CMD_TRANSMIT_COMMAND_AND_WORD = 0x82 ;
    public static final int AVR_CMD_TRANSMIT_COMMAND_AND_READ_WORD = 0x83 ;
    public static final int AVR_CMD_GIVE_STATUS = 0x84 ;
    public static final int AVR_CMD_RESET_SPI = 0x8F ;
    
    // OWI statuses
    public static final int ERR_MASK = 0x80; // error flag
    /**
     * Both masks are tested against the second byte of the status reply. A flag counts as set only
     * when every bit of its mask is set.
     */
    public static final int DONE_MASK = 0x01 ; // processing done flag
    
    public ProgrammerOwi(){
        super(HardwareInterface.OWI);
    }

    @Override
    public void start() throws IOException {
        log.log(ExtLevel.DEBUG, "Start OWI Programmer...");
        // The port must be open before `initFtdi`, and the pins must be configured before the
        // first bridge command is clocked out.
        tryOpenPort();
        super.initFtdi(clockDivisor);
        configureFtdiPins();

        // OWI command: reset SPI
        spiWrite(new byte[]{(byte) AVR_CMD_RESET_SPI});
        delay(10); // give the bridge time to settle after the reset

        // OWI command: enter programming mode
        writeWord(cmdStartOwi, cmdStartOwiData);
        log.log(ExtLevel.DEBUG, "OWI Programmer started");
    }

    @Override
    protected void configureFtdiPins() throws IOException {
        log.log(ExtLevel.DEBUG, "Configure FTDI pins...");
        
        log.log(ExtLevel.DEBUG, "Reset power...");
        // Phase one drives EN_OWI and EN_TWI high and EN_SSI, PRG and ERR low. Both data bytes are
        // then written and held for 200 ms before phase two.
        ftdiPins.setBitDirection(FtdiPins.EN_OWI);
        ftdiPins.setBitValue(FtdiPins.EN_OWI);
        ftdiPins.setBitDirection(FtdiPins.EN_TWI);
        ftdiPins.setBitValue(FtdiPins.EN_TWI);
        ftdiPins.setBitDirection(FtdiPins.EN_SSI);
        ftdiPins.clearBitValue(FtdiPins.EN_SSI);
        ftdiPins.setBitDirection(FtdiPins.PRG);
        ftdiPins.clearBitValue(FtdiPins.PRG);
        ftdiPins.setBitDirection(FtdiPins.ERR);
        ftdiPins.clearBitValue(FtdiPins.ERR);
        setDataBitsLowByte();
        setDataBitsHighByte();
        delay(200);
        
        // power up again and set up the serial lines
        ftdiPins.setBitDirection(FtdiPins.EN_OWI);
        ftdiPins.setBitValue(FtdiPins.EN_OWI);
        ftdiPins.setBitDirection(FtdiPins.EN_TWI);
        // Phase two differs from phase one by taking EN_TWI low. It also sets up SCK high, CSN_OWI
        // low and MOSI high, and leaves PRG high. NET_X is made an output, but its value is not
        // set here.
        ftdiPins.clearBitValue(FtdiPins.EN_TWI);
        ftdiPins.setBitDirection(FtdiPins.SCK);
        ftdiPins.setBitDirection(FtdiPins.CSN_OWI);
        ftdiPins.setBitDirection(FtdiPins.MOSI);
        ftdiPins.setBitDirection(FtdiPins.NET_X);
        ftdiPins.setBitValue(FtdiPins.SCK);
        ftdiPins.clearBitValue(FtdiPins.CSN_OWI);
        ftdiPins.setBitValue(FtdiPins.MOSI);
        ftdiPins.setBitValue(FtdiPins.PRG);
        setDataBitsLowByte();
        setDataBitsHighByte();
        log.log(ExtLevel.DEBUG, "FTDI pins configured");
    }

    @Override
    public void stop() throws IOException {
        // EN_OWI, PRG and ERR end low and CSN_OWI ends high. Here the high byte is written before
        // the low byte, the reverse of configureFtdiPins.
        tryOpenPort();
        // reset device and leave programming mode
        ftdiPins.setBitDirection(FtdiPins.EN_TWI);
        ftdiPins.setBitDirection(FtdiPins.EN_OWI);
        ftdiPins.setBitValue(FtdiPins.EN_TWI);
        ftdiPins.clearBitValue(FtdiPins.EN_OWI);
        ftdiPins.setBitValue(FtdiPins.CSN_OWI);
        ftdiPins.clearBitValue(FtdiPins.ERR);
        ftdiPins.clearBitValue(FtdiPins.PRG);
        setDataBitsHighByte();
        setDataBitsLowByte();
        log.log(ExtLevel.DEBUG, "OWI Programmer stopped");
    }

    @Override
    public Integer readWord(int command) throws IOException, TimeoutException {
        try{
            log.log(ExtLevel.DEBUG, "read word: command 0x" + 
                Integer.toHexString(command & 0xFF));
            tryOpenPort();
            errDown();
            prgDown();
            byte[] out = new byte[2];
            // Only the low 8 bits of `command` are sent. The reply is not clocked in with this
            // packet; it is fetched by `readReceivedWord` once `readStatus` reports done.
            out[0] = (byte) AVR_CMD_TRANSMIT_COMMAND_AND_READ_WORD; // transmit command and read word
            out[1] = (byte) command; // command
            spiWrite(out);
            // The loop polls with no pause. Each `readStatus` call can itself wait up to
            // `timeout`, so the total wait can be longer than `timeout`.
            long time = System.currentTimeMillis();
            do{
                Status status;
                if ((status  =readStatus()).done){ // polling status
                    // A reply flagged both done and error gives a null result rather than an
                    // exception, so callers must check for null.
                    if(status.error){
                        errUp();
                        log.log(ExtLevel.DEBUG, "Read Error (Status is Error)");
                        return null;
                    }
                    int result = readReceivedWord();
                    log.log(ExtLevel.DEBUG, "received word: 0x" + 
                            Integer.toHexString(result & 0xFFFF));
                    return result;

                }
            }
            while (System.currentTimeMillis() - time <= timeout);
            // The loop ended without the done flag, so the read is reported as a timeout with ERR
            // raised.
            errUp();
            log.log(ExtLevel.DEBUG, "Cannot read word: Read Status Timeout");
            throw new TimeoutException("Read Word command: Read Status Timeout");
        }
        catch(IOException | TimeoutException e){
            errUp();
            throw e;
        }
        finally{
            // PRG is raised on every exit: a value, null or an exception.
            prgUp();
        }
    }
    
    private Status readStatus() throws IOException, TimeoutException{
        // Get status
        byte[] out = new byte[5];
        out[0] = (byte) CMD_CLOCK_DATA_BYTES_IN_AND_OUT_MSB_FIRST_OUT_PLUS_IN_MINUS_VE_EDGE;
        // A length field of 0x0001 means two bytes are clocked, GIVE_STATUS and a 0x00 filler. The
        // status byte arrives while the filler is sent.
        out[1] = (byte)0x01;
        out[2] = (byte)0x00;
        out[3] = (byte)AVR_CMD_GIVE_STATUS; // Transmit "AVR_CMD_GIVE_STATUS" command
        out[4] = (byte)0x00;
        ftdi.write(out);
        long time = System.currentTimeMillis();
        do{
            int readyBytes;
            // Waits for at least 2 queued bytes, then reads everything queued and judges only
            // `received[1]`. For example, 0x81 gives error true and done true, and 0x00 gives
            // neither, so `readWord` polls again.
            if ((readyBytes = ftdi.getQueueStatus()) >= 2){
                byte[] received = ftdi.read(readyBytes);
                Status status = new Status((received[1]&ERR_MASK) == ERR_MASK, 
                                           (received[1]&DONE_MASK) == DONE_MASK);
                if (log.isLoggable(ExtLevel.DEBUG)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Received: ");
                    for (int b:received) {
                        builder.append("0x").append(Integer.toHexString(b & 0xFF)).append(" ");
                    }
                    builder.append("\t").append(status.toString());
                    log.log(ExtLevel.DEBUG, builder.toString());                    
                }
                return status;
            }
        } while (System.currentTimeMillis() - time <= timeout);
        log.log(ExtLevel.DEBUG, "Cannot read status: Timeout");
        throw new TimeoutException("Read Status Timeout");
    }
    
    /**
     * Read response data: GIVE RECEIVED WORD
     * @return the received word
     * @throws IOException
     * @throws TimeoutException 
     */
    private int readReceivedWord() throws IOException, TimeoutException{
        byte[] out = new byte[6];
        out[0] = (byte) CMD_CLOCK_DATA_BYTES_IN_AND_OUT_MSB_FIRST_OUT_PLUS_IN_MINUS_VE_EDGE;
        // A length field of 0x0002 clocks three bytes. The byte returned during the command byte
        // is dropped, and the next two form the word.
        out[1] = (byte)0x02;
        out[2] = (byte)0x00;
        out[3] = (byte)AVR_CMD_GIVE_RECEIVED_WORD;
        out[4] = (byte)0x00;
        out[5] = (byte)0x00;
        ftdi.write(out);

        long time = System.currentTimeMillis();
        do{
            int numBytesToRead;
            if ((numBytesToRead = ftdi.getQueueStatus()) >= 3){
                byte[] received = ftdi.read(numBytesToRead);
                byte[] result = new byte[2];
                result[0] = received[1]; // byte0 - high
                result[1] = received[2]; // byte1 - low
                try {
                    return BytesConverter.bytes2Int(result);
                } catch (BytesworkException e) {
                    // The converter's exception is rewrapped as `IOException`, so `readWord`'s
                    // catch raises ERR for it too.
                    throw new IOException("Read received word: " + e.getMessage());
                }
            }
        } while (System.currentTimeMillis() - time <= timeout);
        log.log(ExtLevel.DEBUG, "Cannot read received word: Timeout");
        throw new TimeoutException("Read Received Word Timeout");
    }
    
    /**
     * Holds the two flags decoded from one status byte. `readWord` stops polling on `done` and
     * only then looks at `error`.
     */
    private static class Status{
        private final boolean error;
        private final boolean done;
        
        public Status(boolean error, boolean done){
            this.error = error;
            this.done = done;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("Status. error: ").append(error)
                    .append("; done: ").append(done).toString();
        }
    }

    /**
     * Sends the command and a 16-bit word in a single packet and does not wait for any status. For
     * example, word 0x1234 goes as 0x12 then 0x34, and bits above 16 are dropped.
     */
    @Override
    public void writeWord(int command, int word) throws IOException {
        try{
            log.log(ExtLevel.DEBUG, "write word: command 0x" + 
                    Integer.toHexString(command & 0xFF) + 
                    ", word: 0x" + Integer.toHexString(word & 0xFFFF));
            tryOpenPort();
            errDown();
            prgDown();
            byte[] out = new byte[4];
            out[0] = (byte) AVR_CMD_TRANSMIT_COMMAND_AND_WORD;  // transmit command and word
            out[1] = (byte) command; // command
            out[2] = (byte) (word>>8); // data high
            out[3] = (byte) word; // data low
            spiWrite(out);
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
            // With an erase word, this delegates to `writeWord`, which lowers and raises ERR and
            // PRG itself. PRG therefore goes high inside `writeWord` before this method's finally
            // raises it again. Without one, only the command byte is sent with TRANSMIT_COMMAND.
            if (eraseCmd != null) writeWord(command, eraseCmd);
            else {
                byte[] out = new byte[2];
                out[0] = (byte) AVR_CMD_TRANSMIT_COMMAND;
                out[1] = (byte) command;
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
     * Clocks the given bytes out to the bridge.
     * @param data bytes to send
     * @throws IOException 
     */
    private void spiWrite(byte[] data) throws IOException{

        byte[] out = new byte[3 + data.length]; // add opcode&size packet
        out[0] = (byte) CMD_CLOCK_DATA_BYTES_OUT_ON_PLUS_VE_EDGE_MSB_FIRST;
        // The length field is the byte count minus one, low byte first. For example, 4 data bytes
        // give a 7-byte packet with 0x03, 0x00.
        out[1] = (byte) (data.length - 1);
        out[2] = (byte) ((data.length - 1) >> 8);
        for(int i = 0; i < data.length; i++){
            out[i+3] = data[i];
        }
        ftdi.write(out);

    }
    
}

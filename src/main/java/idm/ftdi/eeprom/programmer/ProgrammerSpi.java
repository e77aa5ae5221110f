/*
 * Drives an SPI device through FTDI byte commands, as the SPI variant of Programmer. start
 * initializes the chip with the inherited clock divisor and then sets pin directions and levels.
 * readWord, writeWord and erase each frame one transfer the same way: call tryOpenPort, lower err
 * and prg, send bytes through spiWrite, and raise prg again in a finally block. spiRead polls the
 * receive queue until a two-byte reply arrives or the inherited timeout passes.
 */
package idm.ftdi.eeprom.programmer;

import arto.guiutilities.log.ExtLevel;

import idm.byteswork.BytesConverter;
import idm.byteswork.BytesworkException;
import idm.ftdi.eeprom.model.HardwareInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public class ProgrammerSpi extends Programmer {

	public ProgrammerSpi() {
		super(HardwareInterface.SPI);
	}

	@Override
	public void start() throws IOException{
		log.log(ExtLevel.DEBUG, "Start SPI Programmer...");
		tryOpenPort();
		super.initFtdi(clockDivisor);
		configureFtdiPins();
		log.log(ExtLevel.DEBUG, "SPI Programmer started");
		
	}

	@Override
	public void stop() throws IOException {

		tryOpenPort();
		// The bits are changed in ftdiPins first and then sent by the two setDataBits calls that
		// follow.
		ftdiPins.setBitValue(3);
		ftdiPins.clearBitValue(8);
		ftdiPins.clearBitValue(9);
		setDataBitsLowByte();
		setDataBitsHighByte();
		log.log(ExtLevel.DEBUG, "SPI Programmer stopped");
	}

	@Override
	protected void configureFtdiPins() throws IOException {
		ftdiPins.setBitDirection(0);
		ftdiPins.setBitDirection(1);
		// Bit 2 is the only pin here whose direction bit is cleared. Bits 0, 1 and 3 and bits 8 to
		// 13 all have theirs set.
		ftdiPins.clearBitDirection(2);
		ftdiPins.setBitDirection(3);
		
		ftdiPins.setBitDirection(8); //CSN
		ftdiPins.setBitDirection(9); // RE
		ftdiPins.setBitDirection(10); // ERR
		ftdiPins.setBitDirection(11); // Vcc
		ftdiPins.setBitDirection(12); // Vdd
		ftdiPins.setBitDirection(13); // PRG
		
		ftdiPins.clearBitValue(0);
		ftdiPins.clearBitValue(1);
		ftdiPins.setBitValue(3); // CLK = 1 should be

		ftdiPins.setBitValue(8); //CSN
		ftdiPins.clearBitValue(9); // RE
		ftdiPins.clearBitValue(10); // ERR
		ftdiPins.clearBitValue(11); // Vcc
		ftdiPins.setBitValue(12); // Vdd
		
		setDataBitsLowByte();
		setDataBitsHighByte();
		
	}

	@Override
	public Integer readWord(int command) throws IOException, TimeoutException {
		try{
			tryOpenPort();
			errDown();
			prgDown();
			
			log.log(ExtLevel.DEBUG, "read word: command 0x" + Integer.toHexString(command&0xFF));
			
			//two byte: command and a "filler"
			byte [] out = new byte[2];
			out[0] = (byte)command;
			out[1] = 0;
			spiWrite(out);
			// The reply comes from a separate frame after the command frame. Chip select goes up
			// and down between them because spiWrite and spiRead each toggle it.
			int result = spiRead();
			
			log.log(ExtLevel.DEBUG, "received word: 0x" + Integer.toHexString(result & 0xffff));
			return result;
		} catch (IOException | TimeoutException e) {
			// errUp runs only on failure, while prgUp in the finally block runs either way.
			errUp();
			throw e;
		} finally {
			prgUp();
		}
	}

	@Override
	public void writeWord(int command, int word) throws IOException {
		try {
			tryOpenPort();
			errDown();
			prgDown();
			
			log.log(ExtLevel.DEBUG, "write word: command 0x" + Integer.toHexString(command&0xFF) + ", word: 0x" + Integer.toHexString(word & 0xffff));
			byte [] cmd = new byte[2];
			cmd[0] = (byte)command;
			cmd[1] = 0; // filler
			spiWrite(cmd);
			
			byte [] data = new byte[2];
			// The high byte goes first: word 0x1234 is sent as 0x12 then 0x34. Bits above 15 are
			// dropped.
			data[0] = (byte)(word>>8);
			data[1] = (byte)(word);
			spiWrite(data);
		} catch (IOException e) {
			errUp();
			throw e;
		}finally {
			prgUp();
		}
	}
	
	/**
	 * Sends all bytes of the data array with chip select held low.
	 * @param data
	 * @throws IOException
	 */
	private void spiWrite(byte [] data) throws IOException {
		csnSpiDown();
		 byte [] out = new byte[3 + data.length];
		 out[0] = (byte) CMD_CLOCK_DATA_BYTES_OUT_ON_MINUS_VE_EDGE_MSB_FIRST;
		 // The length field holds the byte count minus one, low byte first. Two data bytes give
		 // 0x01, 0x00.
		 out[1] = (byte)(data.length-1);
		 out[2] = (byte)((data.length-1)>>8);
		 for(int i = 0; i<data.length;i++){
			 out[i+3] = data[i];
		 }
		 this.ftdi.write(out);
		 csnSpiUp();
	}
	

	/**
	 * 
	 * @return received word
	 * @throws IOException
	 */
	private int spiRead() throws IOException, TimeoutException {
		csnSpiDown();
		int numBytesToRead = 0;
		byte [] out = new byte[3];
		out[0] = (byte) CMD_CLOCK_DATA_BYTES_IN_ON_MINUS_VE_EDGE_MSB_FIRST;
		// Length field 1 asks for two bytes, matching the two-byte word decoded below.
		out[1] = (byte) (1); // LSB
		out[2] = (byte) 0x00; // Filler
		this.ftdi.write(out);
		
		long time = System.currentTimeMillis();
		
		do {
			// Any queue count of two or more ends the wait, and all queued bytes are read at once.
			if((numBytesToRead =this.ftdi.getQueueStatus()) >= 2) { 
				byte [] in = this.ftdi.read(numBytesToRead);
				csnSpiUp();
				try {
					// the last two bytes are the reply; any before them are left from an earlier read
					return BytesConverter.bytes2Int(Arrays.copyOfRange(in, in.length - 2, in.length));
				} catch (BytesworkException e) {
					throw new IOException("SPI read: " + e.getMessage());
				}
		
			}
		}  while (System.currentTimeMillis() - time <= timeout) ;
		
		// Chip select is raised on timeout too, so a failed read does not leave it low.
		csnSpiUp();
		throw new  TimeoutException("SPI Read: Timeout");
	}

	@Override
	public void erase(int command, Integer eraseCmd) throws IOException {
		if(eraseCmd != null)
			log.log(ExtLevel.DEBUG, "erase: command 0x" + Integer.toHexString(command&0xFF) + ", erase command: 0x" + Integer.toHexString(eraseCmd & 0xffff));
		else
			log.log(ExtLevel.DEBUG, "erase: command 0x" + Integer.toHexString(command&0xFF) + ", erase command: null");
		try{
			tryOpenPort();
			errDown();
			prgDown();
			
			if(eraseCmd != null) {
				// With an erase word, the transfer goes through writeWord, whose own finally
				// raises prg before this method's finally raises it again. Without one, only the
				// command and a filler byte are sent.
				writeWord(command, eraseCmd);
			} else {
				byte [] out = new byte[2];
				out[0] = (byte)command;
				out[1] = 0;
				spiWrite(out);
			}
		} catch (IOException e) {
			errUp();
			throw e;
		}finally {
			prgUp();
		}
	}

}

/*
 * Drives an FTDI chip to read a 16-bit word from a device over SSI; writing and erasing do nothing
 * here. start() opens the port, initialises the FTDI with the inherited clock divisor and then
 * sets pin directions and levels, so it must run before any read. Pin states are kept in the
 * inherited ftdiPins and only reach the chip when the low and high data bytes are written.
 * readWord() drives the ERR and PRG lines around ssiRead(), which asks the chip to clock bytes in
 * and then polls its queue until the data arrives or the timeout passes.
 */
package idm.ftdi.eeprom.programmer;

import arto.guiutilities.log.ExtLevel;

import idm.byteswork.BytesConverter;
import idm.ftdi.eeprom.model.HardwareInterface;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ProgrammerSsi extends Programmer{

	public ProgrammerSsi() {
		super(HardwareInterface.SSI);
	}

	@Override
	public void start() throws IOException{
		log.log(ExtLevel.DEBUG, "Start SSI Programmer...");
		tryOpenPort();
		super.initFtdi(clockDivisor);
		configureFtdiPins();
		log.log(ExtLevel.DEBUG, "SSI Programmer started");
	}

	@Override
	public void stop() throws IOException {
		// Only pin values change here; directions stay as configureFtdiPins() set them. The staged
		// values take effect through the two byte writes that follow.
		ftdiPins.setBitValue(3);
		ftdiPins.clearBitValue(8);
		ftdiPins.clearBitValue(9);
		setDataBitsLowByte();
		setDataBitsHighByte();
		log.log(ExtLevel.DEBUG, "SSI Programmer stopped");
	}

	@Override
	protected void configureFtdiPins() throws IOException {
		// Bit 2 is the only pin set up as an input; bits 0, 1 and 3 are outputs.
		ftdiPins.setBitDirection(0);
		ftdiPins.setBitDirection(1);
		ftdiPins.clearBitDirection(2);
		ftdiPins.setBitDirection(3);
		
		ftdiPins.setBitDirection(8); //CSN
		ftdiPins.setBitDirection(9); // RE
		ftdiPins.setBitDirection(10); // ERR
		ftdiPins.setBitDirection(11); // Vcc
		ftdiPins.setBitDirection(12); // Vdd
		ftdiPins.setBitDirection(13); // PRG
		
		ftdiPins.setBitValue(0);
		ftdiPins.clearBitValue(1);
		ftdiPins.clearBitValue(2);
		ftdiPins.clearBitValue(3); // CLK = 0 should be in SSI 

		ftdiPins.setBitValue(8); //CSN
		ftdiPins.clearBitValue(9); // RE
		ftdiPins.setBitValue(10); // ERR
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
			
			log.log(ExtLevel.DEBUG, "read ANGLE_OUT");
			int result = ssiRead();
			log.log(ExtLevel.DEBUG,"received: 0x" + Integer.toHexString(result&0xffff));
			return result;
		} catch (IOException | TimeoutException e) {
			errUp();
			throw e;
		} finally {
			prgUp();
		}
	}

	@Override
	public void writeWord(int command, int word) {
		// SSI interface is read-only
		
	}

	@Override
	public void erase(int command, Integer word) {
		// SSI interface is read-only
	}
	
	private int ssiRead() throws IOException, TimeoutException{
		// The same 17 serves as the byte count sent to the chip and as the end index of the bit
		// string, so the result is the 16 bits after the first one.
		byte length = 17;
		int read = 0;
		byte [] out = new byte[3];
		out[0] = (byte) CMD_CLOCK_DATA_BYTES_IN_ON_MINUS_VE_EDGE_MSB_FIRST;
		// The length field holds the count minus one, with the low byte first and a zero high
		// byte.
		out[1] = (byte) (length-1); // LSB
		out[2] = (byte) 0x00; // Filler
		this.ftdi.write(out);
		
		long time = System.currentTimeMillis();
		
		do {
			// The loop busy-polls without sleeping. Once at least 17 bytes are queued, all queued
			// bytes are read, although only the leading bits are used.
			if((read =this.ftdi.getQueueStatus()) >= length) { 
				byte [] in = this.ftdi.read(read);
				StringBuilder builder = new StringBuilder();
				for(byte b : in) {
					builder.append(BytesConverter.printBinaryByte(b));
				}
				String bits = builder.toString();
				// cut the first bit
				return Integer.parseInt(bits.substring(1, length), 2);
			}
		}  while (System.currentTimeMillis() - time <= timeout) ;
		
		throw new  TimeoutException("SSI Read: Timeout");
		
	}

}

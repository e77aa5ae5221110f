package idm.ftdi.eeprom.programmer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import idm.ftdi.eeprom.controller.ConfXmlParser;
import idm.ftdi.eeprom.model.Commands;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;

import jd2xx.JD2XX;

import org.junit.jupiter.api.Test;

/**
 * The programmers against the jd2xx stand-in, with the commands that conf.xml gives.
 */
class ProgrammerStandInTest {

	private final EepromModel model = new ConfXmlParser("conf.xml").getEepromModel();

	private Programmer started(HardwareInterface hardware) throws Exception {
		Programmer programmer = ProgrammerFactory.newProgrammer(hardware);
		programmer.setDeviceName(new JD2XX().listDevicesByDescription()[0].toString());
		programmer.start();
		return programmer;
	}

	private void writeAndReadBack(HardwareInterface hardware, int address, int word) throws Exception {
		Programmer programmer = started(hardware);
		Commands commands = model.getCommands(hardware);

		programmer.writeWord(commands.getCommandWrite(address), word);
		assertEquals(word, programmer.readWord(commands.getCommandRead(address)));

		programmer.erase(commands.getCommandErase(address), commands.getCommand("ERASE").getData());
		assertEquals(0xFFFF, programmer.readWord(commands.getCommandRead(address)));
		programmer.closePort();
	}

	@Test
	void owiWriteWordIsReadBack() throws Exception {
		writeAndReadBack(HardwareInterface.OWI, 5, 0x1234);
	}

	@Test
	void spiWriteWordIsReadBack() throws Exception {
		writeAndReadBack(HardwareInterface.SPI, 6, 0xBEEF);
	}

	@Test
	void ssiReadReturnsTheAngleWord() throws Exception {
		int address = model.getReg("ANGLE_OUT").getAddr();
		Programmer spi = started(HardwareInterface.SPI);
		spi.writeWord(model.getCommands(HardwareInterface.SPI).getCommandWrite(address), 0x0ACE);
		spi.closePort();

		Programmer ssi = started(HardwareInterface.SSI);
		assertEquals(0x0ACE, ssi.readWord(model.getCommands(HardwareInterface.SSI).getCommandRead(address)));
		ssi.closePort();
	}
}

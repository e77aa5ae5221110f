/*
 * Exercises the EEPROM model. Commands places a register address into a command's bits and rejects
 * commands that cannot take one. EepromModel packs several register fields into shared 16-bit
 * words and announces a change only for the registers in a word that is pushed. A final check
 * covers BytesFormat lookup by name.
 */
package idm.ftdi.eeprom.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import arto.byteswork.BytesFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EepromModelTest {

	@Test
	void varCommandPlacesTheAddressAndRefusesFixedOrUnknownCommands() throws EepromException {
		// The Command arguments used here are title, command bits, address length, address offset,
		// data word, and two flags. READ puts a 5-bit address at bit 3.
		Commands commands = new Commands(HardwareInterface.SPI);
		commands.addCommand(new Command("READ", 0b100, 5, 3, null, false, true));
		commands.addCommand(new Command("EEPROM_TO_REG", 0b1, 0, -1, 0, false, false));

		// Address 19 is 0b10011. Shifted left by 3 it becomes 0b10011000, and OR'ed with 0b100 the
		// result is 0b10011100.
		assertEquals(0b10011100, commands.getCommandRead(19));
		// Address 35 is 0b100011. Only its low 5 bits, 0b00011, fit the field, so the bit worth 32
		// is lost.
		assertEquals(0b00011100, commands.getCommandRead(32 + 3));
		assertEquals(1, commands.getCmdEeprom2Reg());
		// EEPROM_TO_REG has an address offset of -1, so it cannot take an address. No WRITE
		// command was added, and a new OWI Commands holds no commands at all; each of these cases
		// throws EepromException.
		assertThrows(EepromException.class, () -> commands.getVarCommand("EEPROM_TO_REG", 1));
		assertThrows(EepromException.class, () -> commands.getCommandWrite(1));
		assertThrows(EepromException.class, () -> new Commands(HardwareInterface.OWI).getCmdEeprom2Reg());
	}

	@Test
	void fieldsArePackedIntoSharedWords() {
		EepromModel model = new EepromModel("T");
		// The addReg arguments are title, bit length, word address and bit offset. LOW uses bits
		// 2..4 and HIGH uses bits 8..11 of word 2.
		model.addReg("LOW", 3, 2, 2, false, false);
		model.addReg("HIGH", 4, 2, 8, false, false);

		model.setValueReg("LOW", 5);
		model.setValueReg("HIGH", 0xA);
		// 5 << 2 = 0x14 and 0xA << 8 = 0xA00, so the two fields share word 2 as 0xA14.
		assertEquals(0xA14, model.getEeprom().getValue(2));
		assertEquals(5, model.getValue("LOW"));
		// An unknown title gives -1. In the getWord check that follows, the input is 0xFFFF with
		// LOW's bits (mask 0x1C) cleared and 0x08 set. getWord puts back LOW's 5 << 2 = 0x14, so
		// the result is 0xFFE3 | 0x14 = 0xFFF7.
		assertEquals(-1, model.getValue("NONE"));
		// the stored field replaces its bits in a word read from the device
		assertEquals(0xFFF7, model.getWord(0xFFFF & ~0x1C | 0x08, "LOW"));

		// The value 0x1F has five set bits, but only three fit the field, so LOW reads back as 7.
		model.setValueRegDisplaced("LOW", 0x1F);
		assertEquals(7, model.getValue("LOW"));
	}

	@Test
	void pushWordAnnouncesTheRegistersAtThatAddress() {
		EepromModel model = new EepromModel("T");
		model.addReg("A", 16, 0, 0, false, false);
		// B and C share word 5, B in bits 0..3 and C in bits 4..7. A and D lie in other words.
		model.addReg("B", 4, 5, 0, false, false);
		model.addReg("C", 4, 5, 4, false, false);
		model.addReg("D", 16, 9, 0, false, false);
		List<Object> announced = new ArrayList<>();
		// Each event's source is recorded; here the source is the register title.
		model.addChangeListener(e -> announced.add(e.getSource()));

		// 0x21 sets B to 1 and C to 2, so only B and C are announced. Word 7 holds no register, so
		// it announces nothing, yet its value is still stored.
		model.pushWord(5, 0x21);
		model.pushWord(7, 0xFFFF);

		assertEquals(List.of("B", "C"), announced);
		assertEquals(1, model.getValue("B"));
		assertEquals(2, model.getValue("C"));
		assertEquals(0xFFFF, model.getEeprom().getValue(7));
	}

	@Test
	void bytesFormatIsFoundByStoredName() {
		// Formats are found by their enum name. An empty name or an unknown name gives null.
		assertEquals(BytesFormat.DEC16_SIGN, BytesFormat.get(BytesFormat.DEC16_SIGN.name()));
		assertNull(BytesFormat.get(""));
		assertNull(BytesFormat.get("NOPE"));
	}
}

/*
 * Builds a ConfXmlParser on the conf.xml resource and checks the EepromModel and RegViews it
 * produces. The checks cover register geometry and flags, commands looked up per hardware
 * interface, page ids, register order, number formats and the Swing component chosen for each
 * register view. Model and views come from the same parser, so the test also checks that the two
 * agree on register titles.
 */
package idm.ftdi.eeprom.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import idm.ftdi.eeprom.model.Command;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;
import idm.ftdi.eeprom.model.Reg;
import idm.ftdi.programmator.view.regrepresentation.NumFormatEnum;
import idm.ftdi.programmator.view.regrepresentation.RegViews;

import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ConfXmlParserTest {

	/**
	 * JUnit creates a new test instance for each test method by default, so every test gets a
	 * freshly parsed file.
	 */
	private final ConfXmlParser parser = new ConfXmlParser("conf.xml");

	@Test
	void buildsModelCommandsAndViewsFromShippedConf() {
		EepromModel model = parser.getEepromModel();
		assertEquals("MR_ASIC2", model.getProgrammatorTitle());

		// FILTER is a 2-bit field in word 1 that starts at bit 14, and it is marked for erase.
		Reg filter = model.getReg("FILTER");
		assertEquals(2, filter.getLength());
		assertEquals(1, filter.getAddr());
		assertEquals(14, filter.getOffset());
		assertTrue(filter.isErase());
		assertTrue(model.getReg("CHIP_HARD_ID").isReadonly());

		// The loop checks that READ, ERASE and EEPROM_TO_REG resolve to the same values under
		// every HardwareInterface constant.
		for (HardwareInterface hw : HardwareInterface.values()) {
			Command read = model.getCommand("READ", hw);
			assertEquals(0b100, read.getCmd());
			assertEquals(5, read.getLengthAddr());
			assertEquals(3, read.getOffsetAddr());
			// READ carries no data word, while ERASE carries 0xFFFF.
			assertNull(read.getData());
			assertEquals(0xFFFF, model.getCommand("ERASE", hw).getData());
			// An address offset of -1 marks a command that takes no address.
			assertEquals(-1, model.getCommand("EEPROM_TO_REG", hw).getOffsetAddr());
		}

		RegViews views = parser.getRepresentations();
		assertArrayEquals(new String[] {"PAGE_CONFIG", "PAGE_OUTPUT"}, views.getPageIds());
		assertEquals("ZERO_ANGLE", views.getPage(0).getRegisterTitles()[0]);
		// The views must list registers in the same order as the model, so the two arrays are
		// compared as lists.
		assertEquals(Arrays.asList(model.getRegTitles()), Arrays.asList(views.getAllRegisterTitles()));
		assertEquals(NumFormatEnum.SDEC, views.getView("OFFSET_X").getFormat());
		assertEquals(NumFormatEnum.HEX, views.getView("CHIP_HARD_ID").getFormat());
		assertInstanceOf(JTextField.class, views.getView("ZERO_ANGLE").getComponent());
		assertInstanceOf(JCheckBox.class, views.getView("DIRECTION").getComponent());
		// The 2-bit FILTER field is shown as a combo box with four entries, one for each value the
		// field can hold, and the last entry is HIGH.
		JComboBox<?> combo = (JComboBox<?>) views.getView("FILTER").getComponent();
		assertEquals(4, combo.getItemCount());
		assertEquals("HIGH", combo.getItemAt(3));
		// Read-only status is carried into the view: ANGLE_OUT cannot be edited, while ZERO_ANGLE
		// can.
		assertTrue(views.getView("ANGLE_OUT").isReadonly());
		assertEquals(false, views.getView("ZERO_ANGLE").isReadonly());
	}
}

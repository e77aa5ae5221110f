/*
 * Starts the whole program once, as Main does, and drives its main window through Swing. The
 * frame, page combo, two register tables and the shared EepromModel are kept in static fields. The
 * tests are ordered and share state: values, chosen interface, language and device-side words
 * carry from one test into the next, and @Order(0) runs first. UI actions run through onEdt, modal
 * dialogs are opened with clickLater, and results are awaited through component state or the
 * logged messages.
 */
package idm.start;

import static idm.start.Windows.all;
import static idm.start.Windows.await;
import static idm.start.Windows.awaitLog;
import static idm.start.Windows.button;
import static idm.start.Windows.clickLater;
import static idm.start.Windows.find;
import static idm.start.Windows.inDialog;
import static idm.start.Windows.logged;
import static idm.start.Windows.menuItem;
import static idm.start.Windows.onEdt;
import static idm.start.Windows.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arto.guiutilities.log.LogListViewer;
import arto.guiutilities.log.LogPanel;

import idm.ftdi.eeprom.controller.ConfXmlParser;
import idm.ftdi.eeprom.model.Commands;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;
import idm.ftdi.eeprom.programmer.EepromController;
import idm.ftdi.eeprom.programmer.Programmer;
import idm.ftdi.eeprom.programmer.ProgrammerFactory;
import idm.ftdi.programmator.view.MainFrame;
import idm.ftdi.programmator.view.RegPanel;
import idm.ftdi.programmator.view.RegTable;
import idm.ftdi.programmator.view.RegTableModel;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import jd2xx.JD2XX;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main window's jobs, on the jd2xx stand-in, started as Main starts the program.
 */
@TestMethodOrder(OrderAnnotation.class)
class MainWindowTest {

	private static MainFrame frame;
	private static JComboBox<?> pages;
	private static RegTable config;
	private static RegTable outputs;
	private static EepromModel model;

	@BeforeAll
	static void start() throws Exception {
		Windows.startProgram();
		frame = window(MainFrame.class);
		// The page selector is the combo box with exactly two items.
		pages = find(frame, JComboBox.class, c -> c.getItemCount() == 2);
		// Tables are taken in component order: the first shows the configuration page and the
		// second shows the outputs page.
		List<RegTable> tables = all(frame, RegTable.class, t -> true);
		config = tables.get(0);
		outputs = tables.get(1);
		// The model is taken from the table, so tests change the same EepromModel that the window
		// displays.
		model = ((RegTableModel) config.getModel()).getEepromModel();
	}

	/**
	 * Selects the row, sends a single mouse click, then waits until a showing RegPanel carries the
	 * title from column 0 of that row, and returns that panel.
	 */
	private static RegPanel showRegister(RegTable table, int row) throws Exception {
		onEdt(() -> {
			table.setRowSelectionInterval(row, row);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
		});
		String title = (String) table.getModel().getValueAt(row, 0);
		return await(() -> all(frame, RegPanel.class, p -> p.getTitle().equals(title) && p.isShowing())
				.stream().findFirst().orElse(null));
	}

	/**
	 * Opens the value cell in column 1, types the text, and calls stopCellEditing, which either
	 * commits the entry or refuses it.
	 */
	private static void edit(RegTable table, int row, String text) throws Exception {
		onEdt(() -> {
			table.editCellAt(row, 1);
			((JTextField) table.getEditorComponent()).setText(text);
			table.getCellEditor().stopCellEditing();
		});
	}

	private static void click(String text) throws Exception {
		onEdt(() -> button(frame, text).doClick());
	}

	private static void menu(String text) throws Exception {
		onEdt(() -> menuItem(frame.getJMenuBar(), text).doClick());
	}

	/** Chooses the interface once its button's model is enabled, which doClick needs. */
	private static void choose(String hardware) throws Exception {
		AbstractButton button = button(frame.getJMenuBar(), hardware);
		await(() -> button.getModel().isEnabled());
		onEdt(button::doClick);
	}

	/**
	 * Matches messages by prefix, for log lines that end with a variable value.
	 */
	private static void awaitLogStart(String start) {
		await(() -> logged.stream().anyMatch(m -> m.startsWith(start)));
	}

	@Test
	@Order(1)
	void windowShowsThePagesOfConfAndEachRegisterInItsView() throws Exception {
		assertEquals("Configuration", pages.getItemAt(0));
		assertEquals("Outputs", pages.getItemAt(1));
		assertEquals(6, config.getRowCount());
		assertEquals(7, outputs.getRowCount());
		// Rows 0, 1 and 2 of the configuration page render as a text field, a check box and a
		// combo box.
		assertInstanceOf(JTextField.class, config.prepareRenderer(config.getCellRenderer(0, 1), 0, 1));
		assertInstanceOf(JCheckBox.class, config.prepareRenderer(config.getCellRenderer(1, 1), 1, 1));
		assertInstanceOf(JComboBox.class, config.prepareRenderer(config.getCellRenderer(2, 1), 2, 1));

		// Selecting page 1 swaps which table is showing; page 0 is selected again at the end
		// because later tests use the configuration table.
		onEdt(() -> pages.setSelectedIndex(1));
		assertTrue(outputs.isShowing());
		assertFalse(config.isShowing());
		RegPanel panel = showRegister(outputs, 3);
		assertEquals("Angle output, 0..8191 for a full turn.", find(panel, JTextArea.class, t -> true).getText());
		onEdt(() -> pages.setSelectedIndex(0));
	}

	@Test
	@Order(2)
	void editingInTheTableOrThePanelChangesTheModelAndABadEntryIsRefused() throws Exception {
		// Typing -3 into OFFSET_Y stores its 8-bit pattern, 256 - 3 = 253 = 0xFD.
		edit(config, 0, "1234");
		assertEquals(1234, model.getValue("ZERO_ANGLE"));
		edit(config, 4, "-3");
		assertEquals(0xFD, model.getValue("OFFSET_Y"));
		int offsetX = model.getValue("OFFSET_X");
		// The bad text marks the row as an error and leaves the model value as it was. A valid
		// entry afterwards clears the mark.
		edit(config, 3, "12x");
		edit(config, 3, "12x");
		assertTrue(config.isError(3));
		assertEquals(offsetX, model.getValue("OFFSET_X"));
		edit(config, 3, "7");
		assertFalse(config.isError(3));
		assertEquals(7, model.getValue("OFFSET_X"));

		RegPanel panel = showRegister(config, 0);
		// The first toggle button in the panel flips bit 12: 1234 ^ 4096 = 5330, in both the model
		// and the panel.
		onEdt(() -> find(panel, JToggleButton.class, b -> true).doClick());
		assertEquals(1234 ^ (1 << 12), model.getValue("ZERO_ANGLE"));
		assertEquals(1234 ^ (1 << 12), panel.getValue());
	}

	@Test
	@Order(3)
	void theDeviceListShowsTheStandInAndTheInterfaceButtonsChooseTheInterface() throws Exception {
		// Waits until the device list has selected JD2XX.DEVICE, because the interface buttons act
		// only after that.
		await(() -> all(frame, JComboBox.class, c -> JD2XX.DEVICE.equals(c.getSelectedItem())).size() == 1);
		// With SSI only Read stays enabled, while OWI enables writing again.
		onEdt(() -> button(frame.getJMenuBar(), "SSI").doClick());
		assertFalse(button(frame, "Write").isEnabled());
		assertFalse(button(frame, "Write all").isEnabled());
		assertFalse(button(frame, "Read all").isEnabled());
		assertTrue(button(frame, "Read").isEnabled());
		onEdt(() -> button(frame.getJMenuBar(), "OWI").doClick());
		assertTrue(button(frame, "Write all").isEnabled());
	}

	@Test
	@Order(4)
	void programmerJobsOverOwiAndSpiAndAReadOverSsi() throws Exception {
		// The same write, read, write-all and read-all round trip runs over OWI and then over SPI.
		for (HardwareInterface hardware : new HardwareInterface[] {HardwareInterface.OWI, HardwareInterface.SPI}) {
			choose(hardware.name());
			// The log is cleared before each wait so that an older message cannot satisfy it.
			logged.clear();
			menu("Start");
			awaitLog("The programmer is started");
			// While the programmer runs, switching to SSI is disabled.
			assertFalse(button(frame.getJMenuBar(), "SSI").isEnabled());

			// Each pass writes a different word, so the read cannot pass on the value left by the
			// previous pass.
			int word = hardware == HardwareInterface.OWI ? 321 : 4321;
			model.setValueReg("ZERO_ANGLE", word);
			showRegister(config, 0);
			click("Write");
			awaitLogStart("Written ZERO_ANGLE");
			// The model is changed after the write, so only a read from the device can restore the
			// word.
			model.setValueReg("ZERO_ANGLE", 5);
			click("Read");
			await(() -> model.getValue("ZERO_ANGLE") == word);

			model.setValueReg("OFFSET_X", 7);
			click("Write all");
			awaitLog("All registers written");
			model.setValueReg("OFFSET_X", 99);
			click("Read all");
			awaitLog("All registers read");
			assertEquals(7, model.getValue("OFFSET_X"));

			logged.clear();
			// OWI is stopped with Stop, and SPI with Break connection; each logs its own message.
			menu(hardware == HardwareInterface.OWI ? "Stop" : "Break connection");
			awaitLog(hardware == HardwareInterface.OWI ? "The programmer is stopped" : "The connection is broken");
		}
		// SSI reads CHIP_HARD_ID, which is row 5, and logs the value after the prefix.
		choose("SSI");
		showRegister(config, 5);
		logged.clear();
		click("Read");
		awaitLogStart("Read CHIP_HARD_ID: ");
		logged.clear();
		menu("Stop");
		awaitLog("The programmer is stopped");
	}

	@Test
	@Order(5)
	void startRefusesAChipWhoseIdReadsZero() throws Exception {
		choose("OWI");
		// A separate SPI programmer opens the same device and writes 0 into word 0, so the
		// window's next Start reads a zero chip ID.
		Programmer programmer = ProgrammerFactory.newProgrammer(HardwareInterface.SPI);
		programmer.setDeviceName(JD2XX.DEVICE);
		programmer.start();
		Commands commands = model.getCommands(HardwareInterface.SPI);
		programmer.writeWord(commands.getCommandWrite(0), 0);
		logged.clear();
		menu("Start");
		awaitLog("Wrong chip ID");
		awaitLog("The programmer is not started");
		// A refused start leaves the menu item reading Start.
		assertEquals("Start", menuItem(frame.getJMenuBar(), "Start").getText());
		// Word 0 is erased and the port is closed, so later tests can start the programmer
		// normally.
		programmer.erase(commands.getCommandErase(0), commands.getCommand("ERASE").getData());
		programmer.closePort();
	}

	private static void press(int key, int modifiers) throws Exception {
		onEdt(() -> config.dispatchEvent(new KeyEvent(config, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key,
				KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	@Order(6)
	void theProgrammerMenusShortcutsActWhileTheTableHasTheFocusAndOpenNoEdit() throws Exception {
		choose("OWI");
		showRegister(config, 0);
		// The value cell is selected and the table is focused; the shortcuts act only once the
		// table owns the focus.
		onEdt(() -> {
			config.changeSelection(0, 1, false, false);
			config.requestFocus();
		});
		await(config::isFocusOwner);
		logged.clear();
		press(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
		awaitLogStart("Read ZERO_ANGLE");
		// Ctrl+R reads the register without opening the cell editor.
		assertFalse(config.isEditing());
		press(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
		awaitLog("All registers read");
		logged.clear();
		menu("Stop");
		awaitLog("The programmer is stopped");
	}

	/**
	 * The menu item opens a modal chooser, so it is clicked later rather than through onEdt, which
	 * would block. The chooser is then found in its dialog, given the file and approved.
	 */
	private static void chooseFile(String item, File file) throws Exception {
		clickLater(menuItem(frame.getJMenuBar(), item));
		JFileChooser chooser = inDialog(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	@Test
	@Order(7)
	void saveWritesTheWordsAndOpenReadsThemBack() throws Exception {
		// Saving as target/main-window produces target/main-window.eeprom, so the extension is
		// added.
		File saved = new File("target/main-window.eeprom");
		saved.delete();
		model.setValueReg("ZERO_ANGLE", 2020);
		chooseFile("Save...", new File("target/main-window"));
		awaitLog("EEPROM file saved: " + saved.getAbsolutePath());
		assertTrue(saved.exists());

		model.setValueReg("ZERO_ANGLE", 1);
		// Table events come on the EDT while this thread reads them, hence the concurrent set.
		// Each event adds its first row and its last row capped at 5, the last row index.
		Set<Integer> repainted = ConcurrentHashMap.newKeySet();
		config.getModel().addTableModelListener(e -> repainted.addAll(List.of(e.getFirstRow(), Math.min(e.getLastRow(), 5))));
		chooseFile("Open...", saved);
		awaitLog("EEPROM file opened: " + saved.getAbsolutePath());
		assertEquals(2020, model.getValue("ZERO_ANGLE"));
		// Opening the file must refresh every one of rows 0..5.
		assertTrue(repainted.containsAll(List.of(0, 1, 2, 3, 4, 5)));

		// A missing file is reported in the log instead of being thrown.
		chooseFile("Open...", new File("target/missing.eeprom"));
		awaitLog("Cannot open the EEPROM file");
	}

	@Test
	@Order(8)
	void theLanguageSwitchesBetweenEnglishAndRussian() throws Exception {
		// After switching to Russian, the English menu item is found by its Russian label.
		menu("Russian");
		assertEquals("Файл", frame.getJMenuBar().getMenu(0).getText());
		assertEquals("Прочитать", button(frame, "Прочитать").getText());
		assertEquals("Настройки", pages.getItemAt(0));
		menu("Английский");
		assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
		assertEquals("Configuration", pages.getItemAt(0));
	}

	/**
	 * Log panel buttons are told apart only by their tooltip.
	 */
	private static JButton logButton(LogPanel logPanel, String tooltip) {
		return find(logPanel, JButton.class, b -> tooltip.equals(b.getToolTipText()));
	}

	@Test
	@Order(9)
	void aboutShowsAMessageAndTheLogPanelStepsClearsAndShowsItsHistory() throws Exception {
		// The About box is modal, so it is clicked later and its window disposed once checked.
		clickLater(menuItem(frame.getJMenuBar(), "About"));
		JOptionPane about = inDialog(JOptionPane.class);
		assertTrue(about.getMessage().toString().startsWith("EEPROM programmer"));
		onEdt(() -> SwingUtilities.getWindowAncestor(about).dispose());

		LogPanel logPanel = find(frame, LogPanel.class, p -> true);
		JTextField message = find(logPanel, JTextField.class, t -> true);
		String last = message.getText();
		// Stepping back shows an older message, and stepping forward returns to the latest one.
		onEdt(() -> logButton(logPanel, "Previous record").doClick());
		assertNotEquals(last, message.getText());
		onEdt(() -> logButton(logPanel, "Next record").doClick());
		assertEquals(last, message.getText());
		onEdt(() -> logButton(logPanel, "Show the log history").doClick());
		window(LogListViewer.class);
		onEdt(() -> logButton(logPanel, "Clear the log").doClick());
		assertEquals("", message.getText());
	}

	@Test
	@Order(0)
	void ctrlAltDStartsTheDebugConsoleThatTakesCommandsFromTheConsoleOnAFreshWindow() throws Exception {
		// Runs before every other test, on the window as it was first opened, once the device list
		// is filled.
		await(() -> all(frame, JComboBox.class, c -> JD2XX.DEVICE.equals(c.getSelectedItem())).size() == 1);
		choose("OWI");
		InputStream in = System.in;
		PrintStream out = System.out;
		PipedOutputStream typed = new PipedOutputStream();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Console input comes from a pipe and output goes to a buffer. Both are restored in
		// finally.
		System.setIn(new PipedInputStream(typed));
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			long when = System.currentTimeMillis();
			int modifiers = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
			// The console must report "turned on" before any input is written.
			onEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, when, modifiers, KeyEvent.VK_D, 'd')));
			await(() -> printed.toString(StandardCharsets.UTF_8).contains("Debug Mode turned on"));
			// the keys are let go 200 ms later, which toggles nothing
			onEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, when + 200, modifiers, KeyEvent.VK_D, 'd')));
			// Covers help, the pin list, start, a write, an unknown register, a read, stop and an
			// unknown command.
			typed.write("help\npins\nstart owi\nwrite OFFSET_X 2A\nread NOPE\nread OFFSET_X\nstop\nnonsense\n"
					.getBytes(StandardCharsets.UTF_8));
			// the end of the input turns the console off
			typed.close();
			await(() -> printed.toString(StandardCharsets.UTF_8).contains("Debug Mode turned off"));
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("Debug Mode commands:"));
		assertTrue(text.contains("FTDI Pins:"));
		// After writing 2A to OFFSET_X, the read reports it back as lowercase hex.
		assertTrue(text.contains("readed: 2a"));
		assertTrue(text.contains("command: stop"));
		assertTrue(text.contains("Bad command"));
	}

	@Test
	@Order(11)
	void closingStoresTheSettingsAndTheNextStartRestoresThem() throws Exception {
		// Page 1, the first output register, SPI, Russian and new bounds are chosen before
		// closing, so each one must come back in the next window.
		onEdt(() -> pages.setSelectedIndex(1));
		showRegister(outputs, 0);
		choose("SPI");
		onEdt(() -> {
			menuItem(frame.getJMenuBar(), "Russian").doClick();
			frame.setBounds(10, 20, 900, 500);
			// DISPOSE_ON_CLOSE is set so that the WINDOW_CLOSING event disposes the frame.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		MainPreferences preferences = Main.getPreferences();
		assertEquals(1, preferences.getViewRegPage());
		// OutX is the register shown from row 0 of the outputs page.
		assertEquals("OutX", preferences.getViewReg());
		assertEquals(HardwareInterface.SPI, preferences.getHardwareInterface());
		assertEquals("ru", preferences.getLanguage());

		// Constructing an EepromController opens a new MainFrame, which must restore the bounds,
		// page, register panel, interface and language.
		new EepromController();
		MainFrame next = window(MainFrame.class);
		assertEquals(new Rectangle(10, 20, 900, 500), next.getBounds());
		assertEquals(1, find(next, JComboBox.class, c -> c.getItemCount() == 2).getSelectedIndex());
		assertEquals("OutX", find(next, RegPanel.class, RegPanel::isShowing).getTitle());
		assertTrue(((JToggleButton) button(next.getJMenuBar(), "SPI")).isSelected());
		assertEquals("Файл", next.getJMenuBar().getMenu(0).getText());
	}

	@Test
	@Order(12)
	void aChipWithoutDescriptionsShowsItsPageIdsAndARegisterWithoutAViewStaysInTheModel() throws Exception {
		// In nodesc.xml, register B exists in the model at bit offset 8 but has no view, so only A
		// is listed.
		ConfXmlParser parser = new ConfXmlParser("nodesc.xml");
		assertEquals(8, parser.getEepromModel().getReg("B").getOffset());
		assertEquals(List.of("A"), List.of(parser.getRepresentations().getAllRegisterTitles()));
		// The stored page is reset to 0 because the previous test left page 1, and this
		// configuration has a single page.
		Main.getPreferences().setViewRegPage(0);
		EepromController control = new EepromController();
		MainFrame[] bare = new MainFrame[1];
		onEdt(() -> bare[0] = new MainFrame(parser.getEepromModel(), parser.getRepresentations(), control));
		// The page combo is told apart from the one-item device list by its item, and with no
		// description it shows the page id.
		assertEquals("PAGE_ONE", find(bare[0], JComboBox.class, c -> c.getItemCount() == 1 && !JD2XX.DEVICE.equals(c.getItemAt(0)))
				.getItemAt(0));
	}
}

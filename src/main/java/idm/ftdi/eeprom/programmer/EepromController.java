/*
 * Connects the main window and its plot windows to an EEPROM programmer: it loads the register
 * model from conf.xml, builds the windows, and runs each device operation (start, stop, single and
 * bulk reads and writes, periodic polling) on a thread of its own. Each transfer follows one
 * pattern: get the programmer's port open, send commands built by the model's command set for the
 * programmer's hardware interface, push the words read into the model, and close the port in a
 * finally block. The started flag, the timerRegAddresses list and the port's open state are shared
 * by the device-list timer, the polling timer and the one-off transfers. A failed transfer stops
 * polling and is reported through the localized logger.
 */
package idm.ftdi.eeprom.programmer;

import arto.byteswork.BytesConverter;
import arto.guiutilities.log.ExtLevel;
import arto.guiutilities.log.GeneralLogger;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import idm.ftdi.eeprom.controller.ConfXmlParser;
import idm.ftdi.eeprom.controller.EepromFile;
import idm.ftdi.eeprom.controller.ProgrammerControl;
import idm.ftdi.eeprom.controller.TimerListener;
import idm.ftdi.eeprom.model.EepromException;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;
import idm.ftdi.eeprom.model.Reg;
import idm.ftdi.programmator.view.EepromFileActionListener;
import idm.ftdi.programmator.view.EepromFileEvent;
import idm.ftdi.programmator.view.MainFrame;
import idm.ftdi.programmator.view.plot.AngleFrame;
import idm.ftdi.programmator.view.plot.DialFrame;
import idm.ftdi.programmator.view.plot.ErrorReg;
import idm.ftdi.programmer.plot.RegPlotController;
import idm.start.Main;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Timer;

public class EepromController implements ProgrammerControl
{
	private final static Logger log = GeneralLogger.getLogger();
	private ResBundle localize;

	/**
	 * The parser reads this file and supplies the model and its representations, both of which are
	 * used before any window is built.
	 */
	private final static String CONF_FILE_NAME = "conf.xml";

	// major application windows
	private ConfXmlParser xmlParser;
	private MainFrame mainFrame;
	private DialFrame plotFrame;
	private AngleFrame angleFrame;
	private EepromModel eepromModel;
	private Programmer programmer;
	/**
	 * Each plot window is added once, when it is first created.
	 */
	private ArrayList<ErrorReg> errorRegsViews;

	/**
	 * Stays null until setDevice is called; every device operation checks it first, logs
	 * log_no_device and does nothing more.
	 */
	private String device;
	/**
	 * Can differ from programmer.hardware after setHardware; startProgrammer rebuilds the
	 * programmer when the two differ.
	 */
	private HardwareInterface hardware;

	/**
	 * Addresses read on each polling tick. Null means polling is off: EepromTimerListener.start
	 * sets it and stop clears it.
	 */
	private List<Integer> timerRegAddresses = null;

	private Timer refreshTimer;

	// programmer state
	boolean started = false;

	// private variables
	private DebugConsole debugConsole;

	private EepromTimerListener eepromTimerListener;

	public EepromController() throws UnsatisfiedLinkError
	{
		localize = LocalizedResourceSet.current().newBundle(getClass());

		xmlParser = new ConfXmlParser(CONF_FILE_NAME);
		eepromModel = xmlParser.getEepromModel();

		device = null;
		// Built from the same preference that hardware is read from below, so the two match at
		// first and startProgrammer keeps this programmer until setHardware changes the interface.
		programmer = ProgrammerFactory.newProgrammer(Main.getPreferences().getHardwareInterface());
		programmer.setClockDivisor(256);
		// 200 ms polling period. The timer is only started by the listener's start.
		eepromTimerListener = new EepromTimerListener(new EepromTimer(200));
		errorRegsViews = new ArrayList<>();
		hardware = Main.getPreferences().getHardwareInterface();

		mainFrame = new MainFrame(xmlParser.getEepromModel(), xmlParser.getRepresentations(), this);
		// Remembers the bounds of the plot windows that were opened at least once.
		mainFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if (angleFrame != null)
					Main.getPreferences().setAngleWindowBounds(angleFrame.getBounds());
				if (plotFrame != null)
					Main.getPreferences().setPlotWindowBounds(plotFrame.getBounds());
			}
		});

		/*
		 * Timer to refresh a list of connected devices
		 */
		refreshTimer = new Timer(500, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Refreshing is skipped while a transfer holds the port, so device enumeration
				// never runs during a read or write.
				if (programmer.isOpen()) return;

				try
				{
					// A false result clears started, so the next polling tick stops polling.
					if (!mainFrame.setComboBoxValues(programmer.getListDevices())) {
						started = false;
					}
				}
				catch (IOException e1)
				{
					System.out.println("IOException: " + e1.getMessage());
				}
			}
		});
		refreshTimer.start();

		mainFrame.addEepromFileListener(new EepromFileActionListener()
		{
			@Override
			public void actionPerformed(EepromFileEvent evt)
			{
				// Save writes the model's current words with the given comment. Open reads the
				// file first and replaces the model's words only when that read succeeds.
				if (evt.isSave()) {
					try {
						EepromFile.writeFile(evt.getFile(), evt.getComment(),
								eepromModel.getEeprom().getEeprom());
						log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_eeprom_saved"),
								evt.getFile().getAbsolutePath()));
					} catch (IOException e) {
						log.severe(localize.getRes("log_eeprom_save_err"));
						log.log(ExtLevel.DEBUG, e.getMessage());
					}
				}
				else {
					try {
						ArrayList<Integer> list = EepromFile.readFile(evt.getFile());
						eepromModel.setEeprom(list);
						log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_eeprom_opened"),
								evt.getFile().getAbsolutePath()));
					} catch (IOException e) {
						log.severe(localize.getRes("log_eeprom_open_err"));
						log.log(ExtLevel.DEBUG, e.getMessage());
					}
				}
			}
		});

		/*
		 * ANGLE window listener
		 */
		mainFrame.setMenuAngleListener((l) ->
		{
			// Created once and then reused. Its buttons drive polling through the shared timer
			// listener, and its button is disabled if polling is already running.
			if (angleFrame == null) {
				angleFrame = new AngleFrame(eepromModel, mainFrame);
				errorRegsViews.add(angleFrame);	// add in list for registering an error
				angleFrame.addListener(eepromTimerListener);
				if (eepromTimerListener.isStarted()) angleFrame.setEnabledButton(false);
			}
			angleFrame.setVisible(true);

			// A new listener is added each time this menu item is chosen. Each one clears started,
			// so the next polling tick stops polling.
			angleFrame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					started = false;
				}
			});
		});

		/*
		 * DIAL PLOT window listener
		 */
		mainFrame.setMenuPlotListener((l) ->
		{
			// Handled the same way as the angle window: one window, reused and tied to the shared
			// timer listener.
			if (plotFrame == null) {
				plotFrame = new DialFrame(eepromModel, mainFrame);
				errorRegsViews.add(plotFrame);	// add in list for registering an error
				plotFrame.addListener(eepromTimerListener);
				if (eepromTimerListener.isStarted()) plotFrame.setEnabledButton(false);
			}
			plotFrame.setVisible(true);

			plotFrame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					started = false;
				}
			});
		});

		/*
		 * KEY LISTENER
		 */
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
		.addKeyEventDispatcher(new KeyEventDispatcher() {
			long previous = 0;
			@Override
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				// Any key event within 100 ms of the previous accepted one is ignored. previous is
				// updated before the modifier checks, so other keys also count. Only the press of
				// Ctrl+Alt+D is consumed, so its release toggles nothing.
				if (e.getWhen() - previous < 100) return false;
				previous = e.getWhen();
				if (!e.isControlDown()) return false;
				if (!e.isAltDown()) return false;
				if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_D) return false;

				// Built on first use with the device set at that moment. startProgrammer gives it
				// the new programmer whenever it replaces the old one.
				if (debugConsole == null) {
					debugConsole = new DebugConsole(eepromModel, device);
					debugConsole.setProgrammer(programmer);
				}

				if (debugConsole.started()) debugConsole.stop();
				else debugConsole.start();

				return true;
			}
		});

		/*
		 * NEW PLOT DIALOG
		 */
		RegPlotController plotController = new RegPlotController(this, eepromModel, mainFrame);
		// The main window gets the dialog that the plot controller builds.
		mainFrame.setNewPlotDialog(plotController.getNewPlotDialog());
	}

	@Override
	public HardwareInterface getHardware()
	{
		return hardware;
	}

	@Override
	public void setHardware(HardwareInterface hardware)
	{
		this.hardware = hardware;
	}

	@Override
	public void setDevice(String device)
	{
		this.device = device;
	}

	@Override
	public String getDevice()
	{
		return device;
	}

	@Override
	public boolean startProgrammer()
	{
		// Blocks the caller until the start task finishes. Without a device it returns false at
		// once.
		if (device == null) {
			log.warning(localize.getRes("log_no_device"));
			return false;
		}

		// Example: after setHardware switches to SSI, the old programmer's interface differs, so a
		// new one is built with the same clock divisor of 256.
		if (hardware != programmer.hardware) {
			programmer = ProgrammerFactory.newProgrammer(hardware);
			programmer.setClockDivisor(256);
			if (debugConsole != null)
				debugConsole.setProgrammer(programmer);
		}

		programmer.setDeviceName(device);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Boolean> result = executor.submit(() -> {
			Integer word = null;
			try {
				log.info(localize.getRes("log_try_start"));
				programmer.tryOpenPort();
				programmer.start();
				programmer.delay(30);

				// For interfaces other than SSI, CHIP_HARD_ID is read up to 10 times until it is
				// nonzero. Reads of 0, 0, 0x12 stop at the third try, and 0 after all ten tries
				// fails the start.
				if (hardware != HardwareInterface.SSI) {
					// test ID register
					log.info(MessageFormat.format(localize.getRes("log_try_read_reg"), "CHIP_HARD_ID"));
					word = 0;
					for (int i = 0; i < 10; i++) {
						word = read2model("CHIP_HARD_ID");
						if (word != 0x00) break;
					}
					if (word == 0x00) throw new EepromException("CHIP_HARD_ID is 0");
				}

				// Only reached after a successful start and, where required, a nonzero ID. The 200
				// ms delay runs before the caller gets true.
				started = true;
				mainFrame.switchProgrammer(true);
				log.log(ExtLevel.SUCCESS, localize.getRes("log_started"));
				programmer.delay(200);
				return true;
			}
			catch (IOException | TimeoutException | EepromException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				// word becomes 0 as soon as the ID check begins, so a read that throws during the
				// check also logs the wrong-chip message. A failure before the check leaves word
				// null.
				if (word != null && word == 0x00) log.severe(localize.getRes("log_wrong_chip_id"));
				log.severe(localize.getRes("log_not_started"));
				try {
					// Errors from stop are ignored so the task still returns false.
					programmer.stop();
				} catch (Exception e2) {
					// do nothing
				}
				return false;
			}
			finally {
				// The port is closed whatever the outcome. The started flag, not an open port,
				// marks a running programmer.
				programmer.tryClosePort();
			}
		});
		// The task still runs; the executor's thread ends after it.
		executor.shutdown();

		try {
			// Waits with no timeout. Interruption or an exception thrown by the task gives false.
			return result.get();
		}
		catch (InterruptedException | ExecutionException e) {
			return false;
		}
	}

	@Override
	public void stopProgrammer()
	{
		// Returns at once, and the work runs on a new thread. Polling is stopped first, the port
		// is waited for up to 200 ms and opened, and then the stop command is sent.
		new Thread(() ->
		{
			if (device == null) {
				log.warning(localize.getRes("log_no_device"));
				return;
			}

			try {
				if (eepromTimerListener.isStarted())
					eepromTimerListener.stop();
				programmer.waitPort(200);
				programmer.tryOpenPort();
				programmer.stop();
				log.log(ExtLevel.SUCCESS, localize.getRes("log_stopped"));
			}
			catch (IOException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
			} finally {
				programmer.tryClosePort();
				// The flag and the window are reset even when sending the stop command fails.
				started = false;
				mainFrame.switchProgrammer(false);
			}
		}).start();
	}

	@Override
	public boolean isStarted()
	{
		return started;
	}

	@Override
	public void breakConnection()
	{
		// Unlike stopProgrammer, this closes the port first without waiting for any transfer that
		// holds it. It then stops polling, reopens the port and sends stop, and both log lines are
		// written whatever the outcome.
		new Thread(() ->
		{
			if (device == null) {
				log.warning(localize.getRes("log_no_device"));
				return;
			}

			programmer.tryClosePort();
			if (eepromTimerListener.isStarted())
				eepromTimerListener.stop();
			programmer.tryOpenPort();
			try {
				programmer.stop();
			}
			catch (IOException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
			} finally {
				programmer.tryClosePort();
				started = false;
				mainFrame.switchProgrammer(false);
				log.warning(localize.getRes("log_stopped"));
				log.log(ExtLevel.SUCCESS, localize.getRes("log_connection_broken"));
			}
		}).start();
	}

	@Override
	public synchronized Integer readValue(String regTitle)
	{
		// Synchronous. It returns null for no device, a busy port, an unknown register or a failed
		// read, and never waits for the port.
		if (device == null) {
			log.warning(localize.getRes("log_no_device"));
			return null;
		}

		if (programmer.isOpen()) return null;

		Reg reg = eepromModel.getReg(regTitle);
		if (reg == null) return null;

		int addr = reg.getAddr();
		// A timeout of 0 means no waiting: a port that cannot be had at once gives null.
		if (!programmer.waitAndOpen(0)) return null;

		try {
			Integer word = readWord(addr);
			if (word == null) return null;
			// The raw word goes into the model first. The returned value is then the register's
			// field of that word.
			eepromModel.pushWord(addr, word);

			return eepromModel.getValue(regTitle);
		}
		catch (EepromException | IOException | TimeoutException e) {
			return null;
		}
		finally {
			programmer.tryClosePort();
		}
	}

	/**
	 * Read word from EEPROM and push it in model.
	 */
	private Integer read2model(String regTitle) throws EepromException, IOException, TimeoutException
	{
		// Unlike readWord, an unknown register or a null read becomes an EepromException. The
		// whole word is returned, not the register's field.
		Reg reg = eepromModel.getReg(regTitle);
		if (reg == null) throw new EepromException("Register is not found: " + regTitle);

		int addr = reg.getAddr();
		Integer word = readWord(addr);
		if (word == null) throw new EepromException("Read word is NULL");
		eepromModel.pushWord(addr, word);
		return word;
	}

	@Override
	public synchronized void readRegister(String regTitle)
	{
		// The synchronized modifier holds the lock only while the thread is being started, not
		// during the read.
		new Thread(() ->
		{
			long start = System.currentTimeMillis();
			if (device == null) {
				log.warning(localize.getRes("log_no_device"));
				return;
			}

			try
			{
				log.info(MessageFormat.format(localize.getRes("log_try_read_reg"), regTitle));
				// If the port does not free up within 200 ms, polling is paused so its ticks stop
				// competing, the tick in flight is waited for, and then the port is opened anyway.
				// Polling resumes only on success. Any error stops it.
				if (!programmer.waitAndOpen(200)) {	// open port failed
					if (eepromTimerListener.isStarted()) eepromTimerListener.pause();
					// Paused, polling starts no tick, and the one in flight ends within the timeout.
					if (!programmer.waitAndOpen((int) programmer.timeout)) programmer.tryOpenPort();
				}

				Integer word = read2model(regTitle);
				log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_read"),
						regTitle, BytesConverter.printHex(word, 2)));
				if (eepromTimerListener.paused()) eepromTimerListener.resume();
			}
			catch (IOException | EepromException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				log.severe(localize.getRes("log_read_error"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			} catch (TimeoutException e) {
				log.severe(localize.getRes("log_read_error") + ". " + localize.getRes("log_timeout"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			} finally {
				programmer.tryClosePort();
				// Prints the elapsed milliseconds for the whole read, including any waiting for
				// the port.
				System.out.println("READ: " + (System.currentTimeMillis() - start));
			}
		}).start();

	}

	@Override
	public void readAllRegisters()
	{
		new Thread(() ->
		{
			if (device == null) {
				log.warning(localize.getRes("log_no_device"));
				return;
			}

			log.info(localize.getRes("log_try_read"));
			try
			{
				if (!programmer.waitAndOpen(200)) {	// open port failed
					if (eepromTimerListener.isStarted()) eepromTimerListener.pause();
					// Paused, polling starts no tick, and the one in flight ends within the timeout.
					if (!programmer.waitAndOpen((int) programmer.timeout)) programmer.tryOpenPort();
				}

				// Reads every address from 0 to length minus 1, so a length of 32 reads 0 to 31.
				// An address whose read gives null is skipped and keeps its old word in the model.
				for (int addr = 0; addr < eepromModel.getEeprom().getLength(); addr++) {
					Integer read = readWord(addr);
					if (read == null) continue;
					eepromModel.pushWord(addr, read);
				}
				log.log(ExtLevel.SUCCESS, localize.getRes("log_read_all"));
				if (eepromTimerListener.paused()) eepromTimerListener.resume();
			}
			catch (IOException | EepromException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				log.severe(localize.getRes("log_read_error"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			}
			catch (TimeoutException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				log.severe(localize.getRes("log_read_error") + ". " + localize.getRes("log_timeout"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			}
			finally {
				programmer.tryClosePort();
			}
		}).start();
	}

	@Override
	public void writeRegister(String regTitle)
	{
		new Thread(() ->
		{
			if (device == null) {
				log.warning(localize.getRes("log_no_device"));
				return;
			}

			log.info(MessageFormat.format(localize.getRes("log_try_write_reg"), regTitle));
			try
			{
				if (!programmer.waitAndOpen(200)) {	// open port failed
					if (eepromTimerListener.isStarted()) eepromTimerListener.pause();
					// Paused, polling starts no tick, and the one in flight ends within the timeout.
					if (!programmer.waitAndOpen((int) programmer.timeout)) programmer.tryOpenPort();
				}

				// Order: read the word now on the chip, erase if the register requires it, write,
				// wait 100 ms, then send EEPROM_TO_REG. The 15 ms delays separate these commands.
				Reg reg = eepromModel.getReg(regTitle);
				Integer word = readWord(regTitle);
				if (word == null) {
					// A failed read marks the register as in error in the main window and reaches
					// the shared write-error handling through an IOException.
					mainFrame.setErrorReg(reg.getTitle());
					throw new IOException(localize.getRes("log_read_error"));
				}
				mainFrame.clearErrorReg(reg.getTitle());

				programmer.delay(15);

				if (reg.isErase()){
					erase(regTitle);
				}
				programmer.delay(15);
				// The word just read is passed to the model's getWord, and that result is what
				// gets written.
				writeWord(reg.getTitle(), word);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
				eeprom2reg();

				log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_write"), regTitle,
						BytesConverter.printHex(eepromModel.getWord(word, regTitle), 2)));
				if (eepromTimerListener.paused()) eepromTimerListener.resume();
			}
			catch (IOException | EepromException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				log.severe(localize.getRes("log_write_error"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			}
			catch (TimeoutException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				log.severe(localize.getRes("log_write_error") + ". " + localize.getRes("log_timeout"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			}
			finally {
				programmer.tryClosePort();
			}
		}).start();
	}

	@Override
	public void writeAllRegisters()
	{
		new Thread(() ->
		{
			if (device == null) {
				log.warning(localize.getRes("log_no_device"));
				return;
			}

			log.info(localize.getRes("log_try_write"));
			try
			{
				if (!programmer.waitAndOpen(200)) {	// open port failed
					if (eepromTimerListener.isStarted()) eepromTimerListener.pause();
					// Paused, polling starts no tick, and the one in flight ends within the timeout.
					if (!programmer.waitAndOpen((int) programmer.timeout)) programmer.tryOpenPort();
				}

				// Registers are handled one at a time, in the order getRegTitles gives. The first
				// failed read aborts the rest, and registers written before it stay written.
				for (String regTitle : eepromModel.getRegTitles()) {
					Reg reg = eepromModel.getReg(regTitle);
					Integer word = readWord(regTitle);
					if (word == null) {
						mainFrame.setErrorReg(reg.getTitle());
						throw new IOException(localize.getRes("log_read_error"));
					}
					mainFrame.clearErrorReg(reg.getTitle());

					programmer.delay(15);

					if (reg.isErase()){
						erase(regTitle);
					}
					programmer.delay(15);
					writeWord(reg.getTitle(), word);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					eeprom2reg();
				}
				log.log(ExtLevel.SUCCESS, localize.getRes("log_write_all"));
				if (eepromTimerListener.paused()) eepromTimerListener.resume();
			}
			catch (IOException | EepromException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				log.severe(localize.getRes("log_write_error"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			}
			catch (TimeoutException e) {
				log.log(ExtLevel.DEBUG, e.getMessage());
				log.severe(localize.getRes("log_write_error") + ". " + localize.getRes("log_timeout"));
				if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
			}
			finally {
				programmer.tryClosePort();
			}
		}).start();
	}

	/**
	 * Called while polling runs, so the plot windows' buttons cannot start it again.
	 */
	private void lockButtons()
	{
		if (plotFrame != null) plotFrame.setEnabledButton(false);
		if (angleFrame != null) angleFrame.setEnabledButton(false);
	}

	private void unlockButtons()
	{
		if (plotFrame != null) plotFrame.setEnabledButton(true);
		if (angleFrame != null) angleFrame.setEnabledButton(true);
	}

	private void eeprom2reg() throws IOException, EepromException
	{
		// Both the command and its data come from the command set for the current programmer's
		// interface, so they follow a programmer rebuilt by startProgrammer.
		programmer.writeWord(
				eepromModel.getCommands(programmer.hardware).getCmdEeprom2Reg(),
				eepromModel.getCommands(programmer.hardware).getCommand("EEPROM_TO_REG").getData()
				);
	}

	private void erase(String regTitle) throws IOException, EepromException
	{
		// The erase command is built for the register's address, with the data of the ERASE
		// command.
		programmer.erase(
				eepromModel.getCommands(programmer.hardware).getCommandErase(eepromModel.getReg(regTitle).getAddr()),
				eepromModel.getCommands(programmer.hardware).getCommand("ERASE").getData()
				);
	}

	private void writeWord(String regTitle, int readWord) throws IOException, EepromException
	{
		// Writes to the register's address the value getWord derives from the word read just
		// before.
		programmer.writeWord(
				eepromModel.getCommands(programmer.hardware).getCommandWrite(eepromModel.getReg(regTitle).getAddr()),
				eepromModel.getWord(readWord, regTitle)
				);
	}

	private Integer readWord(int address) throws IOException, TimeoutException, EepromException
	{
		// Builds the read command for this address from the current interface's command set. A
		// null result is passed on to the caller.
		return programmer.readWord(eepromModel.getCommands(programmer.hardware).getCommandRead(address));
	}

	private Integer readWord(String title) throws IOException, TimeoutException, EepromException
	{
		// Looks up the register's address and reads it. There is no null check, unlike read2model.
		int address = eepromModel.getReg(title).getAddr();
		return readWord(address);
	}

	// ==================================================================================
	//				inner classes
	// ==================================================================================


	private class EepromTimer extends Timer
	{

		public EepromTimer(int delay)
		{
			// Swing's Timer has no listener here yet, so the tick handler is added just after
			// construction.
			super(delay, null);
			addActionListener(evt -> action());
		}

		/**
		 * Each tick runs on a new thread so the reads never block the Swing event thread.
		 */
		private void action() {
			new Thread(() ->
			{
				long start = System.currentTimeMillis();

				// The programmer was stopped, or a plot window was closed, so this tick ends
				// polling instead of reading.
				if (!started)
				{
					eepromTimerListener.stop();
					return;
				}
				// Polling may have been stopped since this tick was fired.
				List<Integer> addresses = timerRegAddresses;
				if (addresses == null) return;

				// A tick is skipped while another transfer holds the port. The check and the open
				// hold the programmer's lock, as waitAndOpen does, so no transfer slips in between.
				synchronized (programmer) {
					if (programmer.isOpen()) return;
					programmer.tryOpenPort();
				}

				try {
					// Addresses are read in list order. The first failure stops polling, and words
					// already pushed stay in the model.
					for (Integer i : addresses) {
						Integer read = readWord(i);
						if (read == null) throw new EepromException("read value is null");
						eepromModel.pushWord(i, read);
					}
				} catch (IOException | EepromException | TimeoutException e) {
					eepromTimerListener.stop();
					log.log(ExtLevel.DEBUG, e.getMessage());
					log.severe(localize.getRes("log_read_error"));
				} finally {
					programmer.tryClosePort();
					System.out.println("time: " + (System.currentTimeMillis() - start));
				}
			}).start();
		}
	}

	/**
	 * Its started and paused fields are its own and differ from the controller's started flag.
	 * Pausing stops the Swing timer but keeps the address list, so resume picks up the same
	 * registers.
	 */
	private class EepromTimerListener implements TimerListener
	{
		private boolean started = false;
		private boolean paused = false;

		private Timer timer;


		public EepromTimerListener(Timer timer)
		{
			this.timer = timer;
		}

		@Override
		public synchronized boolean isStarted() {
			return started;
		}

		public void pause()
		{
			timer.stop();
			paused = true;
		}

		public void resume()
		{
			timer.start();
			paused = false;
		}

		public boolean paused() {
			return paused;
		}

		@Override
		public void start(List<String> registers)
		{
			new Thread(() ->
			{
				if (!EepromController.this.isStarted()) {
					boolean started = false;
					for (int i = 0; i < 2; i++) {
						started = startProgrammer();
						if (started) break;
					}
					if (!started) {
						log.warning(localize.getRes("log_not_started"));
						unlockButtons();
						return;
					}
				}

				// A non-null list means polling already runs, so a second start is ignored.
				if (timerRegAddresses != null) return;

				// Register titles are turned into addresses once, when polling starts.
				timerRegAddresses = eepromModel.getRegisters(registers)
						.stream().map(reg->reg.getAddr()).collect(Collectors.toList());
				lockButtons();
				timer.start();
				this.started = true;
				log.log(ExtLevel.SUCCESS, localize.getRes("log_timer_started"));
			}).start();
		}

		@Override
		public void stop()
		{
			// Clearing the list makes any tick already fired return early, and the buttons are
			// re-enabled.
			started = false;
			paused = false;
			timerRegAddresses = null;
			timer.stop();
			unlockButtons();
			log.log(ExtLevel.SUCCESS, localize.getRes("log_timer_stopped"));
		}

	}
}

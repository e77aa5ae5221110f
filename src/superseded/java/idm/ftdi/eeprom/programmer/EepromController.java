/*
 * Connects the EEPROM programmer window to the programmer hardware. It loads the register model
 * from conf.xml, builds the main window, and responds to its requests to start or stop the
 * programmer, read or write registers, and save or open EEPROM files. Each hardware operation runs
 * on its own new thread that opens the port, does its work and closes the port in a finally block.
 * A 500 ms Swing timer refreshes the device list while the port is closed. A separate 100 ms
 * polling timer, started from the plot or angle windows, rereads a fixed set of register addresses
 * and reports read failures to every open error view.
 */
package idm.ftdi.eeprom.programmer;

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
import idm.ftdi.programmator.view.plot.ErrorReg;
import idm.ftdi.programmator.view.plot.PlotFrame;
import idm.start.Main;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class EepromController implements ProgrammerControl {

    /**
     * The shared logger gets the localized messages; the DEBUG level carries the raw exception
     * text.
     */
    private static final Logger log = GeneralLogger.getLogger();
    private ResBundle localize;

    private static final String CONF_FILE_NAME = "conf.xml";

    private ConfXmlParser xmlParser;

    private MainFrame mainFrame;
    private PlotFrame plotFrame;
    private AngleFrame angleFrame;
    private EepromModel eepromModel;

    /**
     * This is replaced by startProgrammer when another hardware interface is chosen, so command
     * lookups always use programmer.hardware rather than a stored interface.
     */
    private Programmer programmer;
    private String titleDevice;

    /**
     * Holds the plot and angle frames once they have been created, so sendError can reach every
     * open view.
     */
    private ArrayList<ErrorReg> errorRegsViews;

    /**
     * Null means polling is off; a non-null list holds the addresses each polling tick reads, and
     * also stops a second start.
     */
    private List<Integer> timerRegAddresses = null;
    private Timer refreshTimer;

    /**
     * Set only after a start has fully succeeded; cleared by a stop, a broken connection, or the
     * refresh timer when the device list no longer matches.
     */
    private boolean started = false;

    private EepromTimerListener eepromTimerListener;

    /**
     * Both the programmer and the main window are built from the same parsed configuration, and
     * the window gets this controller before any listener can fire.
     */
    public EepromController() throws UnsatisfiedLinkError {
        localize = LocalizedResourceSet.current().newBundle(getClass());
        xmlParser = new ConfXmlParser(CONF_FILE_NAME);
        eepromModel = xmlParser.getEepromModel();
        titleDevice = null;
        programmer = ProgrammerFactory.newProgrammer(Main.getPreferences().getHardwareInterface());
        programmer.setClockDivisor(256);
        eepromTimerListener = new EepromTimerListener(new EepromTimer(100));
        errorRegsViews = new ArrayList<>();
        mainFrame = new MainFrame(xmlParser.getEepromModel(), xmlParser.getRepresentations());
        mainFrame.setProgrammerControl(this);
        // Every 500 ms the device list is reloaded, but only while no operation has the port open;
        // if setComboBoxValues reports false, the programmer is marked as not started.
        refreshTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (programmer.isOpen()) return;
                try {
                    if (!mainFrame.setComboBoxValues(programmer.getListDevices())) {
                        started = false;
                    }
                } catch (IOException e1) {
                    System.out.println("IOException: " + e1.getMessage());
                }
            }
        });
        refreshTimer.start();

        mainFrame.addEepromFileListener(new EepromFileActionListener() {
            @Override
            public void actionPerformed(EepromFileEvent evt) {
                if (evt.isSave()) { // Save EEPROM
                    try {
                        // The file holds the model's current EEPROM word list together with the
                        // user's comment.
                        EepromFile.writeFile(evt.getFile(), evt.getComment(), eepromModel.getEeprom().getEeprom());
                        log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_eeprom_saved"), evt.getFile().getAbsolutePath()));
                    } catch (IOException e) {
                        log.severe(localize.getRes("log_eeprom_save_err"));
                        log.log(ExtLevel.DEBUG, e.getMessage());
                    }
                } else { // Open EEPROM
                    try {
                        ArrayList<Integer> list = EepromFile.readFile(evt.getFile());
                        // A successfully read word list replaces the model's EEPROM contents; on
                        // an IOException the model is left unchanged.
                        eepromModel.setEeprom(list);
                        log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_eeprom_opened"), evt.getFile().getAbsolutePath()));
                    } catch (IOException e) {
                        log.severe(localize.getRes("log_eeprom_open_err"));
                        log.log(ExtLevel.DEBUG, e.getMessage());
                    }
                }
            }
        });

        // Each frame is created lazily on first use, registered as an error view and hooked to the
        // polling listener. If polling is already running, its start button is disabled so that it
        // matches frames that already exist.
        mainFrame.setMenuAngleListener(l -> {
            if (angleFrame == null) {
                angleFrame = new AngleFrame(eepromModel, mainFrame);
                errorRegsViews.add(angleFrame);
                angleFrame.addListener(eepromTimerListener);
                if (eepromTimerListener.isStarted()) angleFrame.setEnabledButton(false);
            }
            angleFrame.setVisible(true);
        });

        mainFrame.setMenuPlotListener(l -> {
            if (plotFrame == null) {
                plotFrame = new PlotFrame(eepromModel, mainFrame);
                errorRegsViews.add(plotFrame);
                plotFrame.addListener(eepromTimerListener);
                if (eepromTimerListener.isStarted()) plotFrame.setEnabledButton(false);
            }
            plotFrame.setVisible(true);
        });

        // A global Ctrl+Alt+D shortcut toggles a debug console for the whole application.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(new KeyEventDispatcher() {
                    DebugConsole debugConsole;
                    long previous = 0;

                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e) {
                        // Events less than 100 ms after the last accepted event are dropped before
                        // any other check, and only accepted events move previous. For example,
                        // with events at 1000, 1050 and 1120 ms, only the first and the third are
                        // examined.
                        if (e.getWhen() - previous < 100) return false;
                        previous = e.getWhen();
                        if (!e.isControlDown()) return false;
                        if (!e.isAltDown()) return false;
                        if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_D) return false;
                        // Диспетчер срабатывает на каждую клавишу нажатую с клавишей Ctrl + Alt + D,
                        if (debugConsole == null)
                            debugConsole = new DebugConsole(eepromModel, mainFrame.getCurrentDevice());
                        if (debugConsole.started()) debugConsole.stop();
                        else debugConsole.start();
                        return true;
                    }
                });
    }

    /**
     * A new programmer with the same 256 clock divisor is made only when the interface differs, so
     * repeated starts on one interface reuse the existing object.
     */
    public void startProgrammer(HardwareInterface hardware) {
        if (hardware != programmer.hardware) {
            programmer = ProgrammerFactory.newProgrammer(hardware);
            programmer.setClockDivisor(256);
        }
        titleDevice = mainFrame.getCurrentDevice();
        programmer.setDeviceName(titleDevice);
        new Thread(() -> {
            try {
                log.info(localize.getRes("log_try_start"));
                programmer.tryOpenPort();
                programmer.start();
                // A short pause comes after start before the chip is queried.
                programmer.delay(30);

                // On interfaces other than SSI, CHIP_HARD_ID is read up to 10 times until a
                // nonzero value arrives. A null read fails at once, and a value still zero after
                // all ten tries fails as a wrong chip.
                if (hardware != HardwareInterface.SSI) {
                    log.info(MessageFormat.format(localize.getRes("log_try_read_reg"), "CHIP_HARD_ID"));
                    Integer read = 0;
                    for (int i = 0; i < 10; i++) {
                        read = readWord("CHIP_HARD_ID");
                        if (read == null)
                            throw new IOException(localize.getRes("log_read_error"));
                        if (read != 0)
                            break;
                    }
                    if (read == 0)
                        throw new IOException(localize.getRes("log_wrong_chip_id"));
                }
                started = true; // start success
                mainFrame.switchProgrammer(true);
                log.log(ExtLevel.SUCCESS, localize.getRes("log_started"));

                // Runs after the success has been reported, so it only delays the port close in
                // finally.
                programmer.delay(200);
            } catch (IOException | TimeoutException | EepromException e) {
                log.log(ExtLevel.DEBUG, e.getMessage());
                log.severe(localize.getRes("log_not_started"));
                // If stopping after a failed start also throws, the thread returns quietly, but
                // finally still closes the port.
                try {
                    programmer.stop();
                } catch (Exception e1) {
                    return;
                }
            } finally {
                programmer.tryClosePort();
            }
        }).start();
    }

    public void stopProgrammer() {
        new Thread(() -> {
            try {
                // Polling is stopped first so its ticks do not compete for the port during the
                // stop command.
                if (eepromTimerListener.isStarted()) eepromTimerListener.stop();
                programmer.tryOpenPort();
                programmer.stop();
                log.log(ExtLevel.SUCCESS, localize.getRes("log_stopped"));
            } catch (IOException e) {
                log.log(ExtLevel.DEBUG, e.getMessage());
            } finally {
                programmer.tryClosePort();
                started = false;
                mainFrame.switchProgrammer(false);
            }
        }).start();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Unlike stopProgrammer, it closes any port left open, and it resets the state and the window
     * even when the stop command fails.
     */
    public void breakConnection() {
        new Thread(() -> {
            programmer.tryClosePort(); // close old port
            if (eepromTimerListener.isStarted())
                eepromTimerListener.stop();
            programmer.tryOpenPort();
            try {
                programmer.stop();
            } catch (IOException e) {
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

    public void readRegister(String regTitle) {
        new Thread(() -> {
            try {
                log.info(MessageFormat.format(localize.getRes("log_try_read_reg"), regTitle));
                programmer.tryOpenPort();
                // A null result means a failed read. The register is flagged in the main window
                // and the failure is turned into an IOException, so it goes through the same
                // logging path as other read errors.
                Integer read = readWord(regTitle);
                if (read == null) {
                    mainFrame.setErrorReg(eepromModel.getReg(regTitle).getTitle());
                    throw new IOException(localize.getRes("log_read_error"));
                } else mainFrame.clearErrorReg(eepromModel.getReg(regTitle).getTitle());
                programmer.delay(200);
                // The value is stored through setValueRegDisplaced, which receives the register
                // title as well as the raw word.
                eepromModel.setValueRegDisplaced(regTitle, read);
                log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_read"), regTitle));
            } catch (IOException | EepromException e) {
                log.log(ExtLevel.DEBUG, e.getMessage());
                log.severe(localize.getRes("log_read_error"));
            } catch (TimeoutException e) {
                log.severe(localize.getRes("log_read_error")
                        + ". " + localize.getRes("log_timeout"));
            } finally {
                programmer.tryClosePort();
            }
        }).start();

    }

    /**
     * Walks every EEPROM address from 0 to the model length minus one. A null read flags every
     * register at that address and moves on, while an exception stops the loop at the current
     * address and leaves earlier words already pushed into the model.
     */
    public void readAllRegisters() {
        new Thread(() -> {
            log.info(localize.getRes("log_try_read"));
            programmer.tryOpenPort();
            int i = 0; // current address
            try {
                for (; i < eepromModel.getEeprom().getLength(); i++) {
                    Integer read = readWord(i);

                    if (read == null) { // Отказ
                        ArrayList<Reg> array = eepromModel.getArrayRegOfAddress(i);
                        for (Reg reg : array)
                            mainFrame.setErrorReg(reg.getTitle());
                    } else {
                        ArrayList<Reg> array = eepromModel.getArrayRegOfAddress(i);
                        for (Reg reg : array)
                            mainFrame.clearErrorReg(reg.getTitle());
                        eepromModel.pushWord(i, read);
                    }
                }
                log.log(ExtLevel.SUCCESS, localize.getRes("log_read_all"));
            } catch (IOException | EepromException e) {
                log.log(ExtLevel.DEBUG, e.getMessage());
                log.severe(localize.getRes("log_read_error"));
            } catch (TimeoutException e) {
                log.log(ExtLevel.DEBUG, e.getMessage());
                log.severe(localize.getRes("log_read_error")
                        + ". " + localize.getRes("log_timeout"));
            } finally {
                programmer.tryClosePort();
            }
        }).start();
    }

    /**
     * Reads the register's current word, erases first when the register needs it, then writes the
     * word that eepromModel.getWord builds from the value just read and the register title. Short
     * 15 ms pauses separate the three commands.
     */
    public void writeRegister(String regTitle) {
        new Thread(() -> {
            log.info(MessageFormat.format(localize.getRes("log_try_write_reg"), regTitle));
            programmer.tryOpenPort();
            Reg reg = eepromModel.getReg(regTitle);
            try {
                // Read current val
                Integer readed = readWord(regTitle);
                if (readed == null) {
                    mainFrame.setErrorReg(reg.getTitle());
                    throw new IOException(localize.getRes("log_read_error"));
                } else mainFrame.clearErrorReg(reg.getTitle());

                programmer.delay(15);
                if (reg.isErase()) erase(regTitle);

                programmer.delay(15);
                writeWord(reg.getTitle(), readed);

                log.log(ExtLevel.SUCCESS, MessageFormat.format(localize.getRes("log_write"), regTitle));
            } catch (IOException | EepromException e) {
                log.log(ExtLevel.DEBUG, e.getMessage());
                log.severe(localize.getRes("log_write_error"));
            } catch (TimeoutException e) {
                log.log(ExtLevel.DEBUG, e.getMessage());
                log.severe(localize.getRes("log_write_error") +
                        ". " + localize.getRes("log_timeout"));
            } finally {
                programmer.tryClosePort();
            }
        }).start();
    }

    /**
     * Maps an address to the titles of all registers stored there, since one word can hold several
     * registers, and forwards them to the error views.
     */
    private void sendError(EepromModel model, int addr, boolean setError) {
        ArrayList<Reg> regs = model.getArrayRegOfAddress(addr);

        ArrayList<String> regNames = new ArrayList<>();
        for (Reg r : regs) regNames.add(r.getTitle());
        sendError(regNames, setError);
    }

    /**
     * Only frames already opened are in errorRegsViews, so with no frames open this does nothing.
     */
    private void sendError(ArrayList<String> regs, boolean setError) {
        if (setError) for (ErrorReg r : errorRegsViews) r.setError(regs);
        else for (ErrorReg r : errorRegsViews) r.clearError(regs);
    }

    /**
     * Frames not yet created are skipped; they set their own button state when they are built.
     */
    private void lockButtons() {
        if (plotFrame != null) plotFrame.setEnabledButton(false);
        if (angleFrame != null) angleFrame.setEnabledButton(false);
    }

    private void unlockButtons() {
        if (plotFrame != null) plotFrame.setEnabledButton(true);
        if (angleFrame != null) angleFrame.setEnabledButton(true);
    }

    /**
     * The erase command address comes from the register's address, and its data from the ERASE
     * command of the current interface's command set.
     */
    private void erase(String regTitle) throws IOException, EepromException {
        programmer.erase(
                eepromModel.getCommands(programmer.hardware).getCommandErase(eepromModel.getReg(regTitle).getAddr()),
                eepromModel.getCommands(programmer.hardware).getCommand("ERASE").getData());
    }

    private void writeWord(String regTitle, int readWord) throws IOException, EepromException {
        programmer.writeWord(
                eepromModel.getCommands(programmer.hardware).getCommandWrite(eepromModel.getReg(regTitle).getAddr()),
                eepromModel.getWord(readWord, regTitle));
    }

    /**
     * Both overloads build the read command for the current interface; this one resolves the
     * address from the register title, the other takes a raw address.
     */
    private Integer readWord(String regTitle) throws IOException, TimeoutException, EepromException {
        return programmer.readWord(
                eepromModel.getCommands(programmer.hardware).getCommandRead(eepromModel.getReg(regTitle).getAddr()));
    }

    private Integer readWord(int address) throws IOException, TimeoutException, EepromException {
        return programmer.readWord(
                eepromModel.getCommands(programmer.hardware).getCommandRead(address));
    }

    /**
     * Each 100 ms tick starts its own thread, so a slow read does not block the Swing event
     * thread. A tick that finds the port already open skips the whole round instead of waiting.
     */
    private class EepromTimer extends Timer {
        public EepromTimer(int delay) {
            super(delay, null);
            addActionListener(evt -> action());
        }

        private void action() {
            new Thread(() -> {
                if (programmer.isOpen()) return;
                // Polling may have been stopped since this tick was fired.
                List<Integer> addresses = timerRegAddresses;
                if (addresses == null) return;
                try {
                    programmer.tryOpenPort();
                    for (Integer i : addresses) {
                        Integer read;
                        read = readWord(i);

                        if (read == null) { // Отказ
                            ArrayList<Reg> array = eepromModel.getArrayRegOfAddress(i);
                            // Main window updates are sent to the event thread, while the error
                            // views and the model are updated straight from this polling thread.
                            SwingUtilities.invokeLater(() -> {
                                for (Reg reg : array) mainFrame.setErrorReg(reg.getTitle());
                            });
                            sendError(eepromModel, i, true);
                        } else {
                            sendError(eepromModel, i, false);
                            ArrayList<Reg> array = eepromModel.getArrayRegOfAddress(i);
                            SwingUtilities.invokeLater(() -> {
                                for (Reg reg : array) mainFrame.clearErrorReg(reg.getTitle());
                            });
                            eepromModel.pushWord(i, read);
                        }
                    }
                } catch (IOException | EepromException | TimeoutException e) {
                    log.log(ExtLevel.DEBUG, e.getMessage());
                } finally {
                    programmer.tryClosePort();
                }
            }).start();
        }
    }

    /**
     * Links the plot and angle frames to the polling timer. The frames call start with register
     * names and stop when they are done.
     */
    private class EepromTimerListener implements TimerListener {
        /**
         * Tracks the polling state, separate from the controller's own started flag of the same
         * name.
         */
        private boolean started = false;
        private Timer timer;

        public EepromTimerListener(Timer timer) {
            this.timer = timer;
        }

        public synchronized boolean isStarted() {
            return started;
        }

        /**
         * Polling needs a started programmer; otherwise a warning is logged, the frame buttons are
         * unlocked and nothing starts.
         */
        public void start(List<String> registers) {
            // The programmer itself must be running before polling can begin
            if (!EepromController.this.isStarted()) {
                log.warning(localize.getRes("log_not_started"));
                unlockButtons();
                return;
            }
            // An existing address list means polling is already running, so a second start is
            // ignored.
            if (timerRegAddresses != null)
                return;
            // The register names are mapped to their addresses; registers that share an address
            // are read once per entry in this list.
            timerRegAddresses = eepromModel.getRegisters(registers).stream()
                    .map(reg -> reg.getAddr())
                    .collect(Collectors.toList());
            lockButtons();
            timer.start();
            started = true;
            log.log(ExtLevel.SUCCESS, localize.getRes("log_timer_started"));
        }

        public void stop() {
            // The address list is cleared before the timer stops, so ticks still in flight see
            // null and return.
            started = false;
            timerRegAddresses = null;
            timer.stop();
            unlockButtons();
            log.log(ExtLevel.SUCCESS, localize.getRes("log_timer_stopped"));
        }
    }
}

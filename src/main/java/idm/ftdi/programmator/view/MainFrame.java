/*
 * Builds the main programmer window. A page combo box switches a card layout of register tables,
 * and clicking a table row shows that register's detail panel beside them. Buttons and menu items
 * run reads and writes on background threads through the programmer control, and the menu bar
 * covers files, plots, language and interface. Register values flow both ways: a panel edit is
 * written into the EEPROM model, and every model change is pushed back into each cached panel. The
 * constructor's order matters: components are created before they are labelled and laid out, and
 * comboPages exists only after setComponents, which the closing handler and localeChanged both
 * rely on.
 */
package idm.ftdi.programmator.view;

import arto.guiutilities.log.ExtLevel;
import arto.guiutilities.log.GeneralLogger;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;
import arto.plot.PlotDialog;

import idm.ftdi.eeprom.controller.ProgrammerControl;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;
import idm.ftdi.eeprom.model.Reg;
import idm.ftdi.programmator.view.regrepresentation.RegViews;
import idm.start.Main;
import idm.start.MainPreferences;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainFrame extends JFrame implements ChangeLocaleListener {

	/**
	 * Used only when the stored window bounds have a negative x, meaning no usable bounds were
	 * saved.
	 */
	private final int DEFAULT_WIDTH = 800;
	private final int DEFAULT_HEIGHT = 400;
	/**
	 * Frame background captured in the constructor; register views are reset to it, clearErrorReg
	 * restores it, and the cell renderer receives it.
	 */
	private final Color defaultColor;
	private static final Color errorColor = Color.orange;
	private Logger log = GeneralLogger.getLogger();

	private EepromModel eepromModel;
	/**
	 * Parallel per-page arrays, all sized to regViews.getPagesNum() and indexed by page number.
	 */
	private RegTableModel[] regTableModels;
	private RegTable[] regTables;
	private JScrollPane[] scrollPanes;
	/**
	 * Follows the page combo selection; setErrorReg and clearErrorReg repaint only this page's
	 * table.
	 */
	private int currentPageNum = 0;

	private JComboBox<String> comboPages;
	private JPanel regCardPanel;
	private RegViews regViews;
	private RegPanel regPanel;
	/**
	 * Shared constraints object mutated by setComponents and addRegPanel; GridBagLayout keeps its
	 * own copy on each add, so later changes do not move components already added.
	 */
	private GridBagConstraints constraints;
	private ArrayList<EepromFileActionListener> eepromFileActionListeners;
	/**
	 * Lazily filled cache of detail panels keyed by register title; every entry receives model
	 * value updates.
	 */
	private HashMap<String, RegPanel> mapRegPanels;
	private MainMenu menu;
	private ProgrammerControl programmerControl;
	private JComboBox<String> comboBoxBoards;
	/**
	 * Set from outside and invoked with a null event by the matching menu items; while unset,
	 * those items do nothing.
	 */
	private ActionListener listenerMenuPlot;
	private ActionListener listenerMenuAngle;
	private DescriptionReader descriptionReader;

	private ResBundle localize;
	// buttons
	private JButton btnRead, btnReadAll, btnWrite, btnWriteAll;

	private MainPreferences preferences;

	/**
	 * Shown by the New Plot menu item when set; otherwise that item does nothing.
	 */
	private PlotDialog newPlotDialog;

	public MainFrame(EepromModel eepromModel, RegViews representations, ProgrammerControl control) {

		this.eepromModel = eepromModel;
		regViews = representations;
		programmerControl = control;

		// register for localization stuff:
		localize = LocalizedResourceSet.current().newBundle(this.getClass());

		preferences = Main.getPreferences();
		// The stored language is applied before any label is read, so the first setText already
		// uses it.
		LocalizedResourceSet.current().setLocale(preferences.getLanguage());
		LocalizedResourceSet.current().addChangeLocaleListener(this);

		try {
			// The description file name is derived from the programmator title; if loading fails,
			// descriptionReader stays null and panels get empty descriptions while page titles
			// fall back to raw ids.
			String filename = "description_" + eepromModel.getProgrammatorTitle();
			descriptionReader = new DescriptionReader(filename, LocalizedResourceSet.current().currentLocale());
		} catch (IOException e) {
			log.log(ExtLevel.DEBUG, e.getMessage());
		}

		// reset background of all register views
		defaultColor = getBackground();
		// Every register view starts in the frame's own background, the same color clearErrorReg
		// restores.
		String[] titles = representations.getAllRegisterTitles();
		for (String title : titles) {
			representations.getView(title).getComponent().setBackground(defaultColor);
		}

		eepromFileActionListeners = new ArrayList<EepromFileActionListener>();
		// Saves language, bounds, interface, page index and shown register so the next start
		// restores them; JFrame runs window listeners before its EXIT_ON_CLOSE handling, so this
		// runs before exit.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {

				preferences.setLanguage(LocalizedResourceSet.current().currentLocale().getLanguage());
				preferences.setWindowBounds(getBounds());
				preferences.setHardwareInterface(programmerControl.getHardware());
				preferences.setViewRegPage(comboPages.getSelectedIndex());
				preferences.setViewReg(regPanel.getTitle());
			}
		});

		// Bounds and title come first; createComponents must precede setText and setComponents
		// because those use the buttons, cache and menu it creates.
		setWindowProperties();

		createComponents();
		setText();
		setComponents();

		addActionListeners();
		setVisible(true);
	}

	public void setNewPlotDialog(PlotDialog dialog) {
		this.newPlotDialog = dialog;
	}

	/**
	 * Restores stored bounds or centers the default size; for a 1920x1080 screen the default is
	 * placed at x=(1920-800)/2=560 and y=(1080-400)/2=340.
	 */
	private void setWindowProperties() {

		// set window bounds, title and closing operation
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		// get window size and position from preferences
		Rectangle rect = preferences.getWindowBounds();
		if (rect.x < 0) {
			setBounds((scrSize.width - DEFAULT_WIDTH) / 2, (scrSize.height - DEFAULT_HEIGHT) / 2, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		} else {
			setBounds(rect);
		}
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(localize.getRes("title") + " " + preferences.getTitle() + " " + preferences.getVersion());
	}

	private void createComponents() {

		comboBoxBoards = new JComboBox<String>();
		comboBoxBoards.setMinimumSize(new Dimension(100, 25));
		comboBoxBoards.setPreferredSize(new Dimension(100, 25));
		// With nothing selected, as when the list is empty, the device becomes null, and the read
		// and write actions then stop with a no-device warning.
		comboBoxBoards.addActionListener(evt -> {
			String device = null;
			if (comboBoxBoards.getSelectedIndex() >= 0) {
				device = (String) comboBoxBoards.getSelectedItem();
			}
			programmerControl.setDevice(device);
		});

		btnRead = new JButton();
		btnReadAll = new JButton();
		btnWrite = new JButton();
		btnWriteAll = new JButton();
		// SSI starts with only single-register read enabled, the same state the SSI toggle sets
		// later.
		if (programmerControl.getHardware() == HardwareInterface.SSI) {
			btnWrite.setEnabled(false);
			btnWriteAll.setEnabled(false);
			btnReadAll.setEnabled(false);
		}

		mapRegPanels = new HashMap<String, RegPanel>();
		// register tables page by page:
		createTables();

		// Restores the last shown register; when the stored title does not resolve, the first
		// register of page 0 is used, so page 0 must contain at least one register.
		Reg reg = eepromModel.getReg(preferences.getViewReg());
		if (reg == null) {
			reg = eepromModel.getReg(regViews.getPage(0).getRegisterTitles()[0]);
		}
		regPanel = createNewRegPanel(reg.getLength(), reg.getTitle(), eepromModel.getValue(reg.getTitle()), reg.isReadonly());
		// Caching the initial panel means clicking its row reuses it instead of building a second
		// one.
		mapRegPanels.put(reg.getTitle(), regPanel);

		// create menu
		menu = new MainMenu();
		// The menu is a separate locale listener and relabels itself independently of this frame.
		LocalizedResourceSet.current().addChangeLocaleListener(menu);

	}

	@Override
	public void localeChanged() {
		// Captured before the page combo is refilled, because refilling changes the selection;
		// this local shadows the field of the same name.
		int currentPageNum = comboPages.getSelectedIndex();

		// If the reader for the new locale fails to load, the previous reader is kept, so
		// descriptions stay in the old language.
		try {
			descriptionReader = new DescriptionReader("description_" + eepromModel.getProgrammatorTitle(),
					LocalizedResourceSet.current().currentLocale());
		} catch (IOException e) {
			log.log(ExtLevel.DEBUG, e.getMessage());
		}

		String[] colTitles = new String[] { localize.getRes("col_reg_title"), localize.getRes("col_value_title") };
		String[] colTooltips = new String[] { localize.getRes("col_reg_tooltip"), localize.getRes("col_value_tooltip") };

		for (int i = 0; i < regTableModels.length; i++) {
			regTableModels[i].setColumnNames(colTitles);
			regTables[i].changeColumnTooltips(colTooltips);
		}

		// Also refreshes the descriptions of all cached register panels through setPanelText.
		setText();
		// Adding the first item auto-selects index 0 and the item listener shows card 0; the saved
		// index is then reselected.
		setComboPageItems(currentPageNum);
		setTitle(localize.getRes("title") + " " + preferences.getTitle() + " " + preferences.getVersion());
	}

	/**
	 * Creates one model, table and scroll pane per page; setComponents names each card by the same
	 * index as a string.
	 */
	private void createTables() {
		regTableModels = new RegTableModel[regViews.getPagesNum()];
		regTables = new RegTable[regTableModels.length];
		scrollPanes = new JScrollPane[regTableModels.length];

		String[] colTitles = new String[] { localize.getRes("col_reg_title"), localize.getRes("col_value_title") };
		String[] colTooltips = new String[] { localize.getRes("col_reg_tooltip"), localize.getRes("col_value_tooltip") };

		for (int pageNum = 0; pageNum < regTables.length; pageNum++) {
			regTableModels[pageNum] = new RegTableModel(eepromModel, regViews.getPage(pageNum).getRegisterTitles(), colTitles);
			regTables[pageNum] = new RegTable(regTableModels[pageNum], regViews, colTooltips);
			regTables[pageNum].setDefaultRenderer(Object.class, new RegTableCellRenderer(regViews, eepromModel, defaultColor));
			// Each table's adapter remembers its page, so clicks resolve titles against that
			// page's model.
			regTables[pageNum].addMouseListener(new RegTableMouseAdapter(pageNum));

			scrollPanes[pageNum] = new JScrollPane(regTables[pageNum]);
			// Small sizes let the grid weights and ipadx decide the real table size.
			scrollPanes[pageNum].setMinimumSize(new Dimension(50, 50));
			scrollPanes[pageNum].setPreferredSize(new Dimension(50, 50));
		}

	}

	/**
	 * Opens the register under the first selected row; with rows 3 and 5 selected, row 3's
	 * register is shown.
	 */
	private class RegTableMouseAdapter extends MouseAdapter {

		private int page;

		public RegTableMouseAdapter(int page) {
			this.page = page;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			int[] rows = regTables[page].getSelectedRows();

			// A click that leaves no row selected changes nothing.
			if (rows.length == 0) {
				return;
			}

			int row = rows[0];
			String regTitle = (String) regTableModels[page].getValueAt(row, RegTableModel.COL_TITLE);

			// Panels are built on first use and then reused, so each register has at most one
			// panel in the cache.
			if (mapRegPanels.get(regTitle) == null) {
				Reg reg = eepromModel.getReg(regTitle);
				mapRegPanels.put(regTitle, createNewRegPanel(reg.getLength(), reg.getTitle(), eepromModel.getValue(reg.getTitle()), reg.isReadonly()));
			}

			addRegPanel(mapRegPanels.get(regTitle));
		}

	}

	private void setText() {
		btnReadAll.setText(localize.getRes("read_all"));
		btnRead.setText(localize.getRes("read"));
		btnWrite.setText(localize.getRes("write"));
		btnWriteAll.setText(localize.getRes("write_all"));
		setPanelText();
	}

	/**
	 * Only panels already cached are updated; panels created later read their description in
	 * createNewRegPanel.
	 */
	private void setPanelText() {
		if (descriptionReader != null) {
			Set<String> keys = mapRegPanels.keySet();
			for (String key : keys) {
				mapRegPanels.get(key).setDescription(descriptionReader.getDescription(key));
			}
		}
	}

	/**
	 * Note - removes all items before setting the new one
	 * 
	 * @param values - items for combobox
	 */
	public boolean setComboBoxValues(String[] values) {

		// Only item counts are compared: the same count returns true without touching the list,
		// even if names differ. Going from 2 to 1 entries rebuilds the list and returns false;
		// going from 1 to 2 rebuilds it and returns true.
		int old = comboBoxBoards.getItemCount();
		if (old == values.length) {
			return true;
		}

		// Clearing triggers the board listener with no selection (device null); adding the first
		// item selects it, which sets that device.
		comboBoxBoards.removeAllItems();

		for (String line : values) {
			comboBoxBoards.addItem(line);
			log.info(MessageFormat.format(localize.getRes("log_add_device"), line));
		}

		if (values.length < old) {
			log.info(localize.getRes("log_remove_device"));
			// Only the menu state is reset to not started, which re-enables the interface toggles;
			// the programmer control itself is not told to stop here.
			menu.setItemStartStopValue(false);
			return false;
		}
		return true;
	}

	/**
	 * Builds a detail panel whose edits are written into the model; the model's change listener
	 * then sets every cached panel, including this one, from the model.
	 */
	private RegPanel createNewRegPanel(int length, String title, int value, boolean readonly) {
		String desc;
		if (descriptionReader == null) {
			desc = "";
		} else {
			desc = descriptionReader.getDescription(title);
		}
		RegPanel regPanel = new RegPanel(length, title, desc, value, readonly);

		regPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				eepromModel.setValueReg(((RegPanel) e.getSource()).getTitle(), ((RegPanel) e.getSource()).getValue());
			}
		});

		return regPanel;
	}

	/**
	 * Replaces all page entries with titles looked up in the description file by page id (the ids
	 * themselves without that file), then reselects by index. The index must be within the number
	 * of pages.
	 */
	private void setComboPageItems(int currentPageNum) {
		comboPages.removeAllItems();
		String[] pageIds = regViews.getPageIds();

		String[] pageTitles = new String[pageIds.length];
		for(int i=0; i<pageIds.length;i++){
			pageTitles[i]=descriptionReader == null ? pageIds[i] : descriptionReader.getDescription(pageIds[i]);
		}
		
		for (String pageTitle : pageTitles) {
			comboPages.addItem(pageTitle);
		}
		// Accepts -1 to clear the selection; any other index outside the item count makes
		// JComboBox throw IllegalArgumentException.
		comboPages.setSelectedIndex(currentPageNum);
	}

	/**
	 * Grid: page combo at column 0 row 0, table cards in column 0 rows 1-2, register panel at
	 * column 1 rows 0-1 spanning four columns, control buttons at column 2 row 2, and the log
	 * panel across row 3.
	 */
	private void setComponents() {

		this.setJMenuBar(menu);
		setLayout(new GridBagLayout());

		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0f;
		constraints.weighty = 10.0f;
		constraints.insets = new Insets(5, 5, 5, 5);

		// comboboxes pages
		comboPages = new JComboBox<String>();
		// The stored page index must be below the page count, or setSelectedIndex throws.
		setComboPageItems(preferences.getViewRegPage());
		add(comboPages, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		// Only SELECTED events are handled, since each change also sends a DESELECTED event for
		// the old item; the card named by the index is shown.
		comboPages.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				int index = ((JComboBox) event.getSource()).getSelectedIndex();
				if (event.getStateChange() == ItemEvent.SELECTED) {
					currentPageNum = index;
					((CardLayout) regCardPanel.getLayout()).show(regCardPanel, Integer.toString(index));
				}
			}
		});

		// reg panel
		constraints.ipadx = 200;
		// Card names are "0", "1", ... matching the combo indexes, which lets the item listener
		// show a card by index.
		regCardPanel = new JPanel(new CardLayout());
		for (int i = 0; i < scrollPanes.length; i++) {
			regCardPanel.add(scrollPanes[i], Integer.toString(i));
		}
		// The item listener was attached after the combo was filled, so the field and the shown
		// card are set here by hand.
		currentPageNum = comboPages.getSelectedIndex();
		((CardLayout) regCardPanel.getLayout()).show(regCardPanel, Integer.toString(comboPages.getSelectedIndex()));
		add(regCardPanel, constraints, 0, 1, 1, 2);
		// On this first call regPanel is not yet a child of the frame, so the removal inside finds
		// nothing and the panel is simply added.
		addRegPanel(regPanel);

		// control buttons panel
		add(createControlPanel(), new GridBagConstraints(2, 2, 1, 1, 100.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(GeneralLogger.createLogPanel(this), new GridBagConstraints(0, 3, 4, 1, 100.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Write and Read sit in row 0, Write All and Read All in row 1, both in columns 2-3; the board
	 * combo is at column 1 row 1, and weighted glue in row 0 pushes everything to the right.
	 */
	private JPanel createControlPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		Dimension dim = new Dimension(110, 25);

		btnWrite.setPreferredSize(dim);
		btnRead.setPreferredSize(dim);
		btnWriteAll.setPreferredSize(dim);
		btnReadAll.setPreferredSize(dim);
		comboBoxBoards.setPreferredSize(new Dimension(150, 25));

		Insets insets = new Insets(2, 7, 2, 7);

		btnRead.setMargin(insets);
		btnReadAll.setMargin(insets);
		btnWrite.setMargin(insets);
		btnWriteAll.setMargin(insets);

		panel.add(btnWrite, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(btnRead, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		panel.add(btnWriteAll, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(btnReadAll, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		panel.add(comboBoxBoards, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		panel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 2, 1, 100.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Resets the shared constraints because setComponents left them vertical with lower weight;
	 * ipadx still holds the 200 set there.
	 */
	private void addRegPanel(RegPanel panel) {
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weighty = 100.0f;
		constraints.insets = new Insets(5, 5, 0, 5);

		// The previous panel must be removed first, or both would occupy the same cells;
		// revalidate and repaint are needed because the frame is already visible.
		remove(regPanel);
		regPanel = panel;
		add(regPanel, constraints, 1, 0, 4, 2);
		this.revalidate();
		this.repaint();
	}

	private void addActionListeners() {

		// Pushes model values into every cached panel; panels created later read the current value
		// when built.
		eepromModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				for (String s : mapRegPanels.keySet()) {
					mapRegPanels.get(s).setValue(eepromModel.getValue(s));
				}
			}
		});

		// Runs on a new thread so the window stays responsive during device I/O; if the programmer
		// is stopped, start is tried up to twice, so a first failure followed by success still
		// reads, while two failures log a warning and read nothing.
		ActionListener actionReadAll = evt -> {
			new Thread(() -> {
				if (programmerControl.getDevice() == null) {
					log.warning(localize.getRes("log_no_device"));
					return;
				}
				if (!programmerControl.isStarted()) {
					boolean started = false;
					for (int i = 0; i < 2; i++) {
						started = programmerControl.startProgrammer();
						if (started) {
							break;
						}
					}
					if (!started) {
						log.warning(localize.getRes("log_not_started"));
						return;
					}
				}
				programmerControl.readAllRegisters();
			}).start();
		};
		btnReadAll.addActionListener(actionReadAll);
		menu.menuItemReadAll.addActionListener(actionReadAll);

		// Reads the register of the panel shown when the worker thread runs, not necessarily the
		// one shown at the click.
		ActionListener actionRead = evt -> {
			new Thread(() -> {
				if (programmerControl.getDevice() == null) {
					log.warning(localize.getRes("log_no_device"));
					return;
				}
				if (!programmerControl.isStarted()) {
					boolean started = false;
					for (int i = 0; i < 2; i++) {
						started = programmerControl.startProgrammer();
						if (started) {
							break;
						}
					}
					if (!started) {
						log.warning(localize.getRes("log_not_started"));
						return;
					}
				}
				programmerControl.readRegister(regPanel.getTitle());
			}).start();
		};
		btnRead.addActionListener(actionRead);
		menu.menuItemRead.addActionListener(actionRead);

		// Same device check and two start attempts as reading, then writes the shown register's
		// model value to the device.
		ActionListener actionWrite = evt -> {
			new Thread(() -> {
				if (programmerControl.getDevice() == null) {
					log.warning(localize.getRes("log_no_device"));
					return;
				}
				if (!programmerControl.isStarted()) {
					boolean started = false;
					for (int i = 0; i < 2; i++) {
						started = programmerControl.startProgrammer();
						if (started) {
							break;
						}
					}
					if (!started) {
						log.warning(localize.getRes("log_not_started"));
						return;
					}
				}
				programmerControl.writeRegister(regPanel.getTitle());
			}).start();
		};
		btnWrite.addActionListener(actionWrite);
		menu.menuItemWrite.addActionListener(actionWrite);

		// Unlike the other actions, the device check runs on the event thread before the worker
		// thread is created.
		ActionListener actionWriteAll = evt -> {
			if (programmerControl.getDevice() == null) {
				log.warning(localize.getRes("log_no_device"));
				return;
			}
			new Thread(() -> {

				if (!programmerControl.isStarted()) {
					boolean started = false;
					for (int i = 0; i < 2; i++) {
						started = programmerControl.startProgrammer();
						if (started) {
							break;
						}
					}
					if (!started) {
						log.warning(localize.getRes("log_not_started"));
						return;
					}
				}
				programmerControl.writeAllRegisters();
			}).start();
		};
		btnWriteAll.addActionListener(actionWriteAll);
		menu.menuItemWriteAll.addActionListener(actionWriteAll);
	}

	/**
	 * Lets outside code update the start/stop label and interface toggles when the programmer
	 * state changes.
	 */
	public void switchProgrammer(boolean started) {
		menu.setItemStartStopValue(started);
	}

	/**
	 * Overwrites grid position and span on the given constraints before adding; the layout stores
	 * a copy.
	 */
	private void add(Component c, GridBagConstraints constraints, int x, int y, int w, int h) {
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridheight = h;
		constraints.gridwidth = w;
		add(c, constraints);
	}

	public void setMenuAngleListener(ActionListener l) {
		listenerMenuAngle = l;
	}

	public void setMenuPlotListener(ActionListener l) {
		listenerMenuPlot = l;
	}

	public void addEepromFileListener(EepromFileActionListener l) {
		eepromFileActionListeners.add(l);
	}

	public void removeEepromFileListener(EepromFileActionListener l) {
		eepromFileActionListeners.remove(l);
	}

	/**
	 * Listeners run synchronously on the calling thread in registration order; the comment passed
	 * is the programmator title.
	 */
	private void fireEepromFileEvent(String comment, File file, boolean save) {
		EepromFileEvent event = new EepromFileEvent(file, comment, save, this);
		for (EepromFileActionListener l : eepromFileActionListeners) {
			l.actionPerformed(event);
		}
	}

	/**
	 * Only the visible page's table is repainted here.
	 */
	public void setErrorReg(String regTitle) {
		regViews.getView(regTitle).getComponent().setBackground(errorColor);
		regTables[currentPageNum].repaint();
	}

	public void clearErrorReg(String regTitle) {
		regViews.getView(regTitle).getComponent().setBackground(defaultColor);
		regTables[currentPageNum].repaint();
	}

	/**
	 * Menu bar with file, window, programmer, plot, options and help menus, followed by
	 * right-aligned interface toggles; it relabels itself on locale change.
	 */
	private class MainMenu extends JMenuBar implements ChangeLocaleListener {

		private JMenuItem menuItemPlot;
		private JMenuItem menuItemAngle;

		private JMenu menuFile;
		private JMenu menuWindow;
		private JMenu menuHelp;
		private JMenu menuProgrammer;
		private JMenuItem menuItemSave = new JMenuItem();
		private JMenuItem menuItemOpen = new JMenuItem();
		private JMenuItem menuItemAbout;
		private JMenuItem menuItemLog;
		private JMenuItem menuItemStartProgrammer;

		private JMenuItem menuItemRead;
		private JMenuItem menuItemReadAll;
		private JMenuItem menuItemWrite;
		private JMenuItem menuItemWriteAll;

		private JMenuItem menuItemExit = new JMenuItem();

		private JMenu menuOptions;
		private JMenu menuLanguage;

		private JRadioButtonMenuItem menuItemEnglish;
		private JRadioButtonMenuItem menuItemRussian;

		// interface
		private JToggleButton itemOwi;

		private JToggleButton itemSpi;

		private JToggleButton itemSsi;

		private JMenu menuPlot;
		private JMenuItem menuItemNewPlot;
		private JMenuItem menuItemBreak;

		/**
		 * Constructs all menus and their items, sets shortcuts, adds the language and interface
		 * controls, then labels everything and attaches listeners.
		 */
		public MainMenu() {
			super();

			// Menu File
			menuItemExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK));
			menuFile = new JMenu();
			menuFile.add(menuItemSave);
			menuFile.add(menuItemOpen);
			menuFile.add(new JSeparator());
			menuFile.add(menuItemExit);

			menuItemPlot = new JMenuItem();
			menuItemPlot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK));
			menuItemAngle = new JMenuItem();
			menuItemAngle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK));

			menuWindow = new JMenu();
			menuWindow.add(menuItemPlot);
			menuWindow.add(menuItemAngle);

			menuItemAbout = new JMenuItem();
			menuItemLog = new JMenuItem();

			menuHelp = new JMenu();
			menuHelp.add(menuItemAbout);
			menuHelp.add(menuItemLog);

			menuItemStartProgrammer = new JMenuItem();
			menuItemStartProgrammer.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));

			menuItemRead = new JMenuItem();
			menuItemRead.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
			menuItemReadAll = new JMenuItem();
			menuItemReadAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
			menuItemWrite = new JMenuItem();
			menuItemWrite.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK));
			menuItemWriteAll = new JMenuItem();
			// Write All shares the W key with Write and adds Shift.
			menuItemWriteAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
			menuItemBreak = new JMenuItem();
			menuItemBreak.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK));

			menuProgrammer = new JMenu();
			menuProgrammer.add(menuItemStartProgrammer);
			menuProgrammer.add(menuItemRead);
			menuProgrammer.add(menuItemReadAll);
			menuProgrammer.add(menuItemWrite);
			menuProgrammer.add(menuItemWriteAll);
			menuProgrammer.add(menuItemBreak);

			// localization menu
			menuItemRussian = new JRadioButtonMenuItem();
			menuItemEnglish = new JRadioButtonMenuItem();

			ButtonGroup btnGroupLanguage = new ButtonGroup();
			btnGroupLanguage.add(menuItemRussian);
			btnGroupLanguage.add(menuItemEnglish);

			// Any stored language other than "ru" selects English; this is set before the
			// listeners exist, so it does not trigger a locale change.
			if (preferences.getLanguage().equals("ru")) {
				menuItemRussian.setSelected(true);
			} else {
				menuItemEnglish.setSelected(true);
			}
			// Selecting a language changes the shared locale, which calls localeChanged on both
			// this menu and the frame; the DESELECTED event from the button group is ignored.
			menuItemRussian.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent event) {
					if (event.getStateChange() == ItemEvent.SELECTED) {
						LocalizedResourceSet.current().setRussian();
					}
				}
			});

			menuItemEnglish.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent event) {
					if (event.getStateChange() == ItemEvent.SELECTED) {
						LocalizedResourceSet.current().setEnglish();
					}
				}
			});

			menuLanguage = new JMenu();
			menuLanguage.add(menuItemEnglish);
			menuLanguage.add(menuItemRussian);

			menuOptions = new JMenu();
			menuOptions.add(menuLanguage);

			initializeMenuHardware();
			initializeMenuPlot();

			add(menuFile);
			add(menuWindow);
			add(menuProgrammer);
			add(menuPlot);
			add(menuOptions);
			add(menuHelp);

			// Glue takes the free width so the interface toggles sit at the right end.
			add(Box.createHorizontalGlue());

			add(itemOwi);
			add(itemSpi);
			add(itemSsi);
			add(Box.createHorizontalStrut(5));

			// setText reads the programmer state through the outer frame's programmerControl,
			// which the frame constructor has already set.
			setText();
			addActionListeners();
		}

		private void initializeMenuPlot() {
			menuItemNewPlot = new JMenuItem();
			menuItemNewPlot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK));
			menuItemNewPlot.addActionListener(evt -> {
				if (newPlotDialog != null) {
					newPlotDialog.setVisible(true);
				}
			});

			menuPlot = new JMenu();
			menuPlot.add(menuItemNewPlot);
		}

		/**
		 * The toggles share a button group, so exactly one stays selected; the initial one follows
		 * the control's hardware, and any value other than SPI or SSI selects OWI.
		 */
		private void initializeMenuHardware() {
			JToggleButton[] btns = new JToggleButton[3];
			btns[0] = new JToggleButton("OWI");
			btns[1] = new JToggleButton("SPI");
			btns[2] = new JToggleButton("SSI");

			Insets insets = new Insets(1, 1, 1, 1);
			ButtonGroup group = new ButtonGroup();
			for (JToggleButton btn : btns) {
				group.add(btn);
				btn.setMargin(insets);
				btn.setPreferredSize(new Dimension(40, 0));
				btn.setOpaque(false);
				btn.setBackground(Color.WHITE);
				btn.setBorderPainted(false);

			}
			itemOwi = btns[0];
			itemSpi = btns[1];
			itemSsi = btns[2];

			switch (programmerControl.getHardware()) {
			case SPI:
				itemSpi.setSelected(true);
				break;
			case SSI:
				itemSsi.setSelected(true);
				break;
			default:
				itemOwi.setSelected(true);
				break;
			}

			// OWI and SPI re-enable Write, Write All and Read All; SSI disables them, leaving only
			// single-register read, as in createComponents.
			itemOwi.addActionListener(evt -> {
				HardwareInterface hardware = HardwareInterface.OWI;
				programmerControl.setHardware(hardware);
				log.info(MessageFormat.format(localize.getRes("log_interface_selected"), hardware.name()));
				btnWrite.setEnabled(true);
				btnWriteAll.setEnabled(true);
				btnReadAll.setEnabled(true);
			});

			itemSpi.addActionListener(evt -> {
				HardwareInterface hardware = HardwareInterface.SPI;
				programmerControl.setHardware(hardware);
				log.warning(localize.getRes("log_spi_warning"));
				log.info(MessageFormat.format(localize.getRes("log_interface_selected"), hardware.name()));
				btnWrite.setEnabled(true);
				btnWriteAll.setEnabled(true);
				btnReadAll.setEnabled(true);
			});

			itemSsi.addActionListener(evt -> {
				HardwareInterface hardware = HardwareInterface.SSI;
				programmerControl.setHardware(hardware);
				log.warning(localize.getRes("log_ssi_warning"));
				log.info(MessageFormat.format(localize.getRes("log_interface_selected"), hardware.name()));
				btnWrite.setEnabled(false);
				btnWriteAll.setEnabled(false);
				btnReadAll.setEnabled(false);
			});
		}

		@Override
		public void localeChanged() {
			setText();
		}

		private void setText() {
			menuFile.setText(localize.getRes("menuFile"));
			menuItemSave.setText(localize.getRes("menuItemSave"));
			menuItemOpen.setText(localize.getRes("menuItemOpen"));
			menuItemExit.setText(localize.getRes("exit"));
			menuWindow.setText(localize.getRes("menuWindows"));
			menuHelp.setText(localize.getRes("menuHelp"));
			menuItemAbout.setText(localize.getRes("menuAbout"));
			menuItemLog.setText(localize.getRes("menuLog"));
			menuItemAngle.setText(localize.getRes("menuAngle"));
			menuItemPlot.setText(localize.getRes("menuPlot"));
			menuProgrammer.setText(localize.getRes("menuProg"));
			menuOptions.setText(localize.getRes("menuOptions"));
			menuLanguage.setText(localize.getRes("menuLanguage"));
			menuItemEnglish.setText(localize.getRes("menuItemEnglish"));
			menuItemRussian.setText(localize.getRes("menuItemRussian"));
			menuItemRead.setText(localize.getRes("read"));
			menuItemReadAll.setText(localize.getRes("read_all"));
			menuItemWrite.setText(localize.getRes("write"));
			menuItemWriteAll.setText(localize.getRes("write_all"));
			menuItemBreak.setText(localize.getRes("break"));

			menuPlot.setText(localize.getRes("menuPlot"));
			menuItemNewPlot.setText(localize.getRes("menuItemNewPlot"));

			setItemStartStopValue((programmerControl != null) && programmerControl.isStarted());
		}

		/**
		 * Interface toggles are enabled only while stopped, so the interface cannot be switched
		 * while the programmer runs.
		 */
		private void setItemStartStopValue(boolean started) {
			if (!started) {
				menuItemStartProgrammer.setText(localize.getRes("startProg"));
				itemOwi.setEnabled(true);
				itemSpi.setEnabled(true);
				itemSsi.setEnabled(true);
			} else {
				menuItemStartProgrammer.setText(localize.getRes("stopProg"));
				itemOwi.setEnabled(false);
				itemSpi.setEnabled(false);
				itemSsi.setEnabled(false);
			}
		}

		private void addActionListeners() {

			// A chosen name not ending in the filter's extension (compared in lower case) gets the
			// extension appended, and the full path is stored as the next chooser's starting
			// point.
			menuItemSave.addActionListener(evt -> {
				JFileChooser chooser = new JFileChooser(preferences.getEepromPath());
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				FileFilter filter = new FileFilter(".eeprom", "EEPROM Files");
				chooser.setFileFilter(filter);
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
				if (chooser.showSaveDialog(MainFrame.this) != JFileChooser.APPROVE_OPTION)
					return;
				File f = chooser.getSelectedFile();
				if (!f.getName().toLowerCase().endsWith(filter.ext)) {
					f = new File(f.getAbsoluteFile() + filter.ext);
				}

				preferences.setEepromPath(f.getAbsolutePath());
				fireEepromFileEvent(eepromModel.getProgrammatorTitle(), f, true);
			});

			menuItemOpen.addActionListener(evt -> {
				JFileChooser chooser = new JFileChooser(preferences.getEepromPath());
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				FileFilter filter = new FileFilter(".eeprom", "EEPROM Files");
				chooser.setFileFilter(filter);
				chooser.setDialogType(JFileChooser.OPEN_DIALOG);
				if (chooser.showOpenDialog(MainFrame.this) != JFileChooser.APPROVE_OPTION)
					return;
				File f = chooser.getSelectedFile();
				// The path is stored only for an existing file, but the open event is fired either
				// way, with save set to false.
				if (f.exists()) {
					preferences.setEepromPath(f.getAbsolutePath());
				}
				fireEepromFileEvent(eepromModel.getProgrammatorTitle(), f, false);
			});

			// Exits without the window-closing handler, so bounds, language and selections are not
			// written to preferences on this path.
			menuItemExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});

			menuItemAngle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (listenerMenuAngle != null) {
						listenerMenuAngle.actionPerformed(null);
					}
				}
			});

			menuItemPlot.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (listenerMenuPlot != null) {
						listenerMenuPlot.actionPerformed(null);
					}
				}
			});

			menuItemAbout.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JOptionPane.showMessageDialog(MainFrame.this, localize.getRes("about_msg"), localize.getRes("about"), JOptionPane.INFORMATION_MESSAGE);
				}
			});

			// Opens the log file with the desktop's default application; any failure, including no
			// Desktop support, is only logged as a warning.
			menuItemLog.addActionListener(l -> {
				String str = Main.getPreferences().getLogPath();
				try {
					Desktop.getDesktop().open(new File(str));
				} catch (Exception e) {
					log.warning(e.toString());
				}
			});

			// Runs on the event thread and tries to start only once, unlike the read and write
			// actions, which try twice on a worker thread.
			menuItemStartProgrammer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!programmerControl.isStarted()) {
						programmerControl.startProgrammer();
					} else {
						programmerControl.stopProgrammer();
					}
				}
			});

			// Breaking the connection requires a started programmer; otherwise only a warning is
			// logged.
			menuItemBreak.addActionListener(evt -> {
				if (!programmerControl.isStarted()) {
					log.warning(localize.getRes("log_not_started"));
					return;
				}
				programmerControl.breakConnection();
			});
		}

	}
}

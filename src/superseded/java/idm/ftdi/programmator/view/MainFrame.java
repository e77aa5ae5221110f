/*
 * Main Swing window of an EEPROM register programmer. It shows the registers as one table per
 * page, switched through a page combo box and a card layout, beside a detail panel for the clicked
 * register, device and interface selectors, Read/Write buttons, a menu bar and a log panel. Edits
 * in a register panel go to eepromModel, and every model change is pushed back into each cached
 * panel. Read, write, start and break actions check for a connected board and then call
 * ProgrammerControl, so setProgrammerControl must run before any of them is used. Changing the
 * locale rebuilds the column titles, page names and descriptions.
 */
package idm.ftdi.programmator.view;

import arto.guiutilities.log.ExtLevel;
import arto.guiutilities.log.GeneralLogger;
import arto.guiutilities.log.LogPanel;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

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

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Главное окно приложения
 */
public class MainFrame extends JFrame implements ChangeLocaleListener{

	/**
	 * Ширина окна по умолчанию в пикселях
	 */
	private final int DEFAULT_WIDTH = 800;

	/**
	 * Высота окна по умолчанию в пикселях
	 */
	private final int DEFAULT_HEIGHT = 400;
	
	/**
	 * Цвет ячеек таблицы и окон регистров по умолчанию
	 */
	private final Color defaultColor;

	/**
	 * Цвет, который показывает регистры, имеющие рассинхрон
	 */
	private static final Color errorColor = Color.orange;

	/**
	 * Логгер
	 */
	private Logger log = GeneralLogger.getLogger();

	/**
	 * Модель всех регистров
	 */
	private EepromModel eepromModel;

	/**
	 * Модели для каждой таблицы
	 */
	private RegTableModel[] regTableModels;

	/**
	 * Таблицы
	 */
	private RegTable[] regTables;

	/**
	 * Панели с таблицами регистров
	 */
	private JScrollPane[] scrollPanes;

	/**
	 * Текущая страница
	 */
	private int currentPageNum = 0;

	/**
	 * Комбобокс для выбора страницы
	 */
	private JComboBox<String> comboPages;

	/**
	 * Панель с карточками
	 */
	private JPanel regCardPanel;

	/**
	 * Класс отображения регистров
	 */
	private RegViews regViews;

	/**
	 * Отображение текущего регистра
	 */
	private JPanel regPanel;


	/**
	 * One constraints object is shared and mutated by every add call in setComponents and
	 * addRegPanel, so each placement inherits fill, anchor, weights, insets and ipadx from earlier
	 * calls unless it resets them.
	 */
	private GridBagConstraints constraints;

	/**
	 * Listeners are notified by fireEepromFileEvent, in the order they were added.
	 */
	private ArrayList<EepromFileActionListener> eepromFileActionListeners;

	/**
	 * Словарь соответствий название регистра к его представлению
	 */
	private HashMap<String,RegPanel> mapRegPanels;

	

	/**
	 * Меню окна
	 */
	private MainMenu menu;

	/**
	 * Current interface: read from preferences, replaced by the hardware menu, passed to
	 * startProgrammer and stored back on window close. SSI disables Write and Read All.
	 */
	private HardwareInterface hardware;

	/**
	 * Управлятель программатором
	 */
	private ProgrammerControl programmerControl;

	/**
	 * Комбобокс для выбора устройства
	 */
	private JComboBox<String> comboBoxBoards;


	/**
	 * Слушатель пункта меню с графиком
	 */
	private ActionListener listenerMenuPlot;

	/**
	 * Слушатель пункта меню с углом
	 */
	private ActionListener listenerMenuAngle;

	/**
	 * Ридер текстовых описаний регистров
	 */
	private DescriptionReader descriptionReader;

	/**
	 * Локализация
	 */
	private ResBundle localize;


	/**
	 * The literal captions given at creation are replaced by localized text in setText.
	 */
	private JButton btnRead;
	private JButton btnWrite;
	private JButton btnReadAll;


	/**
	 * Preferences supply the language, window bounds, interface, title, version and EEPROM path;
	 * windowClosing and the file menu write back into them.
	 */
	private MainPreferences preferences;
	
	/**
	 * Создает представление
	 * @param eepromModel модель EEPROM
	 */
	public MainFrame(EepromModel eepromModel,RegViews representations){
		this.eepromModel = eepromModel;
		this.regViews = representations;

		// The bundle must exist before createComponents, because the table column titles are read
		// from it while the tables are built.
		localize = LocalizedResourceSet.current().newBundle(this.getClass());
		preferences =  Main.getPreferences();
		// localeChanged reads comboPages and the table arrays, which are created later in this
		// constructor, so the frame joins the locale listeners only after the saved language has
		// been applied.
		LocalizedResourceSet.current().setLocale(preferences.getLanguage());
		LocalizedResourceSet.current().addChangeLocaleListener(this);

		
		// The description resource name is "description_" followed by the programmator title. If
		// it cannot be read, descriptionReader stays null: panels then get empty descriptions and
		// the page combo shows raw page ids.
		try {
			String filename = new StringBuilder("description_")
					.append(eepromModel.getProgrammatorTitle()).toString();
			descriptionReader = new DescriptionReader(filename,
					LocalizedResourceSet.current().currentLocale());
		} catch (IOException e) {			
			log.log(ExtLevel.DEBUG,e.getMessage());
		}
		
		hardware = preferences.getHardwareInterface();
		// Taken from the frame before any view is recolored. It is the reset color for
		// clearErrorReg and is also handed to the table renderer.
		defaultColor = getBackground();
		String[] titles = representations.getAllRegisterTitles();
		// Every register view starts with the default background, so only registers marked by
		// setErrorReg differ.
		for (String s:titles){
			representations.getView(s).getComponent().setBackground(defaultColor);
		}
		eepromFileActionListeners = new ArrayList<>();

		// Stores the language, bounds and interface on close. With EXIT_ON_CLOSE, Swing runs
		// window listeners before the exit, so these values are written first.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				preferences.setLanguage(LocalizedResourceSet.current()
						.currentLocale().getLanguage());
				preferences.setWindowBounds(getBounds());
				preferences.setHardwareInterface(hardware);

			}
		});
		// Order matters: createComponents makes the buttons, tables, first panel and menu that
		// setText and setComponents use, and setComponents creates comboPages, which localeChanged
		// needs.
		setWindowProperties();
		createComponents();
		setText();
		setComponents();
		addActionListeners();
		setVisible(true);
	}

	private void setWindowProperties(){
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle rect = preferences.getWindowBounds();
		// A negative x in the stored bounds means none were saved, so the window is centered at
		// default size. For example, on a 1920x1080 screen the bounds are (560, 340, 800, 400).
		if (rect.x < 0) {
			setBounds((scrSize.width - DEFAULT_WIDTH) / 2,
					(scrSize.height - DEFAULT_HEIGHT) / 2,
					DEFAULT_WIDTH, DEFAULT_HEIGHT);
		} else {
			setBounds(rect);
		}
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		// Title is the localized title, the preferences title and the version, separated by
		// spaces; localeChanged rebuilds it the same way.
		setTitle(new StringBuilder(String.valueOf(localize.getRes("title"))).append(" ")
				.append(preferences.getTitle()).append(" ")
				.append(preferences.getVersion()).toString());
	}
	private void createComponents(){

		comboBoxBoards = new JComboBox<>();
		comboBoxBoards.setMinimumSize(new Dimension(100, 25));
		comboBoxBoards.setPreferredSize(new Dimension(100, 25));		
		


		btnReadAll = new JButton("ReadAll");
		btnRead = new JButton("Read");
		btnWrite = new JButton("Write");

		// With SSI only single-register reads are offered; the hardware menu handlers apply the
		// same rule on every switch.
		if(hardware == HardwareInterface.SSI){
			btnWrite.setEnabled(false);
			btnReadAll.setEnabled(false);
		}

		mapRegPanels = new HashMap<String, RegPanel>();

		createTables();

		//панель для отображения первого регистра
		Reg reg = eepromModel.getReg(regViews.getPage(0).getRegisterTitles()[0]);
		// The first register of page 0 is shown initially, so at least one page with at least one
		// register is required. It is cached so later clicks reuse this panel.
		regPanel = createNewRegPanel(reg.getLength(),reg.getTitle(),
				eepromModel.getValue(reg.getTitle()),reg.isReadonly());
		mapRegPanels.put(reg.getTitle(),(RegPanel)regPanel);

		// Built after hardware and the buttons are set, because its constructor reads hardware and
		// its handlers toggle those buttons. It listens for locale changes on its own.
		menu = new MainMenu();
		LocalizedResourceSet.current().addChangeLocaleListener(menu);
	}

	@Override
	public void localeChanged() {
		// The index is saved before setComboPageItems. Refilling the combo fires a SELECTED event
		// for item 0, which resets the field currentPageNum and shows card 0 until the saved index
		// is selected again.
		int currentPageNum = comboPages.getSelectedIndex();
		try {
			descriptionReader = new DescriptionReader(
					new StringBuilder("description_")
					.append(eepromModel.getProgrammatorTitle()).toString(),
					LocalizedResourceSet.current().currentLocale());
		} catch (IOException e) {
			log.log(ExtLevel.DEBUG, e.getMessage());
		}
		String[] colTitles = { localize.getRes("col_reg_title"),
				localize.getRes("col_value_title") };
		String[] colTooltips = { localize.getRes("col_reg_tooltip"),
				localize.getRes("col_value_tooltip") };
		// Only the headers and tooltips change; the models and their register values are kept.
		for (int i = 0; i < regTableModels.length; i++) {
			regTableModels[i].setColumnNames(colTitles);
			regTables[i].changeColumnTooltips(colTooltips);
		}

		setText();
		setComboPageItems(currentPageNum);
		setTitle(new StringBuilder(String.valueOf(localize.getRes("title"))).append(" ")
				.append(preferences.getTitle()).append(" ")
				.append(preferences.getVersion()).toString());
	}



	/**
	 * Создание всех таблиц для параметров
	 */
	private void createTables() {
		// One model, table and scroll pane per page, all aligned by index. That index is also the
		// card name and the combo index.
		regTableModels = new RegTableModel[regViews.getPagesNum()];
		regTables = new RegTable[regTableModels.length];
		scrollPanes = new JScrollPane[regTableModels.length];
		String[] colTitles = { localize.getRes("col_reg_title"),
				localize.getRes("col_value_title")
		};
		String[] colTooltips = { localize.getRes("col_reg_tooltip"),
				localize.getRes("col_value_tooltip")
		};

		for (int pageNum = 0; pageNum < regTables.length; pageNum++) {
			regTableModels[pageNum] = new RegTableModel(eepromModel,
					regViews.getPage(pageNum).getRegisterTitles(), colTitles);
			regTables[pageNum] = new RegTable(regTableModels[pageNum], regViews, colTooltips);
			// The renderer gets the same regViews whose component backgrounds setErrorReg and
			// clearErrorReg change, along with the default color.
			regTables[pageNum].setDefaultRenderer(Object.class, new RegTableCellRenderer(regViews, eepromModel,defaultColor));
			// Each adapter is bound to its page index so a click resolves rows against the right
			// model.
			regTables[pageNum].addMouseListener(new RegTableMouseAdapter(pageNum));
			scrollPanes[pageNum] = new JScrollPane(regTables[pageNum]);
			scrollPanes[pageNum].setMinimumSize(new Dimension(50, 50));
			scrollPanes[pageNum].setPreferredSize(new Dimension(50, 50));
		}
	}

	/**
	 * Метод установки текстом в текстовые виджеты
	 */
	private void setText(){		
		btnReadAll.setText(localize.getRes("read_all"));
		btnRead.setText(localize.getRes("read"));
		btnWrite.setText(localize.getRes("write"));
		setPanelText();
	}

	private void setPanelText(){		
		// Only panels already in mapRegPanels are updated. Without a reader their earlier
		// descriptions stay as they are.
		if (descriptionReader != null) {
			Set<String> keys = mapRegPanels.keySet();
			for (String key : keys) {
				mapRegPanels.get(key).setDescription(
						descriptionReader.getDescription(key));
			}
		}
	}

	/**
	 * Возвращает текущий выбранный программатор
	 * 
	 * @return Строка с названием программатора
	 */
	public String getCurrentDevice() {
		// Returns null, not an empty string, when no device is listed.
		if (comboBoxBoards.getItemCount() == 0) {
			return null;
		}
		return (String) comboBoxBoards.getSelectedItem();
	}

	/**
	 * Проверяет, есть ли подключенные устройства
	 * 
	 * @return true, если устройства подключены
	 */
	public boolean hasConnectedBoards() {
		if (comboBoxBoards.getItemCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Добавляет подключенные устройства в пул
	 * 
	 * @param values все текущие подключенные устройства
	 * @return false, если подключенных устройств стало меньше, чем было,
	 *         иначе true
	 */
	public boolean setComboBoxValues(String[] values) {

		// Only the count is compared. An equal-length list returns true without touching the combo
		// box, even if the names differ.
		int old = comboBoxBoards.getItemCount();

		if (old == values.length) {
			return true;
		}
		// Every device in the new list is logged as added, including ones listed before.
		comboBoxBoards.removeAllItems();

		for (String line : values) {
			comboBoxBoards.addItem(line);
			log.info(MessageFormat.format(
					localize.getRes("log_add_device"),
					line));
		}
		// Fewer devices, for example 2 then 1, logs a removal, resets the menu to its stopped
		// caption with the interface items enabled, and returns false.
		if (values.length < old) {
			log.info(localize.getRes("log_remove_device"));
			menu.setItemStartStopValue(false);
			return false;
		}
		return true;
	}

	private RegPanel createNewRegPanel(int length,String title,int value,boolean readOnly){
		String desc;
		// An empty description is used when no description resource was loaded.
		if(descriptionReader == null){
			desc = "";
		} else {
			desc = descriptionReader.getDescription(title);
		}
		RegPanel regPanel = new RegPanel(length,title,desc,value,readOnly);
		// Edits in the panel are written into eepromModel under the panel's own title.
		regPanel.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				eepromModel.setValueReg(((RegPanel)e.getSource()).getTitle(), ((RegPanel)e.getSource()).getValue());
			}
		});
		return regPanel;
	}

	private void setComboPageItems(int currentPageNum) {
		// removeAllItems and addItem fire item events on comboPages, so the page listener can run
		// during this refill.
		comboPages.removeAllItems();
		String[] pageIds = regViews.getPageIds();
		String[] pageTitles = new String[pageIds.length];

		for (int i = 0; i < pageIds.length; i++) {
			// A page is named by its description when a reader exists, otherwise by its raw id.
			pageTitles[i] = descriptionReader == null ? pageIds[i] : descriptionReader.getDescription(pageIds[i]);
		}
		for (String str : pageTitles) {
			comboPages.addItem(str);
		}
		// currentPageNum must be a valid page index, or setSelectedIndex throws.
		comboPages.setSelectedIndex(currentPageNum);
	}


	/**
	 * Установка представлений и компонентов
	 */
	private void setComponents() {
		// Установка меню
		setJMenuBar(menu);

		// Grid layout: page combo at (0,0); tables in column 0, rows 1–3; register panel at (1,0)
		// spanning 4x2; glue at (1,2); buttons and device combo in columns 2–3, rows 2–3; log
		// panel across row 4.
		setLayout(new GridBagLayout());
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 10.0;
		constraints.insets = new java.awt.Insets(5, 5, 5, 5);

		comboPages = new JComboBox<>();
		setComboPageItems(0);

		add(comboPages, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
		// The listener is attached only after the first fill. The SELECTED event from that fill
		// would otherwise reach regCardPanel, which is still null here.
		comboPages.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent event) {
				// DESELECTED events are ignored. Only a selection moves currentPageNum and the
				// visible card together.
				int index = ((JComboBox) event.getSource()).getSelectedIndex();
				if (event.getStateChange() == ItemEvent.SELECTED) {
					currentPageNum = index;
					((CardLayout) regCardPanel.getLayout()).show(regCardPanel,
							Integer.toString(index));
				}
			}
		});

		// Extra horizontal padding for the table column. It is cleared at 507 before the buttons
		// are placed.
		constraints.ipadx = 200;
		regCardPanel = new JPanel(new CardLayout());
		for (int i = 0; i < scrollPanes.length; i++) {
			regCardPanel.add(scrollPanes[i], Integer.toString(i));
		}
		// Card names are page indices as strings, matching the combo indices used by the item
		// listener.
		add(regCardPanel, constraints, 0, 1, 1, 3);
		// The first call adds the initial panel. regPanel is not yet a child, so the remove inside
		// does nothing.
		addRegPanel(regPanel);

		// addRegPanel left fill, weights and insets changed, so they are reset here before placing
		// the glue.
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.weightx = 1000.0;
		constraints.weighty = 0.0;
		// The very large weightx makes this glue take nearly all spare width, keeping the buttons
		// at their natural size.
		add(Box.createHorizontalGlue(), constraints, 1, 2, 1, 1);

		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.SOUTHEAST;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.ipadx = 0;

		add(btnReadAll, constraints, 3, 3, 1, 1);
		add(comboBoxBoards, constraints, 2, 3, 1, 1);


		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(btnRead, constraints, 3, 2, 1, 1);
		constraints.weightx = 10.0;
		// Raising weightx between the Read and Write placements gives their columns different
		// shares of extra width.
		add(btnWrite, constraints, 2, 2, 1, 1);
		constraints.weightx = 100.0;

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new java.awt.Insets(1, 0, 1, 0);

		// The log panel spans all four columns in the bottom row with thin vertical insets.
		LogPanel lp = GeneralLogger.createLogPanel(this);
		add(lp,constraints, 0, 4, 4, 1);
	}


	private void addRegPanel(JPanel p){
		// Resets every constraint field this placement relies on, because the shared object holds
		// whatever the previous add left.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weighty = 10.0;
		constraints.insets = new java.awt.Insets(5, 5, 5, 5);
		// The old panel is swapped for the new one in the same cell. revalidate and repaint are
		// needed because the frame is already laid out.
		remove(regPanel);
		regPanel = p;
		add(p, constraints, 1, 0, 4, 2);
		this.revalidate();
		this.repaint();
	}

	private void addActionListeners(){
		// Every cached panel is refreshed on any model change, not only the visible one, so panels
		// shown later are already current.
		eepromModel.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				for(String s:mapRegPanels.keySet()){
					mapRegPanels.get(s).setValue(eepromModel.getValue(s));
				}
			}
		});

		// One action object serves both the button and the menu item. It needs a listed device and
		// a started programmer, otherwise it only logs a warning.
		AbstractAction actionReadAll = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (!hasConnectedBoards()) {
					log.warning(localize.getRes("log_no_device"));
					return;
				}
				if(!programmerControl.isStarted()){
					log.warning(localize.getRes("log_not_started"));
					return;
				}
				programmerControl.readAllRegisters();	
			}
		};
		btnReadAll.addActionListener(actionReadAll);
		menu.menuItemReadAll.addActionListener(actionReadAll);

		AbstractAction actionRead = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				if (!hasConnectedBoards()) {
					log.warning(localize.getRes("log_no_device"));
					return;
				}				
				if(!programmerControl.isStarted()){
					log.warning(localize.getRes("log_not_started"));
					return;
				}
				// Reads the register whose panel is currently displayed.
				programmerControl.readRegister(((RegPanel)regPanel).getTitle());
				
			}
		};

		btnRead.addActionListener(actionRead);
		menu.menuItemRead.addActionListener(actionRead);

		AbstractAction actionWrite = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!hasConnectedBoards()) {
					log.warning(localize.getRes("log_no_device"));
					return;
				}				
				if(!programmerControl.isStarted()){
					log.warning(localize.getRes("log_not_started"));
					return;
				}
				// Writes the displayed register's value from eepromModel through the controller.
				programmerControl.writeRegister(((RegPanel) regPanel).getTitle());
			}
		};
		btnWrite.addActionListener(actionWrite);
		menu.menuItemWrite.addActionListener(actionWrite);
	}

	/**
	 * Меняет состояние пунктов меню, в зависимости от состояния подключения программатора
	 * @param started состояние котнроллера программатора
	 */
	public void switchProgrammer(boolean started){
		// Only the menu state changes: the start/stop caption and whether the interface items are
		// enabled.
		menu.setItemStartStopValue(started);
	}

	/**
	 * Sets position and span on the given constraints object and keeps its other fields. The
	 * object is mutated, not copied.
	 */
	private void add(Component c,GridBagConstraints constraints,int x,int y,int w,int h){
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridheight = h;
		constraints.gridwidth = w;
		add(c,constraints);
	}

	/**
	 * Устанавливает управлятель программатором
	 * @param programmerControl управлятель программатором
	 */
	public void setProgrammerControl(ProgrammerControl programmerControl){
		this.programmerControl = programmerControl;

	}

	/**
	 * Устанавливает слушателя пункта меню с углом
	 * @param l слушатель
	 */
	public void setMenuAngleListener(ActionListener l){
		listenerMenuAngle = l;		
	}

	/**
	 * Устанавливает слушателя пункта меню с графиком
	 * @param l слушатель
	 */
	public void setMenuPlotListener(ActionListener l){
		listenerMenuPlot = l;
	}




	/**
	 * Добавляет слушателя в набор слушателей, оповещаемых о действиях над eeprom файлом
	 * @param l слушатель
	 */
	public void addEepromFileListener(EepromFileActionListener l){
		eepromFileActionListeners.add(l);
	}

	/**
	 * Удаляет слушателя из набора
	 * @param l слушатель
	 */
	public void removeEepromFileListener(EepromFileActionListener l){
		eepromFileActionListeners.remove(l);
	}

	/**
	 * Listeners run synchronously on the calling thread. The comment is the programmator title,
	 * and save tells saving from opening.
	 */
	private void fireEepromFileEvent(String comment,File file,boolean save){
		EepromFileEvent event = new EepromFileEvent(file, comment, save,this);
		for(EepromFileActionListener l:eepromFileActionListeners){
			l.actionPerformed(event);
		}
	}

	/**
	 * Окрашивает регистр в цвет ошибки
	 * @param regTitle название регистра
	 */
	public void setErrorReg(String regTitle){
		// The title must exist in regViews. Only the current page's table is repainted; other
		// pages show the color when they are next painted.
		regViews.getView(regTitle).getComponent().setBackground(errorColor);
		regTables[currentPageNum].repaint();
	}

	/**
	 * Убирает цвет ошибки, если он был назначен регистру
	 * @param regTitle название регистра
	 */
	public void clearErrorReg(String regTitle){
		regViews.getView(regTitle).getComponent().setBackground(defaultColor);
		regTables[currentPageNum].repaint();
	}
	
	/**
	 * On a click, shows the panel for the first selected row, creating it on first use and caching
	 * it in mapRegPanels.
	 */
	private class RegTableMouseAdapter extends MouseAdapter {
		
		private int page;
		public RegTableMouseAdapter(int page) {
			this.page = page;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			int[] rows = regTables[page].getSelectedRows();
			if (rows.length == 0) {
				return;
			}
			int row = rows[0];
			// Column 0 holds the register title, which keys both eepromModel and mapRegPanels.
			String regTitle = (String) regTableModels[page].getValueAt(row, 0);
			if (mapRegPanels.get(regTitle) == null) {
				Reg reg = eepromModel.getReg(regTitle);
				mapRegPanels.put(regTitle,createNewRegPanel(reg.getLength(),reg.getTitle(),eepromModel.getValue(reg.getTitle()),reg.isReadonly()));
			}
			addRegPanel(mapRegPanels.get(regTitle));
		}
	}

	

	/**
	 * Menu bar of the frame. The outer class reaches its Read, ReadAll and Write items directly to
	 * attach the shared actions. It relabels itself on locale changes.
	 */
	private class MainMenu extends JMenuBar implements ChangeLocaleListener{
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
		private JMenuItem menuItemExit = new JMenuItem();
		private JMenu menuOptions;
		private JMenu menuLanguage;
		private JRadioButtonMenuItem menuItemEnglish;
		private JRadioButtonMenuItem menuItemRussian;
		private JMenu menuHardware;
		private JRadioButtonMenuItem itemOwi;
		private JRadioButtonMenuItem itemSpi;
		private JRadioButtonMenuItem itemSsi;
		private JMenuItem menuItemBreak;

		public MainMenu(){
			menuItemExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
					KeyEvent.CTRL_DOWN_MASK));
			menuFile = new JMenu();
			menuFile.add(menuItemSave);
			menuFile.add(menuItemOpen);
			menuFile.add(new JSeparator());
			menuFile.add(menuItemExit);

			menuItemPlot = new JMenuItem();
			menuItemPlot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,
					KeyEvent.CTRL_DOWN_MASK));
			menuItemAngle = new JMenuItem();
			menuItemAngle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,
					KeyEvent.CTRL_DOWN_MASK));
			menuWindow = new JMenu();
			menuWindow.add(menuItemPlot);
			menuWindow.add(menuItemAngle);
			menuItemAbout = new JMenuItem();
			menuItemLog = new JMenuItem();
			menuHelp = new JMenu();
			menuHelp.add(menuItemAbout);
			menuHelp.add(menuItemLog);

			menuItemStartProgrammer = new JMenuItem();
			menuItemStartProgrammer.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
			menuItemRead = new JMenuItem();
			menuItemRead.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
					KeyEvent.CTRL_DOWN_MASK));
			menuItemReadAll = new JMenuItem();
			menuItemReadAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
					KeyEvent.CTRL_DOWN_MASK));
			menuItemWrite = new JMenuItem();
			menuItemWrite.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
					KeyEvent.CTRL_DOWN_MASK));

			menuItemBreak = new JMenuItem();
			menuItemBreak.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK));
			menuProgrammer = new JMenu();			
			menuProgrammer.add(menuItemStartProgrammer);
			menuProgrammer.add(menuItemRead);
			menuProgrammer.add(menuItemReadAll);
			menuProgrammer.add(menuItemWrite);
			menuProgrammer.addSeparator();
			menuProgrammer.add(menuItemBreak);

			menuItemRussian = new JRadioButtonMenuItem();
			menuItemEnglish = new JRadioButtonMenuItem();
			ButtonGroup btnGroupLanguage = new ButtonGroup();
			btnGroupLanguage.add(menuItemRussian);
			btnGroupLanguage.add(menuItemEnglish);
			// The radio selection follows the saved language: "ru" selects Russian, any other
			// value selects English.
			if (preferences.getLanguage().equals("ru")) {
				menuItemRussian.setSelected(true);
			} else {
				menuItemEnglish.setSelected(true);
			}
			// The initial setSelected above runs before these listeners exist, so building the
			// menu does not switch the locale again.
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

			JLabel lblHardware = new JLabel();
			// Shows the interface name at startup; the hardware handlers update this label.
			lblHardware.setText(preferences.getHardwareInterface().name());

			menuHardware = createMenuHardware(lblHardware);

			add(menuFile);
			add(menuWindow);
			add(menuProgrammer);
			add(menuHardware);
			add(menuOptions);
			add(menuHelp);
			add(Box.createHorizontalGlue());
			add(lblHardware);
			add(Box.createHorizontalStrut(10));

			setText();
			addActionListeners();
		}

		private JMenu createMenuHardware(JLabel lbl){
			itemOwi = new JRadioButtonMenuItem("OWI");
			itemSpi = new JRadioButtonMenuItem("SPI");
			itemSsi = new JRadioButtonMenuItem("SSI");
			ButtonGroup group = new ButtonGroup();
			group.add(itemOwi);
			group.add(itemSpi);
			group.add(itemSsi);
			// Switching on an enum needs hardware to be non-null. SPI and SSI select their items,
			// and OWI or anything else selects OWI.
			switch (hardware) {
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

			// Each handler sets the field, updates the label, logs the choice and sets Write and
			// Read All. Only SSI disables them.
			itemOwi.addActionListener(evt -> {
				hardware = HardwareInterface.OWI;
				lbl.setText(hardware.name());
				log.info(MessageFormat.format(
						localize.getRes("log_interface_selected"), hardware.name()));
				btnWrite.setEnabled(true);
				btnReadAll.setEnabled(true);
			});

			itemSpi.addActionListener(evt -> {
				hardware = HardwareInterface.SPI;
				lbl.setText(hardware.name());				
				log.warning(localize.getRes("log_spi_warning"));
				log.info(MessageFormat.format(
						localize.getRes("log_interface_selected"), hardware.name()));
				btnWrite.setEnabled(true);
				btnReadAll.setEnabled(true);
			});

			itemSsi.addActionListener(evt -> {
				hardware = HardwareInterface.SSI;
				lbl.setText(hardware.name());				
				log.warning(localize.getRes("log_ssi_warning"));
				log.info(MessageFormat.format(
						localize.getRes("log_interface_selected"), hardware.name()));
				
				btnWrite.setEnabled(false);
				btnReadAll.setEnabled(false);
			});

			
			JMenu menu = new JMenu();			
			menu.add(itemOwi);
			menu.add(itemSpi);
			menu.add(itemSsi);
			return menu;
		}

		@Override
		public void localeChanged(){
			setText();
		}

		private void setText(){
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
			menuItemBreak.setText(localize.getRes("break"));
			menuHardware.setText(localize.getRes("menuHardware"));
			// The start/stop caption is localized too, so it is reapplied here. programmerControl
			// is still null during construction, so the first call shows the start caption.
			setItemStartStopValue(programmerControl != null
					&& programmerControl.isStarted());

		}
		
		private void setItemStartStopValue(boolean started){
			// While the programmer runs, the interface items are disabled so hardware cannot
			// change during a session.
			if(!started){
				menuItemStartProgrammer.setText(localize
						.getRes("startProg"));
				itemOwi.setEnabled(true);
				itemSpi.setEnabled(true);
				itemSsi.setEnabled(true);
			} else {
				menuItemStartProgrammer.setText(localize
						.getRes("stopProg"));
				itemOwi.setEnabled(false);
				itemSpi.setEnabled(false);
				itemSsi.setEnabled(false);
			}
		}

		private void addActionListeners(){
			menuItemSave.addActionListener(evt ->{
				JFileChooser chooser = new JFileChooser(
						preferences.getEepromPath());
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// FileFilter here is this package's class, whose ext field supplies the suffix
				// used below.
				FileFilter filter = new FileFilter(".eeprom", "EEPROM Files");
				chooser.setFileFilter(filter);
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
				if (chooser.showSaveDialog(MainFrame.this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File f = chooser.getSelectedFile();
				// The suffix is added when missing, ignoring case. For example, "dump" becomes
				// "dump.eeprom", while "DUMP.EEPROM" is kept.
				if (!f.getName().toLowerCase().endsWith(filter.ext)) {
					f = new File(f.getAbsoluteFile() + filter.ext);
				}
				// The full file path is stored and later passed to the chooser as its starting
				// location.
				preferences.setEepromPath(f.getAbsolutePath());
				fireEepromFileEvent(eepromModel.getProgrammatorTitle(), f, true);
			});

			menuItemOpen.addActionListener(evt -> {
				JFileChooser chooser = new JFileChooser(
						preferences.getEepromPath());
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				FileFilter filter = new FileFilter(".eeprom", "EEPROM Files");
				chooser.setFileFilter(filter);
				chooser.setDialogType(JFileChooser.OPEN_DIALOG);
				if (chooser.showOpenDialog(MainFrame.this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File f = chooser.getSelectedFile();
				// The path is remembered only for an existing file. The event fires either way, so
				// listeners receive nonexistent files too.
				if (f.exists()) {
					preferences.setEepromPath(f.getAbsolutePath());
				}
				fireEepromFileEvent(eepromModel.getProgrammatorTitle(), f, false);
			});


			menuItemExit.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Exits through System.exit, which does not dispatch windowClosing, so the
					// preference-saving listener does not run on this path.
					System.exit(0);
				}
			});
			menuItemAngle.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if(listenerMenuAngle != null){
						// The callback is invoked with a null event, so registered listeners must
						// not read it.
						listenerMenuAngle.actionPerformed(null);
					}
				}
			});
			menuItemPlot.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if(listenerMenuPlot != null){
						listenerMenuPlot.actionPerformed(null);
					}
				}
			});
			menuItemAbout.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JOptionPane.showMessageDialog(MainFrame.this,
							localize.getRes("about_msg"), localize.getRes("about"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
			menuItemLog.addActionListener(l -> {
				// Opens the log path with the desktop's default handler. Any failure, including an
				// unsupported desktop, is logged as a warning.
				String str = Main.getPreferences().getLogPath();
				try {
					Desktop.getDesktop().open(new File(str));
				} catch (Exception ex) {
					log.warning(ex.toString());
				}
			});

			menuItemStartProgrammer.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!hasConnectedBoards()) {
						log.warning(localize.getRes("log_no_device"));
						return;
					}
					// Toggles the programmer: it starts with the currently selected interface, or
					// stops it if already running.
					if (!programmerControl.isStarted()) {
						programmerControl.startProgrammer(hardware);
					} else {
						programmerControl.stopProgrammer();
					}
				}
			});
			menuItemBreak.addActionListener(evt -> {
				if (!hasConnectedBoards()) {
					log.warning(localize.getRes("log_no_device"));
					return;
				}
				if(!programmerControl.isStarted()){
					log.warning(localize.getRes("log_not_started"));
					return;
				}
				// Breaking the connection requires a listed device and a started programmer, like
				// Read and Write.
				programmerControl.breakConnection();
			});
		}

	}

}

/*
 * Window that shows seven registers of an EepromModel. OutY and OutX are converted by
 * BytesConverter using each register's length, Zout and ANGLE_OUT are shown as they are in
 * read-only fields, and the three bits ELOAD_READY, OTR_Y and OTR_X are shown as green or red
 * icons. Each model change rereads all seven values and redraws them. A toggle button starts every
 * registered TimerListener with those seven names and stops them again, and ErrorReg calls mark
 * single registers orange or clear them. Locale changes retitle the window and the button.
 */
package idm.ftdi.programmator.view.plot;

import arto.byteswork.BytesConverter;
import arto.guiutilities.SmartFrame;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import idm.fonts.Fonts;
import idm.ftdi.eeprom.controller.TimerListener;
import idm.ftdi.eeprom.model.EepromModel;
import idm.start.Main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class AngleFrame extends JFrame implements ErrorReg, ChangeLocaleListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Icons are read again from these URLs on every redraw rather than being cached, so each
	 * indicator update costs one image read.
	 */
	private final URL urlIconGreen = AngleFrame.class.getResource("/idm/ftdi/programmator/view/images/circle_green.png");
	private final URL urlIconRed = AngleFrame.class.getResource("/idm/ftdi/programmator/view/images/circle_red.png");
	private final URL urlIconOrange = AngleFrame.class.getResource("/idm/ftdi/programmator/view/images/circle_orange.png");
	
	private JToggleButton btnStart;
	
	private EepromModel model;
	
	private JLabel sinRegLabel;
	private JLabel cosRegLabel;
	private JLabel cordicOutLabel;
	private JLabel angDigLabel;
	private JLabel eloadLabel;
	private JLabel otrYLabel;
	private JLabel otrXLabel;
	private JTextField sinRegField;
	private JTextField cosRegField;
	private JTextField cordicOutField;
	private JTextField angDigField;
	private JLabel eloadInd;
	private JLabel otrYInd;
	private JLabel otrXInd;
	
	/**
	 * Listeners are driven only by the toggle button, so nothing polls the device until the user
	 * presses it.
	 */
	private ArrayList<TimerListener> timerListeners;
	
	// Размеры окна
	private final int DEFAULT_WIDTH = 400;
	private final int DEFAULT_HEIGHT = 470;
	
	// Объект локализации
	private ResBundle localize;
	
	// Названия регистров, которые будут обновляться по таймеру
	private final List<String> timerRegisters = Stream.of("OutY", "OutX", "Zout", "ANGLE_OUT", "ELOAD_READY", "OTR_Y", "OTR_X").collect(Collectors.toList());
	
	public AngleFrame(EepromModel model, JFrame owner) {
		// The window is attached to the left side of its owner before its bounds are set from the
		// saved preferences.
		SmartFrame.glue(this, owner, SwingConstants.LEFT);
		setWindowProperties();
		// Objects
		localize = LocalizedResourceSet.current().newBundle(this.getClass());
		LocalizedResourceSet.current().addChangeLocaleListener(this);
		timerListeners = new ArrayList<TimerListener>();
		this.model = model;
		// Methods
		createComp();
		// Registered after createComp so the fields and icons already exist when the first change
		// event redraws them.
		model.addChangeListener(l -> setValue());
		setComp();
		// Needs btnStart from createComp, since the button text depends on its selected state.
		localeChanged();
		// Fills the fields and icons from the model's current values before the window is shown,
		// without waiting for a change event.
		setValue();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				btnStart.requestFocusInWindow();
			}
		});
	}
	
	/**
	 * Задаёт параметры окна
	 */
	private void setWindowProperties() {
		Rectangle rect = Main.getPreferences().getAngleWindowBounds();
		// A negative saved x means no position was stored, so the default size is centred on
		// screen; on a 1920x1080 screen that gives x = (1920-400)/2 = 760 and y = (1080-470)/2 =
		// 305.
		if (rect.x < 0) {
			Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
			setBounds((scrSize.width - DEFAULT_WIDTH) / 2, (scrSize.height - DEFAULT_HEIGHT) / 2, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		} else setBounds(rect);
		setResizable(false);
	}
	
	/*
	 * ChangeLocaleListener (non-Javadoc)
	 * @see arto.locale.ChangeLocaleListener#localeChanged()
	 */
	@Override
	public void localeChanged() {
		setTitle(localize.getRes("title"));// Название окна
		// Keeps the text matched to the toggle state, so a locale switch while polling still shows
		// "stop".
		if (btnStart.isSelected()) btnStart.setText(localize.getRes("stop"));// Кнопка
		else btnStart.setText(localize.getRes("start"));
	}
	
	private void createComp() {
		sinRegLabel = createLabel("OutY");
		cosRegLabel = createLabel("OutX");
		cordicOutLabel = createLabel("Zout");
		angDigLabel = createLabel("ANGLE_OUT");
		eloadLabel = createLabel("ELOAD_READY");
		otrYLabel = createLabel("OTR_Y");
		otrXLabel = createLabel("OTR_X");
		sinRegField = createField();
		cosRegField = createField();
		cordicOutField = createField();
		angDigField = createField();
		try {
			// All three indicators start green until setValue redraws them; if an image read fails
			// the catch leaves the label unset.
			eloadInd = new JLabel(new ImageIcon(ImageIO.read(urlIconGreen)));
			otrYInd = new JLabel(new ImageIcon(ImageIO.read(urlIconGreen)));
			otrXInd = new JLabel(new ImageIcon(ImageIO.read(urlIconGreen)));
		} catch (IOException e) { }
		btnStart = new JToggleButton();
		btnStart.setFont(Fonts.TEXT_FONT);
		btnStart.addActionListener(l -> {
			// Selecting starts only listeners not yet running, and deselecting stops only running
			// ones, so repeated clicks never start or stop a listener twice.
			if (btnStart.isSelected()) {
				btnStart.setText(localize.getRes("stop"));
				for (TimerListener tl : timerListeners) {
					if (!tl.isStarted()) tl.start(timerRegisters);
				}
			} else {
				btnStart.setText(localize.getRes("start"));
				for (TimerListener tl : timerListeners) {
					if (tl.isStarted()) tl.stop();
				}
			}
		});
	}
	
	private JLabel createLabel(String text) {
		return new JLabel(text);
	}
	
	private JTextField createField() {
		JTextField field = new JTextField();
		field.setEditable(false);
		field.setHorizontalAlignment(JTextField.RIGHT);
		return field;
	}
	
	/**
	 * Устанавливает значок индикатора соответствующий состоянию бита ELOAD
	 * @param ready	true - бит в состоянии 1; false - в состоянии 0
	 */
	private void setEloadInd(boolean ready) {
		// Value 1 gives ready = true and error = false, so the icon is green; value 0 gives a red
		// icon.
		setInd(eloadInd, !ready);// Инвертировано так как ELOAD_READY инвертирована
	}
	
	/**
	 * Устанавливает значок индикатора соответствующий состоянию бита OTRY
	 * @param error	true - бит в состоянии 1; false - в состоянии 0
	 */
	private void setOtrYInd(boolean error) {
		setInd(otrYInd, error);
	}
	
	/**
	 * Устанавливает значок индикатора соответствующий состоянию бита OTRX
	 * @param error	true - бит в состоянии 1; false - в состоянии 0
	 */
	private void setOtrXInd(boolean error) {
		setInd(otrXInd, error);
	}
	
	/**
	 * Устанавливает значок индикатора
	 * @param error	true - ошибка; false - норма
	 */
	private void setInd(JLabel label, boolean error) {
		// Any read failure is swallowed and the label keeps its previous icon.
		URL iconUrl = error ? urlIconRed : urlIconGreen;
		try {
			label.setIcon(new ImageIcon(ImageIO.read(iconUrl)));
		} catch (IOException e) { }
	}
	
	/**
	 * Устанавливает состояние индикатора ошибки - оранжевый
	 */
	private void setEloadError() {
		try {
			// Orange marks an error on the register itself and overrides whatever the bit value
			// showed, until clearError redraws the icon from the model.
			eloadInd.setIcon(new ImageIcon(ImageIO.read(urlIconOrange)));
		} catch (IOException e) { }
	}
	
	/**
	 * Устанавливает состояние индикатора ошибки - оранжевый
	 */
	private void setOtrYError() {
		try {
			otrYInd.setIcon(new ImageIcon(ImageIO.read(urlIconOrange)));
		} catch (IOException e) { }
	}
	
	/**
	 * Устанавливает состояние индикатора ошибки - оранжевый
	 */
	private void setOtrXError() {
		try {
			otrXInd.setIcon(new ImageIcon(ImageIO.read(urlIconOrange)));
		} catch (IOException e) { }
	}
	
	/**
	 * Column 0 holds the seven names, column 1 the matching fields or icons in the same row, and
	 * row 7 holds the button in column 1.
	 */
	private void setComp() {
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		// Присоединение компонент
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 10;
		constraints.weighty = 10;
		constraints.insets = new Insets(5, 5, 5, 5);
		add(sinRegLabel, constraints, 0, 0, 1, 1);
		add(cosRegLabel, constraints, 0, 1, 1, 1);
		add(cordicOutLabel, constraints, 0, 2, 1, 1);
		add(angDigLabel, constraints, 0, 3, 1, 1);
		add(eloadLabel, constraints, 0, 4, 1, 1);
		add(otrYLabel, constraints, 0, 5, 1, 1);
		add(otrXLabel, constraints, 0, 6, 1, 1);
		constraints.weightx = 10;
		// Zero vertical weight keeps the field rows from stretching in height; the extra height
		// goes to the label rows, which were added with weighty 10.
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(sinRegField, constraints, 1, 0, 1, 1);
		add(cosRegField, constraints, 1, 1, 1, 1);
		add(cordicOutField, constraints, 1, 2, 1, 1);
		add(angDigField, constraints, 1, 3, 1, 1);
		add(eloadInd, constraints, 1, 4, 1, 1);
		add(otrYInd, constraints, 1, 5, 1, 1);
		add(otrXInd, constraints, 1, 6, 1, 1);
		// Кнопка старт/стоп
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		// With no fill and zero weight the button keeps its preferred size and sits at the right
		// edge of its cell.
		constraints.anchor = GridBagConstraints.EAST;
		add(btnStart, constraints, 1, 7, 1, 1);
	}
	
	private void setValue() {
		// The register length from the model is passed along with the raw value, so the conversion
		// depends on how wide OutY is defined there.
		String str = Integer.toString(BytesConverter.intAsDecSigned(model.getValue("OutY"), model.getReg("OutY").getLength()));
		sinRegField.setText(str);
		str = Integer.toString(BytesConverter.intAsDecSigned(model.getValue("OutX"), model.getReg("OutX").getLength()));
		cosRegField.setText(str);
		str = Integer.toString(model.getValue("Zout"));
		cordicOutField.setText(str);
		str = Integer.toString(model.getValue("ANGLE_OUT"));
		angDigField.setText(str);
		
		// Each bit counts as set only when its value equals exactly 1; any other value is treated
		// as 0.
		setEloadInd(model.getValue("ELOAD_READY") == 1);
		setOtrYInd(model.getValue("OTR_Y") == 1);
		setOtrXInd(model.getValue("OTR_X") == 1);
	}
	
	/**
	 * Устанавливает состояние кнопки запуск/останов.
	 * @param b	true - кнопка доступна; false - недоступна
	 */
	public void setEnabledButton(boolean b) {
		// With b false and the button selected, nothing changes. With b false and the button
		// deselected, the button is disabled. With b true, the button is enabled, and if it was
		// selected doClick deselects it, which runs the action listener and stops the running
		// timers.
		if ((!btnStart.isSelected()) || b) {
			btnStart.setEnabled(b);
			if (btnStart.isSelected())
				btnStart.doClick();
		}
	}
	
	public void addListener(TimerListener listener) {
		timerListeners.add(listener);
	}
	
	public void removeListener(TimerListener listener) {
		timerListeners.remove(listener);
	}
	
	/**
	 * The constraints object is shared and mutated, so each call overwrites grid position and span
	 * while keeping the weights and fill set before it.
	 */
	private void add(Component c, GridBagConstraints constraints, int x, int y, int w, int h) {
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridheight = h;
		constraints.gridwidth = w;
		getContentPane().add(c, constraints);
	}
	
	/*
	 * ErrorReg (non-Javadoc)
	 * @see idm.ftdi.programmator.view.plot.ErrorReg#setError(java.lang.String)
	 */
	@Override
	public void setError(String regName) {
		// Names other than the seven registers fall through the switch and are ignored.
		switch (regName) {
			case "OutY":
				sinRegField.setBackground(Color.orange);
				break;
			case "OutX":
				cosRegField.setBackground(Color.orange);
				break;
			case "Zout":
				cordicOutField.setBackground(Color.orange);
				break;
			case "ANGLE_OUT":
				angDigField.setBackground(Color.orange);
				break;
			case "ELOAD_READY":
				setEloadError();
				break;
			case "OTR_Y":
				setOtrYError();
				break;
			case "OTR_X":
				setOtrXError();
				break;
		}
	}
	
	/*
	 * ErrorReg (non-Javadoc)
	 * @see idm.ftdi.programmator.view.plot.ErrorReg#clearError(java.lang.String)
	 */
	@Override
	public void clearError(String regName) {
		// Fields get the frame's background back. Bit indicators are redrawn from the register's
		// current value.
		switch (regName) {
			case "OutY":
				sinRegField.setBackground(getBackground());
				break;
			case "OutX":
				cosRegField.setBackground(getBackground());
				break;
			case "Zout":
				cordicOutField.setBackground(getBackground());
				break;
			case "ANGLE_OUT":
				angDigField.setBackground(getBackground());
				break;
			case "ELOAD_READY":
				setEloadInd(model.getValue("ELOAD_READY") == 1);
				break;
			case "OTR_Y":
				setOtrYInd(model.getValue("OTR_Y") == 1);
				break;
			case "OTR_X":
				setOtrXInd(model.getValue("OTR_X") == 1);
				break;
		}
	}
	
	/*
	 * ErrorReg (non-Javadoc)
	 * @see idm.ftdi.programmator.view.plot.ErrorReg#setError(java.util.ArrayList)
	 */
	@Override
	public void setError(ArrayList<String> regsNames) {
		// Applies the single-name version to each entry in order; an empty list changes nothing.
		for (String str : regsNames)
			setError(str);
	}
	
	/*
	 * ErrorReg (non-Javadoc)
	 * @see idm.ftdi.programmator.view.plot.ErrorReg#clearError(java.util.ArrayList)
	 */
	@Override
	public void clearError(ArrayList<String> regsNames) {
		for (String str : regsNames)
			clearError(str);
	}
	
}

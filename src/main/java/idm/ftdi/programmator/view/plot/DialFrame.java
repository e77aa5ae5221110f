/*
 * Window that shows the ANGLE_OUT register of an EepromModel both on a Plot chart and as a number
 * in a read-only field. Each model change passes the register's current value to setValue, which
 * updates the chart and the field together. A toggle button starts every registered TimerListener
 * with ANGLE_OUT as the only register and stops them when it is released, and ErrorReg calls turn
 * the field orange or restore it. Locale changes retitle the window and the button.
 */
package idm.ftdi.programmator.view.plot;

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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class DialFrame extends JFrame implements ErrorReg, ChangeLocaleListener {
	
	private static final long serialVersionUID = 1L;
	
	private Plot plotPanel;
	private JToggleButton btnStart;
	private JLabel label;
	private JTextField textField;
	
	private ArrayList<TimerListener> timerListeners;
	
	// Размеры окна
	private final int DEFAULT_WIDTH = 400;
	private final int DEFAULT_HEIGHT = 470;
	
	// Объект локализации
	private ResBundle localize;
	
	// Названия регистров, которые будут обновляться по таймеру
	private List<String> timerRegisters;
	
	public DialFrame(EepromModel model, JFrame owner) {
		// Registers
		String mainRegister = "ANGLE_OUT";
		timerRegisters = new ArrayList<String>();
		timerRegisters.add(mainRegister);
		// Setup
		model.addChangeListener(l -> setValue(model.getValue(mainRegister)));
		// The window is attached to the right side of its owner, opposite the side AngleFrame
		// uses.
		SmartFrame.glue(this, owner, SwingConstants.RIGHT);
		setWindowProperties();
		// Objects
		localize = LocalizedResourceSet.current().newBundle(this.getClass());
		LocalizedResourceSet.current().addChangeLocaleListener(this);
		timerListeners = new ArrayList<TimerListener>();
		// Methods
		createComp();
		setComp();
		localeChanged();
		// Starts the chart and field at 0 rather than reading the model, so the register's value
		// appears only after the first change event.
		setValue(0);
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
		Rectangle rect = Main.getPreferences().getPlotWindowBounds();
		// A negative saved x means no stored position, so the default 400x470 size is centred on
		// screen.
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
		if (btnStart.isSelected()) btnStart.setText(localize.getRes("stop"));// Кнопка
		else btnStart.setText(localize.getRes("start"));
	}
	
	private void createComp() {
		plotPanel = new Plot(0, 8191, 1023.875);
		label = new JLabel("Data");
		label.setFont(Fonts.TEXT_FONT.deriveFont(24f));
		textField = new JTextField();
		textField.setEditable(false);
		textField.setFont(Fonts.DIGIT_FONT.deriveFont(24f));
		textField.setHorizontalAlignment(JTextField.RIGHT);
		btnStart = new JToggleButton();
		btnStart.setFont(Fonts.TEXT_FONT);
		// Starts only listeners not yet running and stops only running ones, each time passing the
		// single-register list.
		btnStart.addActionListener(l -> {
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
		// The chart spans all three columns of row 0 and gets the vertical weight, so it takes the
		// extra height.
		add(plotPanel.getChartPanel(), constraints, 0, 0, 3, 1);
		constraints.weightx = 10;
		constraints.weighty = 0;
		add(textField, constraints, 1, 1, 1, 1);
		constraints.weightx = 0;
		// Zero horizontal weight keeps the label and the button at their own width, so row 1's
		// extra width goes to the text field.
		add(label, constraints, 0, 1, 1, 1);
		add(btnStart, constraints, 2, 1, 1, 1);
		// The minimum width of 75 keeps the button from being squeezed narrower than that when row
		// 1 is short of space.
		btnStart.setMinimumSize(new Dimension(75, 1));
	}
	
	/**
	 * Устанавливает значение
	 * @param value	отображаемое значение
	 */
	public void setValue(double value) {
		plotPanel.setValue(value);
		textField.setText(Double.toString(value));
	}
	
	/**
	 * Устанавливает состояние кнопки запуск/останов.
	 * @param b	true - кнопка доступна; false - недоступна
	 */
	public void setEnabledButton(boolean b) {
		// With b false and the button selected, nothing changes. With b true and the button
		// selected, doClick deselects it and stops the timers after enabling it.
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
	
	private void add(Component c, GridBagConstraints constraints, int x, int y, int w, int h) {
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridheight = h;
		constraints.gridwidth = w;
		getContentPane().add(c, constraints);
	}
	
	@Override
	public void setError(String regName) {
		// Only ANGLE_OUT is shown here, so any other register name is ignored.
		switch (regName) {
			case "ANGLE_OUT":
				textField.setBackground(Color.orange);
				break;
		}
	}
	
	@Override
	public void clearError(String regName) {
		switch (regName) {
			case "ANGLE_OUT":
				// The field is restored to the frame's background colour, not to its own earlier
				// colour.
				textField.setBackground(getBackground());
				break;
		}
	}
	
	@Override
	public void setError(ArrayList<String> regsNames) {
		// Applies the single-name version to each name in order; names other than ANGLE_OUT have
		// no effect.
		for (String str : regsNames)
			setError(str);
	}
	
	@Override
	public void clearError(ArrayList<String> regsNames) {
		for (String str : regsNames)
			clearError(str);
	}
	
}

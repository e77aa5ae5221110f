/*
 * Adds a number-format choice (signed int, unsigned int, float) under the Y and X axis panels of
 * the string-source plot dialog, and keeps the dialog's settings in the application preferences.
 * The superclass constructor builds the axis panels through the overridden createAxisYPanel and
 * createAxisXPanel, which create the format combos, so they already exist when this constructor
 * sizes and labels them. Settings are loaded when the dialog is built and saved after OK.
 * getDataType and setDataType translate between combo indexes and BytesFormat values, and the
 * controller calls getDataType when it builds each plot's data source.
 */
package idm.ftdi.programmer.plot;

import arto.byteswork.BytesFormat;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;
import arto.plot.PlotDialog;
import arto.plot.PlotDialogStringSrc;
import arto.plot.PlotDomainType;

import idm.start.Main;
import idm.start.MainPreferences;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegPlotDialog extends PlotDialogStringSrc {

	/**
	 * These components are assigned during the superclass constructor by the axis panel overrides,
	 * so the fields must have no initializers: a Java field initializer runs after super() and
	 * would reset them to null.
	 */
	private JLabel lblDataTypeY;
	private JComboBox<String> comboDataTypeY;
	private JLabel lblDataTypeX;
	private JComboBox<String> comboDataTypeX;
	
	/**
	 * Still null while the superclass constructor runs; the combo listeners that use it only fire
	 * on later events.
	 */
	private ResBundle localize;
	MainPreferences preferences;
	
	public RegPlotDialog(JFrame owner, Type type, int side, int extraDim) {
		super(owner, type, side, extraDim);
		
		localize = LocalizedResourceSet.current().newBundle(RegPlotDialog.class);
		preferences = Main.getPreferences();
		
		setMinimumSize(new Dimension(380, 380));
		// Gives the format combos and the inherited period, points and axis controls a common size
		// of 110 by 20 pixels.
		Dimension dim = new Dimension(110, 20);
		comboDataTypeY.setPreferredSize(dim);
		comboDataTypeX.setPreferredSize(dim);
		spinnerPeriod.setPreferredSize(dim);
		spinnerPoints.setPreferredSize(dim);
		comboAxisX.setPreferredSize(dim);
		
		lblDataTypeY.setText(localize.getRes("lbl_data_type_y"));
		// Matches the initial index 0 (signed); setValuesFromPreferences below may change the
		// selection, which fires the combo listener and updates this tooltip.
		comboDataTypeY.setToolTipText(localize.getRes("data_int_signed"));
		
		lblDataTypeX.setText(localize.getRes("lbl_data_type_x"));
		comboDataTypeX.setToolTipText(localize.getRes("data_int_signed"));
		
		setValuesFromPreferences();
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Resets the window to its preferred size on each close, so the next opening does
				// not keep a size from the last one.
				pack();
			}
		});
	}
	
    @Override
	protected void actionOk(Type dialogType) {
		super.actionOk(dialogType);
		// Settings are stored only on OK, after the superclass has processed it.
		saveValues2Preferences();
	}
	
	private void saveValues2Preferences() {
    	if (spinnerPeriod != null) preferences.setPlotDialogReadPeriod((Integer) spinnerPeriod.getValue());
    	if (spinnerPoints != null) preferences.setPlotDialogPoints((Integer) spinnerPoints.getValue());
    	if (textAxisY != null) preferences.setPlotDialogSrcY(textAxisY.getText());
    	if (textAxisX != null) preferences.setPlotDialogSrcX(textAxisX.getText());
    	if (comboAxisX != null) preferences.setPlotDialogDomainType(getDomainType(comboAxisX.getSelectedIndex()));
    	if (comboDataTypeX != null) preferences.setPlotDialogFormatX(getDataType(false));
    	if (comboDataTypeY != null) preferences.setPlotDialogFormatY(getDataType(true));

    }
	
	private void setValuesFromPreferences() {
		if (spinnerPeriod != null) spinnerPeriod.setValue(preferences.getPlotDialogReadPeriod());
    	if (spinnerPoints != null) spinnerPoints.setValue(preferences.getPlotDialogPoints());
    	if (textAxisY != null) {
			String src = preferences.getPlotDialogSrcY();
			// An empty stored source leaves the field's current text in place instead of clearing
			// it.
			if (!src.isEmpty()) textAxisY.setText(src);
		}
    	if (textAxisX != null) {
			String src = preferences.getPlotDialogSrcX();
			if (!src.isEmpty()) textAxisX.setText(src);
		}
    	if (comboAxisX != null) setDomainType(preferences.getPlotDialogDomainType());
    	// Selecting the stored format fires the combo's action listener, which also sets the
    	// matching tooltip.
    	if (comboDataTypeX != null) setDataType(preferences.getPlotDialogFormatX(), false);
    	if (comboDataTypeY != null) setDataType(preferences.getPlotDialogFormatY(), true);
    }

	private JPanel createNumberFormatPanelY() {
		lblDataTypeY = new JLabel();
		comboDataTypeY = new JComboBox<>();
		// The item order is what getDataType and setDataType rely on: index 0 signed, 1 unsigned,
		// 2 float.
		comboDataTypeY.addItem("INT SIGNED");
		comboDataTypeY.addItem("INT UNSIGNED");
		comboDataTypeY.addItem("FLOAT");
		comboDataTypeY.setSelectedIndex(0);
		
		// The tooltip describes the selected format in the current language; localeChanged fires
		// this listener again to refresh it.
		comboDataTypeY.addActionListener(evt -> {
			String tooltip;
			switch(comboDataTypeY.getSelectedIndex()) {
			case 0:
				tooltip = localize.getRes("data_int_signed"); break;
			case 1:
				tooltip = localize.getRes("data_int_unsigned"); break;
			case 2:
				tooltip = localize.getRes("data_float"); break;
			default:
				tooltip = ""; break;
			}
			comboDataTypeY.setToolTipText(tooltip);
		});
		
		// The label takes the spare width and the combo keeps its preferred size at the right
		// edge.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(lblDataTypeY, new GridBagConstraints(0, 0, 1, 1, 100, 0, 
	            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 5), 0, 0));
		panel.add(comboDataTypeY, new GridBagConstraints(1, 0, 1, 1, 0, 0, 
	            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
		
		return panel;
	}
	
	/**
	 * Same layout as the Y panel but with its own components, since each axis keeps its own
	 * selection.
	 */
	private JPanel createNumberFormatPanelX() {
		lblDataTypeX = new JLabel();
		comboDataTypeX = new JComboBox<>();
		comboDataTypeX.addItem("INT SIGNED");
		comboDataTypeX.addItem("INT UNSIGNED");
		comboDataTypeX.addItem("FLOAT");
		comboDataTypeX.setSelectedIndex(0);
		
		comboDataTypeX.addActionListener(evt -> {
			String tooltip;
			switch(comboDataTypeX.getSelectedIndex()) {
			case 0:
				tooltip = localize.getRes("data_int_signed"); break;
			case 1:
				tooltip = localize.getRes("data_int_unsigned"); break;
			case 2:
				tooltip = localize.getRes("data_float"); break;
			default:
				tooltip = ""; break;
			}
			comboDataTypeX.setToolTipText(tooltip);
		});
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(lblDataTypeX, new GridBagConstraints(0, 0, 1, 1, 100, 0, 
	            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 5), 0, 0));
		panel.add(comboDataTypeX, new GridBagConstraints(1, 0, 1, 1, 0, 0, 
	            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
		
		return panel;
	}
	
	@Override
	protected JPanel createAxisYPanel() {
		// Stacks the inherited Y-axis panel above the Y format row.
		JPanel oldPanel = super.createAxisYPanel();
		JPanel formatPanel = createNumberFormatPanelY();
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(oldPanel, new GridBagConstraints(0, 0, 1, 1, 100, 0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(formatPanel, new GridBagConstraints(0, 1, 1, 1, 100, 0, 
	            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		return panel;
	}
	
	@Override
	protected JPanel createAxisXPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		JPanel oldPanel = super.createAxisXPanel();
		JPanel formatPanel = createNumberFormatPanelX();
		// The X format only matters for a variable domain, where X is itself a register read, so
		// it stays hidden until the axis combo selects PlotDomainType.VARIABLE; revalidate lays
		// the panel out again after each visibility change.
		lblDataTypeX.setVisible(false);
		comboDataTypeX.setVisible(false);
		comboAxisX.addActionListener(evt -> {
			if (getDomainType(comboAxisX.getSelectedIndex()) == PlotDomainType.VARIABLE) {
				lblDataTypeX.setVisible(true);
				comboDataTypeX.setVisible(true);
			}
			else {
				lblDataTypeX.setVisible(false);
				comboDataTypeX.setVisible(false);
			}
			panel.revalidate();
		});
		panel.add(oldPanel, new GridBagConstraints(0, 0, 1, 1, 100, 0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(formatPanel, new GridBagConstraints(0, 1, 1, 1, 100, 0, 
	            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		return panel;
	}
	
	public void setDataType(BytesFormat format, boolean axisY) {
		// Any format other than DEC16_UNSIGN or FLOAT, including null and the 32-bit formats,
		// selects index 0, signed.
		int index = 0;
		if (format != null) {
			switch(format) {
			case DEC16_UNSIGN:
				index = 1;
				break;
			case FLOAT:
				index = 2;
				break;
			case DEC16_SIGN:
			default:
				break;
			}
		}
		if (axisY) comboDataTypeY.setSelectedIndex(index);
		else comboDataTypeX.setSelectedIndex(index);
	}

	/**
	 * Returns only the 16-bit integer formats or FLOAT; with no selection the combo reports index
	 * -1 and this returns null.
	 */
	public BytesFormat getDataType(boolean axisY) {
		int selectedIndex;
		if (axisY) selectedIndex = comboDataTypeY.getSelectedIndex();
		else selectedIndex = comboDataTypeX.getSelectedIndex();
		switch(selectedIndex) {
		case 0:
			return BytesFormat.DEC16_SIGN;
		case 1:
			return BytesFormat.DEC16_UNSIGN;
		case 2:
			return BytesFormat.FLOAT;
		default:
			return null;
		}
	}
	
	@Override
	public void localeChanged() {
		super.localeChanged();
		lblDataTypeY.setText(localize.getRes("lbl_data_type_y"));
		lblDataTypeX.setText(localize.getRes("lbl_data_type_x"));
		// Selecting the current index again fires the combo's action listener, which reloads the
		// tooltip in the new locale.
		comboDataTypeY.setSelectedIndex(comboDataTypeY.getSelectedIndex());
		comboDataTypeX.setSelectedIndex(comboDataTypeX.getSelectedIndex());
		revalidate();
	}
	
}

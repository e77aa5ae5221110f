/*
 * Draws both columns of a RegTable. A value cell is drawn by the row's RegView component itself,
 * the same component its editor wraps. The renderer puts the cell value into that component first,
 * unless the row is marked in error, in which case the component keeps the user's text. A title
 * cell is drawn with a single shared label showing the register name and its bit length from the
 * EEPROM model. That label is light grey when the row is selected.
 */
package idm.ftdi.programmator.view;

import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.programmator.view.regrepresentation.RegView;
import idm.ftdi.programmator.view.regrepresentation.RegViews;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

class RegTableCellRenderer extends DefaultTableCellRenderer{
	private static final long serialVersionUID = 1L;
	private JLabel label;
	private RegViews representations;
	private Color defColor;
	private EepromModel eepromModel;
	
	public RegTableCellRenderer(RegViews representations, EepromModel eepromModel, Color defColor){
		this.eepromModel = eepromModel;
		this.representations = representations;
		this.defColor = defColor;
		this.label = new JLabel();
		
	}
	
	/**
	 * Gives access to the table's RegViews.
	 * @return RegViews
	 */
	public RegViews getRepresentations(){
		return representations;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, 
			boolean isSelected, boolean hasFocus, int row, int column){
		if (column == RegTable.COL_VALUE){
			String t = (String) table.getModel().getValueAt(row, RegTable.COL_TITLE);
			RegView representation = representations.getView(t);
			// The value comes from RegTable.getValueAt: an Integer for combo boxes and check
			// boxes, a String for text fields, which matches the casts in setValue().
			if(value != null && !((RegTable) table).isError(row)){
				// set Value depending on which Component the Representation hold
				setValue(representation, value);
			}
			
			return representation.getComponent();
		} else {
			// The same label object is reused for every title cell, so its background and text are
			// reset on each call.
			if(isSelected){
				label.setOpaque(true);
				label.setBackground(Color.LIGHT_GRAY);
			} else {
				label.setOpaque(true);
				label.setBackground(defColor);
			}
			
			//display the Length of a Register (is not an editable cell)
			if(value != null){
				String reg = (String) table.getModel().getValueAt(row, RegTable.COL_TITLE);
				int len = eepromModel.getReg(reg).getLength();
				
				label.setText(reg + " [" + len + "]");
			}
			
			return label;
		}
	}

	private void setValue(RegView representation, Object value){
		JComponent component = representation.getComponent();
		// For combo boxes the value is used as the selected index. Check boxes are ticked only for
		// exactly 1, so any other int shows as unticked.
		if(component instanceof JComboBox<?>){
			((JComboBox<?>) component).setSelectedIndex((Integer) value);
		} else if (component instanceof JTextField){
			((JTextField) component).setText((String) value);
		} else if (component instanceof JCheckBox){
			((JCheckBox) component).setSelected(1 == (Integer) value);
		}	
	}
	
	Font digitFont = new Font("Courier New", Font.PLAIN, 12);
}

/*
 * Shows registers as rows with a title column and a value column, where each row's editor and
 * displayed text come from the RegView found by that row's title. The constructor builds one cell
 * editor per model row. editingStopped() reads the edited view component, checks and parses its
 * text according to the view's number format, and writes an int back into the model. Rows with bad
 * input go into errorArray. While a row is listed there, getValueAt() returns the raw typed text,
 * and RegTableCellRenderer calls isError() so it does not overwrite that text.
 */
package idm.ftdi.programmator.view;

import arto.byteswork.BytesConverter;

import idm.ftdi.programmator.view.regrepresentation.NumFormatEnum;
import idm.ftdi.programmator.view.regrepresentation.RegView;
import idm.ftdi.programmator.view.regrepresentation.RegViews;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

public class RegTable extends JTable {
	private static final long serialVersionUID = 1L;
	
	private final Color COLOR_ERR = Color.RED;
	private final Color COLOR_NORMAL;
	
	private static final int clickToStartEditing = 2; 
	
	protected static final int COL_TITLE = 0;
	protected static final int COL_VALUE = 1;
	
	private RegViews regViews;
	private DefaultCellEditor[] cellEditors;
	
	/**
	 * Can hold the same row more than once. A row counts as in error while any entry for it
	 * remains.
	 */
	private ArrayList<Integer> errorArray;
	private RegTableModel tableModel;
	
	public RegTable(final RegTableModel model, final RegViews representations, String [] colTooltips) {
		super(model);
		tableModel = model;
		regViews = representations;
		this.errorArray = new ArrayList<>();
		createCellEditors();
		// Rows are made as tall as a combo box, so combo editors and renderers fit.
		setRowHeight(new JComboBox().getPreferredSize().height);
		setTableHeader(new RegTableHeader(columnModel,colTooltips));
		// Must come after setTableHeader(), since it takes the colour of the new header.
		COLOR_NORMAL = getTableHeader().getBackground();
		// Editors start on a double click only, and the table gives up its Ctrl+A, so the menu's
		// shortcuts act while the table has the focus.
		putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "none");
	}
	
	@Override
	public TableCellEditor getCellEditor(int row, int column) {
 	   // The editor is chosen by row index. A row whose component is not a combo box, text field
 	   // or check box has a null entry.
 	   if (column == COL_VALUE) {
 	       return cellEditors[row] ;
 	   }
 	   return super.getCellEditor(row, column);
	}	
	
	@Override
	public void editingStopped(ChangeEvent e) {
		TableCellEditor editor = getCellEditor();
		if (editor == null) {
			return;// just go out if there is no editor, this situation can't occure but to be all safe
		}
		
		RegView regView = regViews.getView((String) this.getModel().getValueAt(this.editingRow, COL_TITLE));
		JComponent component = regView.getComponent();
		
		if(component instanceof JComboBox){
			this.setValueAt(((JComboBox<?>) component).getSelectedIndex(),
					editingRow, editingColumn);
		} else if (component instanceof JTextField) {
			JTextField textField = (JTextField) component;
			// The text is checked untrimmed but parsed after trimming, so " 12" fails the check
			// even though it would parse.
			if (!this.checkString(textField.getText(), regView.getFormat())){
				textField.setBackground(COLOR_ERR);
				this.errorArray.add(editingRow);
			} else {
				textField.setBackground(COLOR_NORMAL);
				// Clears every duplicate entry for this row at once.
				errorArray.removeIf(row -> row == editingRow);
				switch(regView.getFormat()){
				case DEC:
				case SDEC:
				case NOT_A_NUMBER:
					try{
						// Digits can pass checkString() and still overflow an int. For example,
						// "99999999999" fails here and marks the row as in error.
						this.setValueAt(Integer.parseInt(textField.getText().trim()), editingRow, editingColumn);
					} catch (NumberFormatException e1){
						this.errorArray.add(editingRow);
						textField.setBackground(COLOR_ERR);
					}
					break;
				case HEX:
					try{
						// For example, "FFFFFFFF" matches the hex pattern but exceeds
						// Integer.MAX_VALUE, so parsing throws and the row is flagged.
						this.setValueAt(Integer.parseInt(textField.getText().trim(), 16),editingRow, editingColumn);
					} catch (NumberFormatException e1){
						this.errorArray.add(editingRow);
						textField.setBackground(COLOR_ERR);
					}
					break;
				// Text in other formats is accepted but not written to the model.
				default:
					break;
				}
			}
		} else if (component instanceof JCheckBox) {
			this.setValueAt(((JCheckBox) component).isSelected() ? 1 : 0,
					editingRow, editingColumn);
			
		}
		removeEditor();
		
	}
 
	/**
	 * Get values from underlying model and depending of value and kind of numeric representation set the shown
	 * adapted value 
	 * @param row
	 * @param column
	 * @return 
	 */
	@Override
	public Object getValueAt(int row, int column) {
		if(column!= COL_TITLE){
			// super.getValueAt is used for the title so that this override is not entered again.
			// The model's value cell must hold an Integer.
			RegView regView = regViews.getView((String) super.getValueAt(row, COL_TITLE));
			JComponent component = regView.getComponent();
			int value = (Integer) this.getModel().getValueAt(row, column);
			
			if (component instanceof JComboBox) {
				return value;
			} else if (component instanceof JTextField) {
				// Returning the typed text keeps the bad input visible until it is corrected.
				if (this.errorArray.contains(row))
					return ((JTextField) component).getText().trim();
				String stringValue;
				switch (regView.getFormat()) {
				case DEC:
					stringValue = Integer.toString(value);
					break;
				case SDEC:
					// Signed display needs the register's bit length, which is taken from the
					// EEPROM model by title.
					int bits = tableModel.getEepromModel()
							.getReg(regView.getTitle()).getLength();
					stringValue = Integer
							.toString(BytesConverter.intAsDecSigned(value, bits));
					break;
				case HEX:
					stringValue = BytesConverter.printHex(value, 2);
					break;
				default:
					stringValue = Integer.toString(value);
				}
				
				return stringValue;
				
			} else if (component instanceof JCheckBox) {
				return value;
			}

		}
		// else return standard
		return super.getValueAt(row, column);
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex != COL_VALUE)
			return false;
		// Reading the title column goes through the plain JTable path, because getValueAt only
		// reformats other columns.
		return !regViews.getView((String) this.getValueAt(rowIndex, COL_TITLE))
				.isReadonly();
	}
	
	private void createCellEditors(){
		// Sized from the row count at construction, so rows added to the model later have no
		// entry.
		cellEditors = new DefaultCellEditor[getModel().getRowCount()];

		for(int i = 0; i < this.getModel().getRowCount(); i++){
			JComponent component = regViews.getView((String) getModel().getValueAt(i, COL_TITLE)).getComponent();
			if(component instanceof JComboBox){
				cellEditors[i] = new DefaultCellEditor((JComboBox<?>)component) {};
				cellEditors[i].setClickCountToStart(clickToStartEditing);
			} else if (component instanceof JTextField){
				cellEditors[i] = new DefaultCellEditor((JTextField)component);
				cellEditors[i].setClickCountToStart(clickToStartEditing);
			} else if(component instanceof JCheckBox) {
				cellEditors[i] = new DefaultCellEditor((JCheckBox)component);
				cellEditors[i].setClickCountToStart(clickToStartEditing);
			}
		}
	}
	
	public boolean isError(int row){
		return errorArray.contains(row);
	}
	
	/**
	 * Every pattern needs at least one character, so an empty string fails DEC, SDEC and HEX.
	 * Signs are allowed only for SDEC. Formats without a case always pass.
	 */
	public boolean checkString(String string, NumFormatEnum repEnum){
		if(string == null) return false;
		switch (repEnum){
		case DEC:
			return string.matches("^\\d+$");
			
		case SDEC:
			return string.matches("^-?\\d+$");

		case HEX:
			return string.matches("^\\p{XDigit}+$");
			
		default: return true;
		}
	}
	
	/**
	 * The header looks up tooltips on each hover, so a new array shows on the next tooltip.
	 */
	public void changeColumnTooltips(final String [] tooltips){
		((RegTableHeader)this.getTableHeader()).changeTooltips(tooltips);
	}
	
	
	/**
	 * Class to change the Tooltips of headers. 
	 *
	 */
	private class RegTableHeader extends JTableHeader  {
		private static final long serialVersionUID = 8153431384290651470L;
		private String [] tooltips;
		
		public RegTableHeader(TableColumnModel colModel, String [] tooltips){
			super(colModel);
			this.tooltips = tooltips;
		}
		
		public void changeTooltips(String [] newTooltips){
			this.tooltips = newTooltips;
		}
		
		@Override
		public String getToolTipText(MouseEvent event){
			Point p = event.getPoint();
			int index = columnModel.getColumnIndexAtX(p.x);
			// The view column is converted to its model index so tooltips stay with their columns
			// after reordering. The array needs one entry per model column.
			int realIndex = columnModel.getColumn(index).getModelIndex();
			return this.tooltips[realIndex];
		}
	}
}

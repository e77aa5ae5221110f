/*
 * Shows a list of EEPROM register titles and their values as a two-column Swing table backed by an
 * EepromModel. Cells are read from the model by title. Edits to the value column go back through
 * setValueReg. A change listener on the model turns each reported change into a table event: a
 * title as the event source refreshes that one row, and a null source refreshes the whole table.
 */
package idm.ftdi.programmator.view;

import idm.ftdi.eeprom.model.EepromModel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class RegTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;
    public static final int COL_COUNT = 2;
    public static final int COL_TITLE = 0;
    public static final int COL_VALUE = 1;

    private String [] colTitles;
    private EepromModel eepromModel;
    private String [] regTitles;

    /**
     * regTitles fixes the row order and must hold no null, because the listener calls equals on
     * each entry. colTitles needs at least COL_COUNT entries for getColumnName.
     */
    public RegTableModel(EepromModel eepromModel, String [] regTitles, String [] colTitles){
        setColumnCount(COL_COUNT);
        setColumnIdentifiers(colTitles);
        this.eepromModel = eepromModel;
        this.regTitles = regTitles;
        this.colTitles = colTitles;
        eepromModel.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // A null source redraws the whole table. Any other source is cast to String, so a
                // non-String source throws ClassCastException.
                if (e.getSource() != null) {
                    String title = (String) e.getSource();
                    int value = eepromModel.getValue(title);
                    int row = -1;
                    // Linear search: with duplicate titles only the first matching row is updated,
                    // and a title not in regTitles is ignored.
                    for (int i = 0; i < regTitles.length; i++) {
                        if (regTitles[i].equals(title)) {
                            row = i;
                            break;
                        }
                    }
                    if (row != -1) {
                        setValue(value,row);
                    }
                }
                else {
                    fireTableDataChanged();
                }
            }
        });
        for (int i = 0; i < regTitles.length; i++) {
            addRow(regTitles[i], eepromModel.getValue(regTitles[i]));
        }
    }

    public void setColumnNames(String [] titles){
        colTitles = titles;
        setColumnIdentifiers(colTitles);
    }

    /**
     * Stays at two whatever length colTitles has.
     */
    @Override
    public int getColumnCount() {
        return COL_COUNT;
    }

    public void addRow(String title, int value){
        addRow(new Object[]{title, Integer.valueOf(value)});
    }

    /**
     * Values are read from the model by title each time, not from the stored row data, so rows
     * always show the model's current value.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex){
            case COL_TITLE: return regTitles[rowIndex];
            case COL_VALUE: return eepromModel.getValue(regTitles[rowIndex]);
            default: return null;
        }
    }

    /**
     * Calls the superclass directly, which stores the value and fires a cell update without the
     * overridden setValueAt writing it back to the model.
     */
    public void setValue(int value, int row){
        super.setValueAt(value, row, COL_VALUE);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Nulls and edits to the title column are dropped. A non-Integer value throws
        // ClassCastException. No table event is fired here.
        if (aValue != null) {
            if (columnIndex == COL_VALUE) {
                eepromModel.setValueReg(regTitles[rowIndex], ((Integer) aValue).intValue());
            }
        }
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0 && column < COL_COUNT){
            return colTitles[column];
        }
        else {
            return "";
        }
    }

    public EepromModel getEepromModel() {
        return eepromModel;
    }
}

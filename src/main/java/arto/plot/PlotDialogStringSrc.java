/*
 * Extends PlotDialog with a one-column table of data source names that the user can pick from or
 * type into the Y field and, when it is visible, the X field. A field is checked against the list
 * given to setSrc when Enter is pressed or the field loses focus. A case-insensitive match
 * replaces the text with the listed spelling on a white background. No match paints the field with
 * the error colour and clears its flag. Selecting or clicking a table row copies the name into the
 * field focused last. OK is rewired so that, unless extra sources are enabled or the dialog is a
 * settings dialog, it returns focus to a wrong field instead of calling actionOk.
 */
package arto.plot;

import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Диалоговое окно настройки параметров графика, в котором можно выбрать
 * источники данных для графика - источники, представлены строками.
 * <p>
 * Для добавления дополнительных названий источников данных - вызвать метод
 * {@code enableExtraSrc}.
 */
public class PlotDialogStringSrc extends PlotDialog
{
    /**
     * Background for an axis field whose text matches no known source.
     */
    private static final Color colorErr = new Color(Integer.parseInt("FFDDDD", 16));

    /**
     * Bundle for this class, read for the table column title here and again in localeChanged.
     */
    private ResBundle localize;
    private StringSrcTableModel tableModel;
    /**
     * Null until setSrc is called; while null, checkSrc accepts any text as it is.
     */
    private List<String> listSrc;
    /**
     * Both flags start true, so OK works before any field has been checked; only setTextSrcX and
     * setTextSrcY change them.
     */
    private boolean correctSrcX;
    private boolean correctSrcY;
    private boolean enableExtraSrc;
    /**
     * Set by the focus listeners; decides which field a table pick goes into.
     */
    private boolean lastFocusX;
    
    /**
     * Конструктор окна.
     * 
     * @param owner Ссылка на окно-родитель (окно, из которого вызывается
     * диалог).
     * @param type Тип дилогового окна.
     */
    public PlotDialogStringSrc(JFrame owner, PlotDialog.Type type, int side, int extraDim)
    {
        super(owner, type, side, extraDim);
        setResizable(true);
        
        // Must be assigned before createSrcPanel below, which reads the column title from it.
        localize = LocalizedResourceSet.current().newBundle(PlotDialogStringSrc.class);
        
        JPanel extra = getExtra();
        extra.setLayout(new GridBagLayout());
        // Weights of 100 with BOTH fill let the table grow with the resizable dialog.
        extra.add(createSrcPanel(), new GridBagConstraints(0, 0, 1, 1, 100.0, 100.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
        
        enableExtraSrc = false;
        correctSrcX = true;
        correctSrcY = true;
        
        // Every listener already on OK is dropped, so a press goes only through the check below,
        // which calls actionOk itself once the fields pass.
        for (ActionListener listener: btnOk.getActionListeners())
            btnOk.removeActionListener(listener);
        btnOk.addActionListener(evt ->
        {
            // Y is checked first; X counts only while it is visible, since a hidden field cannot
            // be corrected.
            if (!enableExtraSrc && dialogType != Type.SETTINGS)
            {
                if (!correctSrcY)
                {
                    textAxisY.requestFocus();
                    return;
                }
                if (textAxisX.isVisible() && !correctSrcX)
                {
                    textAxisX.requestFocus();
                    return;
                }
            }
            actionOk(dialogType);
        });
    }
    
/**
 * Расширить КОЛИЧЕСТВО возможных источников данных.
 * 
 * @param enabled Расширить количество источников данных (если {@code true}, то
 * все введённые вручную данные также можно будет считать за правильные).
 */
    public void enableExtraSrc(boolean enabled)
    {
        enableExtraSrc = enabled;
    }
    
/**
 * Проверка: включено ли расширение числа источников данных (которые можно
 * вводить в поле вручную?
 * @return {@code true} - если число возможных источников данных увеличено,
 * {@code false} - если число возможных источников данных ограничено.
 */
    public boolean isEnabledExtraSrc()
    {
        return enableExtraSrc;
    }
    
    /**
     * Returns the listed spelling of a case-insensitive match, e.g. "name 3" gives "Name 3". With
     * no match it returns the raw text when extra sources are enabled, otherwise null.
     */
    private String checkSrc(String rawSrc)
    {
        if (listSrc == null)
            return rawSrc;
        String out = listSrc.stream().
                filter(x -> (x.equalsIgnoreCase(rawSrc))).findFirst().orElse(null);
        if (out == null && enableExtraSrc)
            return rawSrc;
        return out;
    }
    
    /**
     * The text is trimmed before matching; on success the listed spelling is written back, so the
     * field always shows a name from the list or, with extra sources, the trimmed input.
     */
    private void setTextSrcY()
    {
        String src = checkSrc(textAxisY.getText().trim());
        if (src == null)
        {
            correctSrcY = false;
            textAxisY.setBackground(colorErr);
        } else
        {
            correctSrcY = true;
            textAxisY.setText(src);
            textAxisY.setBackground(Color.WHITE);
        }
    }

    /**
     * Same rule as setTextSrcY, for the X field and its flag.
     */
    private void setTextSrcX()
    {
        String src = checkSrc(textAxisX.getText().trim());
        if (src == null)
        {
            correctSrcX = false;
            textAxisX.setBackground(colorErr);
        } else
        {
            correctSrcX = true;
            textAxisX.setText(src);
            textAxisX.setBackground(Color.WHITE);
        }
    }
    
    @Override
    protected JPanel createAxisYPanel()
    {
        JPanel panel = super.createAxisYPanel();
        // Enter and focus loss both run the check; gaining focus resets the colour so the user
        // edits on white, and marks Y as the last focused field.
        textAxisY.addActionListener(evt -> setTextSrcY());
        textAxisY.addFocusListener(new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                setTextSrcY();
            }
            @Override
            public void focusGained(FocusEvent e)
            {
                textAxisY.setBackground(Color.WHITE);
                lastFocusX = false;
            }
        });
        return panel;
    }
    
    @Override
    protected JPanel createAxisXPanel()
    {
        JPanel panel = super.createAxisXPanel();
        // Mirrors the Y setup; gaining focus marks X as the field that receives table picks.
        textAxisX.addActionListener(evt -> setTextSrcX());
        textAxisX.addFocusListener(new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                setTextSrcX();
            }
            @Override
            public void focusGained(FocusEvent e)
            {
                textAxisX.setBackground(Color.WHITE);
                lastFocusX = true;
            }
        });
        return panel;
    }
    
    private JScrollPane createSrcPanel()
    {
        tableModel = new StringSrcTableModel(localize.getRes("col_names"));
        
        JTable table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Clicking a row that is already selected changes no selection and fires no selection
        // event, so the click copies the row itself.
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                setDataFromTable(table.getSelectedRow());
            }
        });
        
        ListSelectionModel listSelectionModel = table.getSelectionModel();
        listSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // An event is acted on only when its index span differs from the previous event's at one
        // end or both. After a change from row 3 to row 5 (span 3..5), a move back to 3 reports
        // 3..5 again and is skipped here.
        listSelectionModel.addListSelectionListener(new ListSelectionListener()
        {
            // Span of the previous event; -1 before the first one.
            private int lastStart = -1;
            private int lastEnd = -1;

            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                int start = e.getFirstIndex();
                int end = e.getLastIndex();
                int row;
                if (start != lastStart && start != lastEnd)
                    row = start;
                else if (end != lastStart && end != lastEnd)
                    row = end;
                else
                {
                    // The span is stored even when the event is skipped, so the next comparison is
                    // made against it.
                    lastStart = start;
                    lastEnd = end;
                    return;
                }
                // The row copied is the table's current selection, not either end of the span.
                row = table.getSelectedRow();
                lastStart = start;
                lastEnd = end;
                setDataFromTable(row);
            }
        });

        return new JScrollPane(table);
    }

    /**
     * A row of -1, no selection, copies nothing. The copied name is checked again, so a field
     * marked wrong before is cleared.
     */
    private void setDataFromTable(int row)
    {
        if (row < 0)
            return;
        // The name goes to X only when X is shown and was focused last; otherwise it goes to Y.
        if (textAxisX.isVisible() && lastFocusX)
            textAxisX.setText(tableModel.getValue(row));
        else
            textAxisY.setText(tableModel.getValue(row));
        // Both fields are checked, so the other field's flag and colour are refreshed as well.
        setTextSrcX();
        setTextSrcY();
    }

/**
 * Задать список доступных источников данных.
 * 
 * @param src Список доступных источников данных.
 */
    public void setSrc(List<String> src)
    {
        // Sorts the given list in place with case-sensitive String order, so "Name 10" comes
        // before "Name 2".
        src.sort(String::compareTo);
        // Clears earlier rows, so repeated calls replace the table contents rather than adding to
        // them.
        tableModel.removeAll();
        tableModel.addValues(src);
        // Only empty fields get the first sorted name; the null checks cover fields that were
        // never created.
        if (textAxisX != null && textAxisX.getText().isEmpty())
            textAxisX.setText(src.get(0));
        if (textAxisY != null && textAxisY.getText().isEmpty())
            textAxisY.setText(src.get(0));
        // The stored list is the same sorted object shown in the table, so checkSrc matches
        // against exactly the rows displayed.
        this.listSrc = src;
    }
    
    @Override
    public void localeChanged()
    {
        super.localeChanged();
        // Only the column title follows the new locale; the rows keep their names.
        tableModel.setColumnIdentifiers(new String[] {
            localize.getRes("col_names")
        });
    }
    
    /**
     * One-column model holding a source name per row; cells are read-only, so a click selects a
     * row instead of starting an edit.
     */
    private class StringSrcTableModel extends DefaultTableModel
    {
        public StringSrcTableModel(String title)
        {
            super(new String[] {title}, 0);
        }

        public void addValues(List<String> names)
        {
            if (names == null)
                return;
            for (String name: names)
                this.addRow(new Object[] {name});
        }

        public void removeAll()
        {
            // Removing from the last row down keeps the indices of the rows still to be removed
            // unchanged.
            for (int i = this.getRowCount() - 1; i >= 0; i--)
                removeRow(i);
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
        
        /**
         * The cast holds because rows are added only through addValues, from a list of strings.
         */
        public String getValue(int row)
        {
            return (String) getValueAt(row, 0);
        }
    } 

    /**
     * Shows the dialog with no owner, the extra panel on the right with size 250, and fifty sample
     * names.
     */
    public static void main(String[] args)
    {
        PlotDialogStringSrc dialog = new PlotDialogStringSrc(null, PlotDialog.Type.NEW, SwingConstants.RIGHT, 250);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < 50; i++)
            names.add("Name " + i);
        dialog.setSrc(names);

        dialog.setVisible(true);
    }
}

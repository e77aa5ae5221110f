/*
 * Builds a right-click menu for one text component, with copy, cut, paste, delete and select-all
 * items. The component is kept in a field, and each item's listener reads that field when the item
 * fires. The items appear in the menu in the order the constructor adds them.
 */
package arto.guiutilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * This class extends JPopupMenu class to create the Menu while right clicking in the text
 */
public class TextPopupMenu extends JPopupMenu
{
    private JTextComponent text;

    public TextPopupMenu(JTextComponent tf){
        text = tf;
        add(createCopyItem());
        add(createCutItem());
        add(createPasteItem());
        add(createDeleteItem());
        add(createSelectAllItem());
    }

    private JMenuItem createCopyItem(){
        JMenuItem item = new JMenuItem("Копировать");
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                text.copy();
            }
        });
        return item;
    }

    private JMenuItem createCutItem(){
        JMenuItem item = new JMenuItem("Вырезать");
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                text.cut();
            }
        });
        return item;
    }

    private JMenuItem createPasteItem(){
        JMenuItem item = new JMenuItem("Вставить");
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                text.paste();
            }
        });
        return item;
    }

    private JMenuItem createDeleteItem(){
        JMenuItem item = new JMenuItem("Удалить");
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                // Removes the selected range by rebuilding the whole text and setting it back.
                // With no selection, start equals end, so the text is set back unchanged.
                StringBuilder b = new StringBuilder(text.getText());
                b.delete(text.getSelectionStart(), text.getSelectionEnd());
                text.setText(b.toString());
            }
        });
        return item;
    }

    private JMenuItem createSelectAllItem(){
        JMenuItem item = new JMenuItem("Выделить всё");
        // Select all only moves the selection and leaves the text unchanged, so a following copy
        // or cut from this menu acts on everything.
        item.addActionListener(evt -> text.selectAll());
        return item;
    }
}

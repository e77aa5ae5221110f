/*
 * Builds a panel whose toggle buttons mirror an int one bit per button, in a two-row grid: bit
 * indexes on top, buttons below, highest bit on the left. Every update of value, button states,
 * button texts and the hex/decimal label goes through setValue. The click handler calls setValue
 * before notifying listeners, so listeners read the new value through getValue. The ChangeEvent
 * source is this panel.
 */
package idm.ftdi.programmator.view;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows one register: its title, its description and its value bit by bit, the most significant
 * bit first. Clicking a bit changes the value and tells the listeners, unless the register is
 * read-only; setValue tells nobody.
 */
public class RegPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private final String title;
	private final JToggleButton[] bits;
	private final JLabel lblValue = new JLabel();
	private final JTextArea txtDescription = new JTextArea();
	private final ArrayList<ChangeListener> changeListeners = new ArrayList<>();
	private int value;
	
	public RegPanel(int length, String title, String description, int value, boolean readonly) {
		super(new BorderLayout(5, 5));
		this.title = title;
		
		JLabel lblTitle = new JLabel(title);
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));
		txtDescription.setEditable(false);
		txtDescription.setLineWrap(true);
		txtDescription.setWrapStyleWord(true);
		setDescription(description);
		
		JPanel bitPanel = new JPanel(new GridLayout(2, length));
		bits = new JToggleButton[length];
		// GridLayout fills row by row, so every index label must be added before any button. For
		// example, with length 8 the first row reads 7 to 0 and the second holds buttons 7 to 0.
		for (int i = length - 1; i >= 0; i--) {
			bitPanel.add(new JLabel(Integer.toString(i), SwingConstants.CENTER));
		}
		for (int i = length - 1; i >= 0; i--) {
			final int bit = i;
			bits[i] = new JToggleButton();
			bits[i].setMargin(new Insets(0, 0, 0, 0));
			bits[i].setEnabled(!readonly);
			bits[i].addActionListener(evt -> {
				// XOR flips only the clicked bit, so value 5 with bit 1 clicked becomes 7.
				// setValue then sets every button's selected state and text from the new value.
				setValue(this.value ^ (1 << bit));
				ChangeEvent e = new ChangeEvent(this);
				for (ChangeListener l : changeListeners) {
					l.stateChanged(e);
				}
			});
			bitPanel.add(bits[i]);
		}
		
		JPanel valuePanel = new JPanel(new BorderLayout(5, 5));
		valuePanel.add(bitPanel, BorderLayout.CENTER);
		valuePanel.add(lblValue, BorderLayout.EAST);
		add(lblTitle, BorderLayout.NORTH);
		add(new JScrollPane(txtDescription), BorderLayout.CENTER);
		add(valuePanel, BorderLayout.SOUTH);
		// Runs only after all buttons exist, because setValue walks the whole bits array.
		setValue(value);
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
		for (int i = 0; i < bits.length; i++) {
			// Bits at or above length stay in value but get no button. For example, 0x1F with
			// length 4 shows 1111, while the label still reads 0x1F (31).
			bits[i].setSelected(((value >> i) & 1) == 1);
			bits[i].setText(bits[i].isSelected() ? "1" : "0");
		}
		// %X prints an int as unsigned, so -1 appears as 0xFFFFFFFF (-1).
		lblValue.setText(String.format("0x%X (%d)", value, value));
	}
	
	public void setDescription(String description) {
		txtDescription.setText(description);
	}
	
	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}
}

/*
 * Adds a second collapsible panel around the layout that RolloutFrame builds. The superclass
 * content pane becomes the main side of an outer split on side2, so both panels roll out
 * independently.
 */
package arto.guiutilities;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public class RolloutFrame2 extends RolloutFrame {
	private JPanel extra2;

	public RolloutFrame2() {
	}

	public RolloutFrame2(int side1, int extraDim1) {
		super(side1, extraDim1);
	}
	
	public RolloutFrame2(final int side1, final int extraDim1, final int side2, final int extraDim2) throws IllegalArgumentException {
		super(side1, extraDim1);

		extra2 = createExtra();
		// getContentPane returns the split pane the superclass constructor installed, or the
		// center panel if none, so the splits nest.
		final JSplitPane splitPane = createSplitPane(getContentPane(), extra2, side2, extraDim2);
		
		setContentPane(splitPane);
	}

	public JPanel getExtra2() {
		return extra2;
	}
	
	public static void main(String[] args) {
		// Demo: a 200-pixel cyan panel on top and a 50-pixel panel at the bottom, around the
		// center.
		final RolloutFrame2 f = new RolloutFrame2(SwingConstants.TOP, 200, SwingConstants.BOTTOM, 50);
		
		f.setDefaultCloseOperation(EXIT_ON_CLOSE);
		f.setLocation(1000, 500);
		f.setSize(300, 300);
		
		f.getExtra().setBackground(Color.CYAN);
		
		f.setVisible(true);
	}
}

/*
 * Adds a second collapsible panel around the dialog built by RolloutDialog. The existing content
 * pane, a split pane or the center panel, becomes the main component of a new outer split on
 * side2.
 */
package arto.guiutilities;

import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class RolloutDialog2 extends RolloutDialog {
	private JPanel extra2;

	public RolloutDialog2(Window owner) {
		super(owner);
	}

	public RolloutDialog2(Window owner, int side1, int extraDim1) {
		super(owner, side1, extraDim1);
	}

	public RolloutDialog2(Window owner, int side1, int extraDim1, int side2, int extraDim2) {
		super(owner, side1, extraDim1);
		
		extra2 = createExtra();
		// getContentPane here returns the pane set by the superclass constructor, so both split
		// panes nest and each keeps its own divider.
		final JSplitPane splitPane = createSplitPane(getContentPane(), extra2, side2, extraDim2);
		
		setContentPane(splitPane);
	}

	public JPanel getExtra2() {
		return extra2;
	}
}

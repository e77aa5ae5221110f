/*
 * A frame with the same roll-out layout as RolloutDialog: a center panel plus an optional extra
 * panel in a split pane on one side. The RolloutDivider button collapses and expands the extra
 * panel. unroll enlarges the frame by dim and sets a minimum size so the panel shows at that size;
 * roll clears the minimum size and shrinks the frame back. For TOP and LEFT, the frame is also
 * moved, so the center panel keeps its place on screen. main shows a demo.
 */
package arto.guiutilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class RolloutFrame extends JFrame {
	private JPanel center = new JPanel();
	private JPanel extra;
	
	public RolloutFrame() {
		center.setMinimumSize(new Dimension(0, 0)); // center will be occupied completely by default
		
		setContentPane(center);
	}
	
	/**
	 * Rejects any side other than TOP, LEFT, BOTTOM or RIGHT with IllegalArgumentException, thrown
	 * from createSplitPane.
	 */
	public RolloutFrame(final int side, final int extraDim) throws IllegalArgumentException {
		center.setMinimumSize(new Dimension(0, 0)); // center will be occupied completely by default
		extra = createExtra();
		final JSplitPane splitPane = createSplitPane(center, extra, side, extraDim);
		
		setContentPane(splitPane);
	}
	
	/**
	 * Creates and returns hidden component to be added in split-pane. Zero size is set by default. 
	 * Overriding can help to change custom settings.
	 */
	protected JPanel createExtra() {
		JPanel panel = new JPanel();
		
		panel.setMinimumSize(new Dimension(0, 0)); 
		panel.setPreferredSize(panel.getMinimumSize());
		
		return panel;
	}
	
	protected JSplitPane createSplitPane(Container main, Container extra, final int side, final int dim) {
		final JSplitPane split;
		switch (side) {
		case SwingConstants.TOP:
			split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			
			split.setBottomComponent(main);
			split.setTopComponent(extra);
			
			// Resize weight 0 with the extra panel on top gives growth to the main panel; the
			// divider location 0 starts the extra panel collapsed.
			split.setResizeWeight(0D);
			split.setDividerLocation(0D);
			break;
		case SwingConstants.LEFT:
			split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			split.setRightComponent(main);
			split.setLeftComponent(extra);
			
			split.setResizeWeight(0D);
			split.setDividerLocation(0);
			break;
		case SwingConstants.BOTTOM:
			split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			
			split.setTopComponent(main);
			split.setBottomComponent(extra);
			
			// Weight 1 sends added height to main, the top component, while the divider at 1 hides
			// extra at the bottom.
			split.setResizeWeight(1D);
			split.setDividerLocation(1D);
			break;
		case SwingConstants.RIGHT:
			split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			split.setLeftComponent(main);
			split.setRightComponent(extra);
			split.setResizeWeight(1D);
			split.setDividerLocation(1D);
			break;
		default:
			throw new IllegalArgumentException("Wrong argument: " + side);
		}
		split.setContinuousLayout(true);
		split.setDividerSize(10);
		// A custom UI is needed because the divider comes from createDefaultDivider; the lambdas
		// bind this split's side, dim and extra panel to the button.
		split.setUI(new BasicSplitPaneUI() {
		    @Override
			public BasicSplitPaneDivider createDefaultDivider() {// Configuring roll-out button
		    	RolloutDivider divider = new RolloutDivider(side, this);
		    	
		    	divider.setRollAction(() -> roll(side, dim, extra, split));
		    	divider.setUnrollAction(() -> unroll(side, dim, extra, split));
		    	
		    	return divider;
		    }
		});
		
		return split;
	}
	
	public JPanel getCenter() {
		return center;
	}
	
	public JPanel getExtra() {
		return extra;
	}
	
	protected void unroll(int side, int dim, Container extra, JSplitPane split) {
		switch (side) {
		case SwingConstants.TOP:
			extra.setMinimumSize(new Dimension(0, dim));
			
			setSize(getWidth(), getHeight() + dim);
			// Growing upward by dim and moving up by dim keeps the bottom edge still. Example:
			// y=500, height 300, dim 200 gives y=300 and height 500.
			setLocation(getX(), getY() - dim);
			
			split.setDividerLocation(dim);
			break;
		case SwingConstants.LEFT:
			extra.setMinimumSize(new Dimension(dim, 0));

			setSize(getWidth() + dim, getHeight());
			setLocation(getX() - dim, getY());
			
			split.setDividerLocation(dim);
			break;
		case SwingConstants.BOTTOM:
			extra.setMinimumSize(new Dimension(0, dim));
			
			setSize(getWidth(), getHeight() + dim);
			// The divider is placed dim pixels before the split's bottom edge, leaving the extra
			// panel dim high.
			split.setDividerLocation(split.getHeight() - dim);
			break;
		case SwingConstants.RIGHT:
			extra.setMinimumSize(new Dimension(dim, 0));

			setSize(getWidth() + dim, getHeight());
			split.setDividerLocation(split.getWidth() - dim);
			break;
		}
	}
	
	protected void roll(int side, int dim, Container extra, JSplitPane split) {
		// Cleared before any resize, so the divider can move back and hide the extra panel.
		extra.setMinimumSize(new Dimension(0, 0));
		
		switch (side) {
		case SwingConstants.TOP:
			setSize(getWidth(), getHeight() - dim);
			setLocation(getX(), getY() + dim);
			
			split.setDividerLocation(0D);
			break;
		case SwingConstants.LEFT:
			setSize(getWidth() - dim, getHeight());
			setLocation(getX() + dim, getY());
			
			split.setDividerLocation(0D);
			break;
		case SwingConstants.BOTTOM:
			setSize(getWidth(), getHeight() - dim);
			
			split.setDividerLocation(1D);
			break;
		case SwingConstants.RIGHT:
			setSize(getWidth() - dim, getHeight());
			split.setDividerLocation(1D);
			break;
		}
	}

	public static void main(String[] args) {
		// Demo: a 300x300 frame with a 200-pixel cyan panel that rolls out on the right.
		final RolloutFrame f = new RolloutFrame(SwingConstants.RIGHT, 200);
		
		f.setDefaultCloseOperation(EXIT_ON_CLOSE);
		f.setLocation(1000, 500);
		f.setSize(300, 300);
		
		f.getExtra().setBackground(Color.CYAN);
		
		f.setVisible(true);
	}
}

/*
 * Replaces the split-pane divider with a button that toggles between rolled and unrolled states.
 * Each click runs the matching Runnable that the split-pane owner set, then flips the unrolled
 * flag. Arrow icons, chosen by side, show which way the next click moves the panel. The button is
 * resized to fill the divider on every paint.
 */
package arto.guiutilities;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class RolloutDivider extends BasicSplitPaneDivider {
	private JButton divider;
	private ImageIcon icLeft;
	private ImageIcon icRight;
	private ImageIcon icUp;
	private ImageIcon icDown;
	/**
	 * False means collapsed; it changes only after the roll or unroll action has run.
	 */
	boolean unrolled = false;
	
	private Runnable actionRoll;
	private Runnable actionUnroll;
	
	private final int side;

	public RolloutDivider(int side, BasicSplitPaneUI ui) {
		super(ui);
		
		this.side = side;
		
		// Icons
		final URL urlLeft = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_left.png");
		// Icons are looked up as classpath resources through RolloutFrame's class, so they must be
		// packaged under /arto/guiutilities/img.
		final URL urlRight = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_right.png");
		final URL urlUp = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_up.png");
		final URL urlDown = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_down.png");
		try {
			icLeft = new ImageIcon(ImageIO.read(urlLeft));
			icRight = new ImageIcon(ImageIO.read(urlRight));
			icUp = new ImageIcon(ImageIO.read(urlUp));
			icDown = new ImageIcon(ImageIO.read(urlDown));
		} catch (IOException e) {}

		divider = new JButton();
		divider.setMargin(new Insets(0, 0, 0, 0));
		divider.setSize(getSize().width, getSize().height);
		
		// Runs before setRollAction can be called, so at construction this only sets the starting
		// icon.
		roll();
		divider.addActionListener(evt -> {
			if (unrolled)
				roll();
			else
				unroll();

			unrolled = !unrolled;
		});
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		add(divider);
	}
	
	/**
	 * For each side the icon points back toward the edge that the extra panel collapses into.
	 */
	protected void unroll() {
		switch (side) {
		case SwingConstants.TOP:
			divider.setIcon(icDown);
			break;
		case SwingConstants.LEFT:
			divider.setIcon(icRight);
			break;
		case SwingConstants.BOTTOM:
			divider.setIcon(icUp);
			break;
		case SwingConstants.RIGHT:
			divider.setIcon(icLeft);
			break;
		}
		
		if (actionUnroll != null)
			actionUnroll.run();
	}
	
	protected void roll() {
		switch (side) {
		case SwingConstants.TOP:
			divider.setIcon(icUp);
			break;
		case SwingConstants.LEFT:
			divider.setIcon(icLeft);
			break;
		case SwingConstants.BOTTOM:
			divider.setIcon(icDown);
			break;
		case SwingConstants.RIGHT:
			divider.setIcon(icRight);
			break;
		}
		if (actionRoll != null)
			actionRoll.run();
	}
	
	public void setRollAction(Runnable r) {
		actionRoll = r;
	}
	
	public void setUnrollAction(Runnable r) {
		actionUnroll = r;
	}

	@Override
	public void setBorder(Border border) {}

	@Override
	public void paint(Graphics g) {
		// The divider's size is only known after layout, so the button is matched to it just
		// before painting.
		divider.setSize(getSize().width, getSize().height);
		super.paint(g);
	}
}

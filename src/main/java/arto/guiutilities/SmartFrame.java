package arto.guiutilities;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingConstants;

/**
 * Keeps a child window beside its owner, within the screen.
 */
public class SmartFrame
{
	/**
	 * Places the child beside the owner whenever the child is shown and whenever the owner moves or
	 * is resized while the child is visible. side is SwingConstants TOP, LEFT, BOTTOM or RIGHT; on
	 * the top and bottom the child takes the owner's width. The child's size is read only then, so
	 * it may be set after this call.
	 */
	public static void glue(final Window child, final Window owner, final int side)
	{
		owner.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				if (child.isVisible()) place(child, owner, side);
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				if (child.isVisible()) place(child, owner, side);
			}
		});
		child.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				place(child, owner, side);
			}
		});
	}
	
	private static void place(Window child, Window owner, int side)
	{
		Rectangle o = owner.getBounds();
		Rectangle c = child.getBounds();
		switch (side) {
		case SwingConstants.TOP:
			c.setBounds(o.x, o.y - c.height, o.width, c.height);
			break;
		case SwingConstants.LEFT:
			c.setLocation(o.x - c.width, o.y);
			break;
		case SwingConstants.BOTTOM:
			c.setBounds(o.x, o.y + o.height, o.width, c.height);
			break;
		case SwingConstants.RIGHT:
			c.setLocation(o.x + o.width, o.y);
			break;
		default:
			break;
		}
		// Where that side has no room, the child stays within the owner's screen.
		Rectangle s = owner.getGraphicsConfiguration().getBounds();
		c.setLocation(Math.max(s.x, Math.min(c.x, s.x + s.width - c.width)),
				Math.max(s.y, Math.min(c.y, s.y + s.height - c.height)));
		child.setBounds(c);
	}
}

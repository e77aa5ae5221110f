package arto.guiutilities;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingConstants;

/**
 * Keeps a child window beside its owner.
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
		switch (side) {
		case SwingConstants.TOP:
			child.setBounds(o.x, o.y - child.getHeight(), o.width, child.getHeight());
			break;
		case SwingConstants.LEFT:
			child.setLocation(o.x - child.getWidth(), o.y);
			break;
		case SwingConstants.BOTTOM:
			child.setBounds(o.x, o.y + o.height, o.width, child.getHeight());
			break;
		case SwingConstants.RIGHT:
			child.setLocation(o.x + o.width, o.y);
			break;
		default:
			break;
		}
	}
}

/*
 * Builds a frame whose content is a split pane holding a central panel and an extra panel that
 * starts collapsed against one edge and slides out when the divider's arrow button is clicked. The
 * constructor builds the split through createSplitPane, whose UI supplies a RolloutDivider. That
 * divider keeps the rolled state and, on each click, swaps its arrow icon and runs roll or unroll.
 * Those resize and move the frame by the extra dimension, so the central panel keeps its size and
 * screen position. Side codes 1 to 4 put the extra panel on top, left, bottom or right.
 */
package arto.guiutilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class RolloutFrame extends JFrame
{
private JPanel center = new JPanel();   // центральная часть окна
private JPanel extra;   // скрываемая часть окна
public RolloutFrame(int side, final int extraDim) throws IllegalArgumentException
 {
 // A zero minimum keeps the center from limiting where the split pane may place the divider.
 center.setMinimumSize(new Dimension(0, 0));
 setContentPane(createSplitPane(center,     // центральная часть окна
     extra = createExtra(),        // скрываемая часть окна
     side,   // вариант расположения скрываемой части в окне
     extraDim));    // высота/ширина выдвигаемой части
 }

/**
 * Zero minimum and preferred size let the split pane hide this panel fully at its edge; subclasses
 * may override to supply other content.
 */
protected JPanel createExtra()
 {
 JPanel panel = new JPanel();
 panel.setMinimumSize(new Dimension(0, 0));
 panel.setPreferredSize(panel.getMinimumSize());
 return panel;
 }
protected JSplitPane createSplitPane(Container main, Container extra, final int side, final int dim)
 {
 JSplitPane split;

 // In each case the main component takes all space gained or lost when the frame resizes: weight 0
 // gives it to the bottom or right component, weight 1 to the top or left one.
 switch (side)
     {
     case 1:
        (split = new JSplitPane(JSplitPane.VERTICAL_SPLIT)).setBottomComponent(main);
        split.setTopComponent(extra);
        split.setResizeWeight(0d);
        split.setDividerLocation(0d);
        break;
     case 2:
        (split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT)).setRightComponent(main);
        split.setLeftComponent(extra);
        split.setResizeWeight(0);
        split.setDividerLocation(0);
        break;
     case 3:
        (split = new JSplitPane(JSplitPane.VERTICAL_SPLIT)).setTopComponent(main);
        split.setBottomComponent(extra);
        split.setResizeWeight(1);
        split.setDividerLocation(1d);
                break;
     case 4:
        (split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT)).setLeftComponent(main);
        split.setRightComponent(extra);
        split.setResizeWeight(1);
        split.setDividerLocation(1d);
        break;
     default:
        throw new IllegalArgumentException("Wrong argument: " + side);
     }

 split.setContinuousLayout(true);
 split.setDividerSize(10);
 // The UI creates the divider through createDefaultDivider, so overriding it here is how the roll
 // and unroll callbacks get attached, bound to this side, dim and split.
 split.setUI(new BasicSplitPaneUI()
    {
    @Override
    public BasicSplitPaneDivider createDefaultDivider()
     {
     RolloutDivider divider = new RolloutDivider(side, this);
     divider.setRollAction(() -> roll(side, dim, extra, split));
     divider.setUnrollAction(() -> unroll(side, dim, extra, split));
     return divider;
     }
    });

 return split;
 }

public JPanel getCenter()
 {
 return center;
 }
public JPanel getExtra()
 {
 return extra;
 }

/**
 * Grows the frame by dim toward the extra side and sets extra's minimum to dim so the divider
 * cannot squeeze it. For top and left the frame also moves back by dim: side 2, dim 200, x 1000,
 * width 300 gives x 800, width 500 and divider at 200, so center stays put on screen.
 */
protected void unroll(int side, int dim, Container extra, JSplitPane split)
 {
 switch (side)
     {
     case 1:
        extra.setMinimumSize(new Dimension(0, dim));
        setSize(getWidth(), getHeight() + dim);
        setLocation(getX(), getY() - dim);
        split.setDividerLocation(dim);
        break;
     case 2:
        extra.setMinimumSize(new Dimension(dim, 0));
        setSize(getWidth() + dim, getHeight());
        setLocation(getX() - dim, getY());
        split.setDividerLocation(dim);
        break;
     case 3:
        extra.setMinimumSize(new Dimension(0, dim));
        setSize(getWidth(), getHeight() + dim);
        split.setDividerLocation(split.getHeight() - dim);
        break;
     case 4:
        extra.setMinimumSize(new Dimension(dim, 0));
        setSize(getWidth() + dim, getHeight());
        split.setDividerLocation(split.getWidth() - dim);
        break;
     }
 }

/**
 * Mirrors unroll: extra's minimum drops back to zero first so the divider may reach the edge
 * again, then the frame shrinks by dim and, for top and left, shifts forward by dim.
 */
protected void roll(int side, int dim, Container extra, JSplitPane split)
 {
 extra.setMinimumSize(new Dimension(0, 0));

 switch (side)
     {
     case 1:
        setSize(getWidth(), getHeight() - dim);
        setLocation(getX(), getY() + dim);
        split.setDividerLocation(0d);
        break;
     case 2:
        setSize(getWidth() - dim, getHeight());
        setLocation(getX() + dim, getY());
        split.setDividerLocation(0d);
        break;
     case 3:
        setSize(getWidth(), getHeight() - dim);
        split.setDividerLocation(1d);
        break;
     case 4:
        setSize(getWidth() - dim, getHeight());
        split.setDividerLocation(1d);
        break;
     }
 }
/**
 * A single arrow button fills the divider; unrolled decides on each click whether roll or unroll
 * runs, and only then flips.
 */
protected class RolloutDivider extends BasicSplitPaneDivider
 {
 private JButton divider;
 private ImageIcon icLeft, icRight, icUp, icDown;
 
 //Когда extra раскрыта - true
 boolean unrolled = false;
 //Соответсвующие действия
 private Runnable actionRoll;
 private Runnable actionUnroll;
 
 //Куда свернута
 private final int side;
 
 public RolloutDivider(int side, BasicSplitPaneUI ui)
  {
  super(ui);
  this.side = side;

  URL urlLeft, urlRight, urlUp, urlDown;
  urlLeft = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_left.png");
  urlRight = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_right.png");
  urlUp = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_up.png");
  urlDown = RolloutFrame.class.getResource("/arto/guiutilities/img/ic_down.png");
  
  {
  try
   {
   icLeft = new ImageIcon(ImageIO.read(urlLeft));
   icRight = new ImageIcon(ImageIO.read(urlRight));
   icUp = new ImageIcon(ImageIO.read(urlUp));
   icDown = new ImageIcon(ImageIO.read(urlDown));
   } 
  catch (IOException ignore){}
  }
  
  divider = new JButton();
  divider.setMargin(new Insets(0, 0, 0, 0));
  divider.setSize(getSize().width, getSize().height);
  // No actions are attached yet, so this only sets the starting icon and leaves the frame size
  // alone.
  roll();
  divider.addActionListener(evt ->
   {
   if (unrolled) roll(); else unroll();
   unrolled = !unrolled;
   });

  setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  add(divider);
  }
 
 protected void unroll()
  {
  switch (side)
     {
     case 1:
        divider.setIcon(icDown);
        break;
     case 2:
        divider.setIcon(icRight);
        break;
     case 3:
        divider.setIcon(icUp);
        break;
     case 4:
        divider.setIcon(icLeft);
        break;
     }

  if (actionUnroll != null) actionUnroll.run();
  }
 protected void roll()
  {
  switch (side)
     {
     case 1:
        divider.setIcon(icUp);
        break;
     case 2:
        divider.setIcon(icLeft);
        break;
     case 3:
        divider.setIcon(icDown);
        break;
     case 4:
        divider.setIcon(icRight);
        break;
     }

  if (actionRoll != null) actionRoll.run();
  }
 public void setRollAction(Runnable r)
  {
  actionRoll = r;
  }
 public void setUnrollAction(Runnable r)
  {
  actionUnroll = r;
  }
 /**
  * The empty override keeps the split pane UI from putting a border on the divider.
  */
 @Override
 public void setBorder(Border b){}
 @Override
 public void paint(Graphics g)
  {
  // Keeps the button covering the whole divider whenever the divider's size has changed.
  divider.setSize(getSize().width, getSize().height);
  
  super.paint(g);
  }
 }

 //ДЛЯ ТЕСТИРОВАНИЯ
public static void main(String[] args)
 {
 // Side 4, dim 200: the extra panel slides out on the right, widening the 300-pixel frame to 500.
 RolloutFrame f = new RolloutFrame(4, 200);
 f.setDefaultCloseOperation(EXIT_ON_CLOSE);
 f.setLocation(1000, 500);
 f.setSize(300, 300);
 f.getExtra().setBackground(Color.CYAN);
 f.setVisible(true);
 }
}

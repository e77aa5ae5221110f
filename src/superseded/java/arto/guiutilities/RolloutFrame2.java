/*
 * Adds a second collapsible panel by passing the content pane RolloutFrame built, itself a split
 * pane, as the main component of another split from the same createSplitPane, so each divider
 * rolls its own panel.
 */
package arto.guiutilities;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class RolloutFrame2 extends RolloutFrame
{
private JPanel extra2;   // вторая скрываемая часть окна
public RolloutFrame2(int side1, int extraDim1, int side2, int extraDim2) throws IllegalArgumentException
 {
 super(side1, extraDim1);

 setContentPane(createSplitPane(getContentPane(), extra2 = createExtra(),
     side2,  // вариант расположения второй скрываемой части в окне
     extraDim2)); // высота/ширина второй выдвигаемой части
 }
public JPanel getExtra2()
 {
 return extra2;
 }
    
 //ДЛЯ ТЕСТИРОВАНИЯ
public static void main(String[] args)
 {
 // A 200-pixel panel rolls out on top and a 50-pixel one at the bottom.
 RolloutFrame2 f = new RolloutFrame2(1, 200, 3, 50);
f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
f.setLocation(1000, 500);
f.setSize(300, 300);
f.getExtra().setBackground(Color.CYAN);
f.getExtra2().setBackground(Color.MAGENTA);
f.setVisible(true);
 }
}

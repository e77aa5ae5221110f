package arto.guiutilities;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;

public class SmartWindow
{
public static void frameStartSettings(JFrame frame, String title, int width, int height, boolean resizable)
 {
 // The size must be set before centering, because centering reads the current size. Example: a 300
 // by 300 window on a 1920 by 1080 screen lands at (810, 390).
 frame.setTitle(title);
    //задаем, может ли пользователь изменять размер окна
 frame.setResizable(resizable);
    //устанавливаем размер окна
 frame.setSize(width, height);
    //размещаем окно по центру
 toScreenCenter(frame);
 }
//размещаем заданный window по центру
public static void toScreenCenter(Window window)
 {
 //получаем размер монитора пользователя
 Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
 //вычисляем нужные координаты
 window.setLocation((scrSize.width - window.getWidth()) / 2, (scrSize.height - window.getHeight()) / 2);
 }
  //размещаем заданный дочерний window по центру родительского
    public static void toParentCenter(Window window, Window parent)
 {
 // Example: parent at (100, 100) sized 800 by 600 and child 200 by 100 give (400, 350). A child
 // larger than its parent ends up left of or above the parent's corner.
 window.setLocation(parent.getLocation().x + (parent.getWidth() - window.getWidth()) / 2,
     parent.getLocation().y + (parent.getHeight() - window.getHeight()) / 2);
 }

}

package arto.guiutilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Static helpers for fixed-size buttons with icons or fallback text.
 */
public class SmartButton
{

//размер кнопки
public enum Size
 {
 /**
  * Side of the square button in pixels. It also selects the matching icon file.
  */
 SMALL(20),
 MEDIUM(25);
 public final int value;

 private Size(int value)
  {
  this.value = value;
  }
 }
    
/**
 * Создает кнопку, которая стирает всё, что находится в текстовом поле.
 *
 * @param textComponent    текстовое поле, тексту которого будет производиться сброс
 * @param size    Размер кнопки
 */
public static JButton createClearTextBtn(final JTextComponent textComponent, Size size)
 {

    
 JButton btn = new JButton();
 btn.setToolTipText("Очистить текстовое поле");
    
    //получаем имя картинки в зависимости от заданного размера кнопки
 String imgname = null;
 // A null size throws NullPointerException at this switch.
 switch (size)
  {
  case SMALL:
     imgname = "/arto/guiutilities/img/ic_clear_clr_20.png";
        break;
     case MEDIUM:
     imgname = "/arto/guiutilities/img/ic_clear_clr_25.png";
        break;
    }
 // If the icon is missing, the button reads "Cls" and is sized size.value square, e.g. 20 by 20
 // for SMALL.
 setIconToBtn(imgname, btn, "Cls", size.value, size.value);

 btn.addActionListener(new ActionListener()
    {
    @Override
    public void actionPerformed(ActionEvent event)
     {
     textComponent.setText("");
     }
    });

 return btn;
 }
    
 //устанавливает на кнопку иконку (url), если иконка не найдена, то кнопка подписывается nameInsteadImg
    //выставляет размеры кнопки по размеру иконки
    public static boolean setIconToBtn(URL iconUrl, JButton btn, String nameInsteadImg){

		ImageIcon icon = null;
		Image image = null;
		// Creating a JFrame throws HeadlessException where no display is available.
		Color clrBgrnd = (new JFrame()).getBackground();
		boolean success = false;

		try
	{
	// Every return false passes through finally, so the fallback text is set on a null URL, an
	// unreadable format (ImageIO.read gives null) and an IOException alike.
	if(iconUrl == null) return false;
	image = ImageIO.read(iconUrl);
	if(image == null) return false;

	icon = new ImageIcon(image);
	btn.setIcon(icon);
	btn.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
	btn.setMinimumSize(btn.getPreferredSize());
	btn.setBorder(BorderFactory.createEmptyBorder()); // Убираем рамку кнопки
	// A new Color built from the components rather than the frame's own color object.
	btn.setBackground(new Color(clrBgrnd.getRed(), clrBgrnd.getGreen(),clrBgrnd.getBlue()));
	success = true;
	}
	catch (IOException e)
	{
		return false; //иконка не найдена
	}
	finally
	{
	if (!success) btn.setText(nameInsteadImg);
	}

	return true;
    }
    
    /**
     * Same as the three-argument form, but the button is left unchanged on failure.
     */
    public static boolean setIconToBtn(URL iconUrl, JButton btn){

	ImageIcon icon = null;
	Image image = null;
	Color clrBgrnd = (new JFrame()).getBackground();
	try
	 {
	 if(iconUrl == null) return false;
	 image = ImageIO.read(iconUrl);
	 if(image == null) return false;

	 icon = new ImageIcon(image);
	 btn.setIcon(icon);
	 btn.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
	 btn.setMinimumSize(btn.getPreferredSize());
	 btn.setBorder(BorderFactory.createEmptyBorder()); // Убираем рамку кнопки
	 btn.setBackground(new Color(clrBgrnd.getRed(), clrBgrnd.getGreen(),clrBgrnd.getBlue()));

	 return true;
	 } 
	 catch (IOException e)
	 {
	 return false; //иконка не найдена
	 }
    }
   
  //-------------------------------------------------------------------------------------------
  //устанавливает на кнопку картинку iconName (в пределах класса SmartButton), 
  //если такой не оказалось, то пишется nameInsteadImg
  //выставляет размеры кнопки по картинке или, в случае неудачи, по заданным defaultW * defaultH
    public static boolean setIconToBtn(String iconName, JButton btn, String nameInsteadImg)
    {
   // A name starting with "/" resolves from the classpath root. Otherwise it resolves relative to
   // this class's package.
   URL url = SmartButton.class.getResource(iconName);
   return setIconToBtn(url, btn, nameInsteadImg);
   }
  //-------------------------------------------------------------------------------------------
    public static boolean setIconToBtn(String iconName, JButton btn, String nameInsteadImg, int defaultW, int defaultH)
    {
   if(setIconToBtn(iconName, btn, nameInsteadImg)) return true;
    
   //если иконки не появилось
   btn.setPreferredSize(new Dimension(defaultW, defaultH));
   btn.setMaximumSize(btn.getPreferredSize());
   return false;
    }
  //-------------------------------------------------------------------------------------------
public static JButton createBtn(int btnW, int btnH)
 {
 JButton btn = new JButton();
 // A non-positive width or height keeps the look-and-feel preferred value. All three sizes then
 // match, so layouts neither stretch nor squeeze the button.
 if (btnW <= 0) btnW = btn.getPreferredSize().width;
 if (btnH <= 0) btnH = btn.getPreferredSize().height;
 btn.setPreferredSize(new Dimension(btnW, btnH));
 btn.setMaximumSize(btn.getPreferredSize());
 btn.setMinimumSize(btn.getPreferredSize());
 return btn;
 }
public static JButton createBtn(String text, String toolTipText, int btnW, int btnH)
 {
 JButton btn = new JButton(text);
 btn.setToolTipText(toolTipText);
 if (btnW <= 0) btnW = btn.getPreferredSize().width;
 if (btnH <= 0) btnH = btn.getPreferredSize().height;
 btn.setPreferredSize(new Dimension(btnW, btnH));
 btn.setMaximumSize(btn.getPreferredSize());
 btn.setMinimumSize(btn.getPreferredSize());
 return btn;
 }

public static JButton createBtnWithDropDownMenu(final JPopupMenu menu, int btnW, int btnH)
 {
 //Кнопка есть действие + контекстное меню
 JButton btnMain = createBtn(btnW, btnH);
 // the size createBtn resolved, also for zero or a negative size
 btnW = btnMain.getPreferredSize().width;
 btnH = btnMain.getPreferredSize().height;
 //Кнопка контекстное меню
 final JButton btnUp = new JButton("˅");
 //Ширина части кнопки с действием
 final int btnUpW = btnW -  16;

 // Null layout keeps the arrow button at the absolute bounds below. Example: btnW 100 and btnH 25
 // put it at x 84, y 2, 15 by 22.
 btnMain.setLayout(null);
 btnMain.setMargin(new Insets(0, 0, 0, 0));
 btnMain.add(btnUp);

 btnUp.setLayout(null);
 btnUp.setBounds(btnUpW, 2, 15, btnH - 3);
 btnUp.setBorder(new EmptyBorder(0, 0, 0, 0));
 btnUp.setBorderPainted(false);
 btnUp.setContentAreaFilled(false);
 btnUp.setFocusPainted(false);

 // A two-pixel etched strip on the arrow's left edge acts as a separator.
 JPanel panelBorder = new JPanel(null);
 panelBorder.setBounds(0, -2, 2, btnH - 1);
 panelBorder.setBorder(BorderFactory.createEtchedBorder());
 btnUp.add(panelBorder);


 btnMain.addMouseListener(new MouseAdapter()
     {
     @Override
     public void mousePressed(MouseEvent event)
         {
        // The arrow is a child component, so pressed and rollover looks are copied between the two
        // buttons by hand.
        btnUp.getModel().setPressed(true);
        }
     @Override
     public void mouseReleased(MouseEvent event)
         {
        btnUp.getModel().setPressed(false);
        }
     });

  btnUp.addMouseListener(new MouseAdapter()
     {
     @Override
     public void mouseEntered(MouseEvent event)
         {
        btnMain.getModel().setRollover(true);
        }
     @Override
     public void mouseExited(MouseEvent event)
         {
        btnMain.getModel().setRollover(false);
        }
     @Override
     public void mousePressed(MouseEvent event)
      {
      // Coordinates are relative to the arrow: -btnUpW reaches the main button's left edge, and
      // the main button's height places the menu below. The menu opens on mouse press, not on
      // an action event.
      menu.show(btnUp, -btnUpW, btnMain.getHeight());
      }
     });

  return btnMain;
 }

// с подсказкой и текстом
public static JButton createBtnWithDropDownMenu(final JPopupMenu menu, String text, String toolTipText, int btnW, int btnH)
 {
 JButton btn = createBtnWithDropDownMenu(menu, btnW, btnH);
 btn.setText(text);
 btn.setToolTipText(toolTipText);
 return btn;
 }
}

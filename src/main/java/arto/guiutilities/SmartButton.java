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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class SmartButton
{
    /**
     * Builds an icon-only button that empties tc when clicked. The size must be non-null, because
     * the switch throws on null. Every Size constant has a case, so imgname is always set.
     */
    public static JButton createClearTextBtn(JTextComponent tc, Size size){
        JButton btn = new JButton();
        btn.setToolTipText("Очистить текстовое поле");
        String imgname = null;
        switch(size){
            case SMALL: imgname = "/arto/guiutilities/img/ic_clear_clr_20.png"; break;
            case MEDIUM: imgname = "/arto/guiutilities/img/ic_clear_clr_25.png"; break;
        }
        // If the icon fails to load, the button shows "Cls" in a square of size.value pixels, for
        // example 20x20 for SMALL.
        setIconToBtn(imgname, btn, "Cls", size.value, size.value);
        btn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                tc.setText("");
            }
        });
        return btn;
    }

    /**
    Добавляет иконку на кнопку.
    @return true, если иконка идет без ошибок, иначе false. Если при возникновении ошибки, ей будет добавлен
    вместо иконки текст в зависимости от параметра <b>nameInsteadImg</b>
    @param iconUrl URL к иконке, которую нужно добавить
    @param btn кнопка, на которую нужно добавить иконку
    @param nameInsteadImg имя, которое будет установлено, на случай, если иконку не удастся загрузить
    */
    public static boolean setIconToBtn(URL iconUrl, JButton btn, String nameInsteadImg){
        // The finally block sets the fallback text on every path that does not reach condition =
        // true. That covers a null URL, an unreadable format, an IOException and any runtime
        // exception. On success the button's existing text is left as it is.
        ImageIcon icon = null;
        Image img = null;
        boolean condition = false;
        try{
            if(iconUrl == null){ return false; }
            img = ImageIO.read(iconUrl);
            // ImageIO.read returns null when no installed reader can decode the data, so this
            // counts as a failure.
            if(img == null) return false;
            icon = new ImageIcon(img);
            btn.setIcon(icon);
            // The preferred size equals the icon size, and the empty, unpainted border makes the
            // button look like the bare image.
            btn.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
            btn.setBorder(BorderFactory.createEmptyBorder());
            btn.setBorderPainted(false);
            btn.setOpaque(false);
            btn.setBackground(Color.WHITE);
            condition = true;
        } catch (IOException e){
            return false;
        } finally {
            if(!condition)
                btn.setText(nameInsteadImg);
        }
        return true;
    }

    /**
    Добавляет иконку на кнопку.
    @return true, если иконка идет без ошибок, иначе false.
    @param iconUrl URL к иконке, которую нужно добавить
    @param btn кнопка, на которую нужно добавить иконку
    */
    public static boolean setIconToBtn(URL iconUrl, JButton btn){
        // This is the same as the overload above, but it does not set fallback text. On failure
        // the button is left untouched.
        ImageIcon icon = null;
        Image img = null;
        try{
            if(iconUrl == null){ return false; }
            img = ImageIO.read(iconUrl);
            if(img == null) return false;
            icon = new ImageIcon(img);
            btn.setIcon(icon);
            btn.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
            btn.setBorder(BorderFactory.createEmptyBorder());
            btn.setBorderPainted(false);
            btn.setOpaque(false);
            btn.setBackground(Color.WHITE);
            return true;
        } catch (IOException e){
            return false;
        }
    }

    /**
    Добавляет иконку <b>icon</b> на кнопку.
    @param icon иконка, которую нужно добавить
    @param btn кнопка, на которую нужно добавить иконку
    */
    public static void setIconToBtn(ImageIcon icon, JButton btn){
        // The icon must be non-null, because its width and height are read on the next line.
        btn.setIcon(icon);
        btn.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
        btn.setBorder(BorderFactory.createEmptyBorder());
        btn.setBorderPainted(false);
        btn.setOpaque(false);
        btn.setBackground(Color.WHITE);
    }

    public static boolean setIconToBtn(String iconName, JButton btn, String nameInsteadImg){
        // A name that starts with "/" is resolved from the classpath root. Any other name is
        // resolved relative to the arto/guiutilities package. A missing resource gives a null URL,
        // so the fallback text is used.
        URL iconUrl = SmartButton.class.getResource(iconName);
        return setIconToBtn(iconUrl, btn, nameInsteadImg);
    }

    //Заполняет кнопку
    /**
    Добавляет иконку на кнопку.
    @return true, если иконка идет без ошибок, иначе false.
    @param iconName название иконки
    @param btn кнопка, на которую нужно добавить иконку
    @param nameInsteadImg текст, который будет отображаться на кнопа на случай, если загрузка иконки окажется неудачной
    @param defaultW ширина кнопки на случай, если загрузка иконки окажется неудачной
    @param defaultH высота кнопки на случай, если загрузка иконки окажется неудачной
    */
    public static boolean setIconToBtn(String iconName, JButton btn, String nameInsteadImg, int defaultW, int defaultH){
        // The default size is applied only when the icon fails. The maximum size is pinned too, so
        // layouts that respect it do not stretch the text button.
        if(setIconToBtn(iconName, btn, nameInsteadImg))
            return true;
        btn.setPreferredSize(new Dimension(defaultW, defaultH));
        btn.setMaximumSize(btn.getPreferredSize());
        return false;
    }

    public static JButton createBtn(int btnW, int btnH){
        JButton btn = new JButton();
        // A width or height of zero or less keeps the button's natural size in that direction. For
        // example, createBtn(0, 30) gives the natural width and a height of 30. Preferred, maximum
        // and minimum sizes are then all equal, so the button keeps a fixed size.
        btnW = (btnW <= 0) ? btn.getPreferredSize().width : btnW;
        btnH = (btnH <= 0) ? btn.getPreferredSize().height : btnH;
        btn.setPreferredSize(new Dimension(btnW, btnH));
        btn.setMaximumSize(btn.getPreferredSize());
        btn.setMinimumSize(btn.getPreferredSize());
        return btn;
    }
    
    /**
    Создает кнопку с размерами <b>btnW</b>*<b>btnH</b>. <br>
    Параметры <b>btnW</b> и <b>btnH</b> задают требуемые размеры кнопки. Если передадутся значения меньше нуля/нулевые,
    физ. размеры кнопки будут определены так, чтобы в них вмещалось все содержимое <b>text</b>. 
    @param text значение, отображаемое на кнопке
    @param toolTipText значение, отображаемое на подсказке, если мышь навести на кнопку
    @param btnW требуемая ширина кнопки
    @param btnH требуемая высота кнопки
    @return созданнавя кнпока
    */
    public static JButton createBtn(String text, String toolTipText, int btnW, int btnH){
        JButton btn = new JButton(text);
        btn.setToolTipText(toolTipText);
        // The text is set in the constructor before this point, so the natural width already fits
        // the text.
        btnW = (btnW <= 0) ? btn.getPreferredSize().width : btnW;
        btnH = (btnH <= 0) ? btn.getPreferredSize().height : btnH;
        btn.setPreferredSize(new Dimension(btnW, btnH));
        btn.setMaximumSize(btn.getPreferredSize());
        btn.setMinimumSize(btn.getPreferredSize());
        return btn;
    }
    
    /**
    Создает кнопку с размерами <b>btnW</b>*<b>btnH</b> и стрелкой справа, открывающей меню <b>menu</b>.
    */
    public static JButton createBtnWithDropDownMenu(JPopupMenu menu, int btnW, int btnH){
        JButton btnMain = createBtn(btnW, btnH);
        final JButton btnUp = new JButton("\u02c5");
        // The arrow button takes a 15 px strip starting at btnW-16, leaving 1 px at the right
        // edge. For btnW = 100, the arrow covers x = 84..98. The size is the one createBtn
        // resolved, so zero or a negative size places the arrow by the preferred size.
        btnW = btnMain.getPreferredSize().width;
        btnH = btnMain.getPreferredSize().height;
        final int btnUpW = btnW-16;
        // A null layout lets the setBounds calls below position the child buttons.
        btnMain.setLayout(null);
        btnMain.setMargin(new Insets(0,0,0,0));
        btnMain.add(btnUp);
        btnUp.setLayout(null);
        btnUp.setBounds(btnUpW, 2, 15, btnH-3);
        btnUp.setBorder(new EmptyBorder(0,0,0,0));
        btnUp.setBorderPainted(false);
        btnUp.setContentAreaFilled(false);
        btnUp.setFocusPainted(false);
        
        JPanel panelBorder = new JPanel(null);
        // The 2 px etched strip on the arrow's left edge draws the divider between the main area
        // and the arrow.
        panelBorder.setBounds(0, -2, 2, btnH-1);
        panelBorder.setBorder(BorderFactory.createEtchedBorder());
        btnUp.add(panelBorder);
        
        // Pressing the main button also shows the arrow as pressed, so the two look like one
        // control.
        btnMain.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                btnUp.getModel().setPressed(true);
            }
            public void mouseReleased(MouseEvent e){
                btnUp.getModel().setPressed(false);
            }
        });
        // Hovering the arrow also shows rollover on the main button.
        btnUp.addMouseListener(new MouseAdapter(){
            public void mouseEntered(MouseEvent event){
                btnMain.getModel().setRollover(true);
            }
            public void mouseExited(MouseEvent event){
                btnMain.getModel().setRollover(false);
            }
            public void mousePressed(MouseEvent event){
                // Offsetting by -btnUpW puts the menu's left edge near the main button's left
                // edge, directly below it. The menu opens on press, not on click.
                menu.show(btnUp, -btnUpW, btnMain.getHeight());
            }
        });
        return btnMain;
    }
    
    public static JButton createBtnWithDropDownMenu(JPopupMenu menu, String text, String toolTipText, int btnW, int btnH){
        JButton btn = createBtnWithDropDownMenu(menu, btnW, btnH);
        // The size is already pinned by createBtn, so setting text here does not resize the
        // button.
        btn.setText(text);
        btn.setToolTipText(toolTipText);
        return btn;
    }

    /**
     * The value is the fallback button side in pixels and matches the _20/_25 suffix of the icon
     * files.
     */
    public static enum Size{
        SMALL(20), MEDIUM(25);
        public final int value;

        private Size(int val){
            value = val;
        }
    }
}

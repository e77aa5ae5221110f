/*
 * Shows one log record as a single row: an icon chosen from the record's level, the message text
 * and a time of day, each in a read-only, borderless field. The constructor builds the components
 * once, and showRecord then fills them or, given null, empties them, so one panel can be reused
 * for other records. The icon panel and the two copy menus register with the current localized
 * resource set, so their tooltips and item texts follow a locale change. All instances read their
 * texts through one shared resource bundle.
 */
package arto.guiutilities.log;

import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class LogItemPanel extends JPanel
{
    /**
     * Static, so every panel, icon panel and menu reads texts through this one bundle, created
     * once when the class is initialised.
     */
    private static final ResBundle localize = LocalizedResourceSet.current().newBundle(LogItemPanel.class);

    /**
     * Gives a fixed-length time such as 14:05:09.007 and drops the date part, so every formatted
     * value has the same length.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    //Поле вывода лог-сообщения
    protected JTextField msg;

    //Поле вывода даты создания лог-сообщения
    protected JTextField date;

    //Метка события лог-сообщения
    protected Sign sign;

    public LogItemPanel(){
        super();
        setOpaque(true);
        setComponents();
    }

    /**
     * Calls the no-argument constructor first, so the fields exist before the record is shown.
     */
    public LogItemPanel(LogRecord record){
        this();
        showRecord(record);
    }

    private void setComponents(){
        sign = new Sign();
        // Registered so the level tooltips are read again on a locale change.
        LocalizedResourceSet.current().addChangeLocaleListener(sign);

        msg = new JTextField();
        msg.setOpaque(false);
        msg.setBorder(null);
        msg.setEditable(false);

        date = new JTextField();
        date.setOpaque(false);
        date.setEditable(false);
        date.setHorizontalAlignment(JTextField.RIGHT);
        date.setBorder(null);
        // A sample string from the current time sizes the field, because the pattern always yields
        // 12 characters. The width is measured with the panel's font plus 5 px, and the height is
        // fixed at 20.
        String d = createDate(new Date().getTime());
        int width = getFontMetrics(getFont()).stringWidth(d);
        date.setPreferredSize( new Dimension(width + 5, 20) );
        date.setMinimumSize(date.getPreferredSize());
        date.setMaximumSize(date.getPreferredSize());

        setLayout(new GridBagLayout());
        // Column 0 holds the icon. Columns 1 to 4 hold the message, whose weightx of 100 gives it
        // all spare width. Columns 5 and 6 hold the fixed-size time field.
        add(sign, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));
        add(msg, new GridBagConstraints(1, 0, 4, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        add(date, new GridBagConstraints(5, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));

        // Each field gets its own menu, so copy and select-all act on that field, and each menu is
        // registered for locale changes.
        LogPopupMenu popup = new LogPopupMenu(msg);
        LocalizedResourceSet.current().addChangeLocaleListener(popup);
        msg.setComponentPopupMenu(popup);
        popup = new LogPopupMenu(date);
        LocalizedResourceSet.current().addChangeLocaleListener(popup);
        date.setComponentPopupMenu(popup);
    }

    /**
     * Выводит данные лог-записи <b>record</b> на панель
     */
    public void showRecord(LogRecord record){
        // Null clears every field and shows the blank sign; clearRecord relies on this branch.
        if(record == null){
            sign.sign(null);
            msg.setText("");
            msg.setToolTipText("");
            date.setText("");
            date.setToolTipText("");
        } else {
            sign.sign(record.getLevel());
            msg.setText(record.getMessage());
            // The tooltip repeats the message, so a message wider than the field can still be read
            // in full.
            msg.setToolTipText(msg.getText());
            date.setText(createDate(record.getMillis()));
            date.setToolTipText(date.getText());
        }
    }

    /**
     * Очищает панель от данных лог-записи
     */
    public void clearRecord(){
        showRecord(null);
    }

    private String createDate(long millis){
        return dateFormat.format(new Date(millis));
    }

    //Всплывающее меню копирования сообщения лога/даты в ктоурую записана ошибка
    private class LogPopupMenu extends JPopupMenu implements ChangeLocaleListener
    {
        private JMenuItem copy;
        private JMenuItem selectAll;

        public LogPopupMenu(JTextComponent text){
            // Item texts are read from the bundle here and read again in localeChanged.
            copy = new JMenuItem(localize.getRes("copy"));
            copy.addActionListener( evt -> text.copy() );

            selectAll = new JMenuItem(localize.getRes("selectAll"));
            selectAll.addActionListener(evt -> text.selectAll());

            add(copy);
            add(selectAll);
        }

        public void localeChanged(){
            copy.setText(localize.getRes("copy"));
            selectAll.setText(localize.getRes("selectAll"));
        }
    }

    //Графическое издображение события лог-сообщения
    protected static class Sign extends JPanel implements ChangeLocaleListener
    {
        /**
         * Fixed size of the icon panel, also used for a label whose image could not be read.
         */
        public static final int SIGN_W = 20;
        public static final int SIGN_H = 20;

        private static final String SUCCESS = "success";
        private static final String INFO = "info";
        private static final String WARNING = "warning";
        private static final String ERROR = "error";
        private static final String NONE = "none";

        private JLabel lblSuccess;
        private JLabel lblError;
        private JLabel lblWarning;
        private JLabel lblInfo;
        private JLabel lblNone;

        private CardLayout cardLayout;

        public Sign(){
            super();
            // загрузка иконок
            URL urlImgSuccess = getClass().getResource("/arto/guiutilities/img/ic_success.png");
            URL urlImgError = getClass().getResource("/arto/guiutilities/img/ic_error.png");
            URL urlImgWarning = getClass().getResource("/arto/guiutilities/img/ic_warning.png");
            URL urlImgInfo = getClass().getResource("/arto/guiutilities/img/ic_info.png");
            // создание лэйблов
            lblSuccess = createSignLabel(urlImgSuccess);
            lblError = createSignLabel(urlImgError);
            lblWarning = createSignLabel(urlImgWarning);
            lblInfo = createSignLabel(urlImgInfo);
            lblNone = new JLabel();
            // Called only after all five labels exist, because it sets a tooltip on each of them.
            localeChanged();
            // задание Layout и добавление туда всех лэйблов
            cardLayout = new CardLayout();
            setLayout(cardLayout);
            add(lblSuccess, SUCCESS);
            add(lblError, ERROR);
            add(lblWarning, WARNING);
            add(lblInfo, INFO);
            add(lblNone, NONE);
            setPreferredSize(new Dimension(SIGN_W, SIGN_H));
            setMaximumSize(getPreferredSize());
            setMinimumSize(getPreferredSize());
            setOpaque(false);

            // Starts on the blank card until sign is called.
            cardLayout.show(this, NONE);
        }

        /**
         * Levels are matched by identity. INFO and ExtLevel.SPEC_INFO share the info card, and any
         * other level, for example Level.FINE, shows the blank card as null does.
         */
        public void sign(Level level){
            if(level == null){
                cardLayout.show(this,NONE);
            } else if (level == Level.SEVERE){ //Level.SEVERE - в данном приложении интерпретируется как ошибка (ERROR)
                cardLayout.show(this,ERROR);
            } else if (level == Level.WARNING){
                cardLayout.show(this,WARNING);
            } else if (level == Level.INFO || level == ExtLevel.SPEC_INFO){
                cardLayout.show(this, INFO);
            } else if (level == ExtLevel.SUCCESS){
                cardLayout.show(this, SUCCESS);
            } else {
                cardLayout.show(this, NONE);                
            }
        }

        private JLabel createSignLabel(URL url){
            try{
                // If reading fails with an IOException, an empty label of SIGN_W by SIGN_H takes
                // its place, so the card still exists.
                BufferedImage im = ImageIO.read(url);
                JLabel l = new JLabel(new ImageIcon(im));
                l.setBounds(0, 0, im.getWidth(), im.getHeight());
                // Starts hidden; CardLayout makes the card it shows visible.
                l.setVisible(false);
                return l;
            } catch(IOException e){
                JLabel l = new JLabel();
                l.setBounds(0, 0, SIGN_W, SIGN_H);
                l.setVisible(false);
                return l;
            }
        }

        public void localeChanged(){
            lblSuccess.setToolTipText(localize.getRes("success"));
            lblError.setToolTipText(localize.getRes("error"));
            lblWarning.setToolTipText(localize.getRes("warning"));
            lblInfo.setToolTipText(localize.getRes("info"));
            lblNone.setToolTipText(localize.getRes(""));
        }
    }
}

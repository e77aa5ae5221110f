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

/**
 * Панель, являющаяся графическим представлением записи лога.
 * <p> Включает в себя изображение значка уровня сообщений,
 * само сообщение и дату его создания.
 * <p> {@link #showRecord(LogRecord)} показывает, но не удаляет
 * лог переданной записи из соответствующего списка.
 * 
 *
 */
public class LogItemPanel extends JPanel {
	
	private static final ResBundle localize = LocalizedResourceSet.current().newBundle(LogItemPanel.class);
	
	/**
	 * Uses the same pattern as the file logger, e.g. "14:05:09.042". One instance is shared by all
	 * panels.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	
	
	protected JTextField msg;
	protected JTextField date;
	
	/** Изображение значка уровня логгера с указанием состояния. */
	protected Sign sign;
	
	
	/**
	 * Создаёт текст, изображение, в которых будет храниться сообщение
	 * и значок его уровня прохождения.
	 */
	public LogItemPanel() {
		// Opaque so that the background the list renderer sets for selection is painted.
		setOpaque(true);
		setComponents();
	}
	
	/**
	 * Создаёт текст, изображение, в которых будет храниться сообщение
	 * и значок его уровня прохождения, после чего отображает содержимое
	 * переданной записи.
	 * @param record запись журнала
	 */
	public LogItemPanel(LogRecord record) {
		this();
		showRecord(record);
	}
	
	/* Установка расположения компонентов */
	private void setComponents() {
		sign = new Sign();
		// Registered so the sign tooltips follow locale changes.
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
		
		/* настройка размера компонента в зависимости от формата даты */
		int width = getFontMetrics(getFont()).stringWidth(
				createDate(new Date().getTime()));
		// HH:mm:ss.SSS always gives 12 characters, so a sample of the current time sets the width,
		// plus 5 px spare. The height of 20 matches Sign.SIGN_H. Equal min and max sizes keep
		// GridBagLayout from resizing the date column.
		date.setPreferredSize(new Dimension(width + 5, 20));
		date.setMinimumSize(date.getPreferredSize());
		date.setMaximumSize(date.getPreferredSize());
		
		/* Расположение на панели */
		setLayout(new GridBagLayout());
		// The sign goes in column 0 and the message spans columns 1-4 with weightx 100, taking all
		// spare width. The date sits in columns 5-6 at a fixed size.
		add(sign, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));
		add(msg, new GridBagConstraints(1, 0, 4, 1, 100, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		add(date, new GridBagConstraints(5, 0, 2, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
		
		/* добавление всплывающего меню */
		LogPopupMenu popup = new LogPopupMenu(msg);
		LocalizedResourceSet.current().addChangeLocaleListener(popup);
		msg.setComponentPopupMenu(popup);
		popup = new LogPopupMenu(date);
		LocalizedResourceSet.current().addChangeLocaleListener(popup);
		date.setComponentPopupMenu(popup);
	}
	
	/**
	 * Показывает переданную запись на панели. 
	 * @param record запись
	 */
	public void showRecord(LogRecord record){
		// Null clears every field and shows the blank card; clearRecord uses this.
		if(record == null){
			sign.sign(null);
			msg.setText(""); //$NON-NLS-1$
			msg.setToolTipText(""); //$NON-NLS-1$
			date.setText(""); //$NON-NLS-1$
			date.setToolTipText(""); //$NON-NLS-1$
		}else{
			sign.sign(record.getLevel());
			msg.setText(record.getMessage());
			// The tooltip carries the full text when the field is too narrow to show it.
			msg.setToolTipText(msg.getText());
			date.setText(createDate(record.getMillis()));
			date.setToolTipText(date.getText());
		}
	}
	
	/**
	 * Сбрасывает значения полей до дефолтных.
	 */
	public void clearRecord() {
		showRecord(null);
	}
	
	private String createDate(long millis){
		return dateFormat.format(new Date(millis));
	}
	
	
	
	/* =========================== Всплывающее меню ====================== */
	
	/**
	 * Всплывающее меню с действиями копирования и выделения текста.
	 * 
	 *
	 */
	private class LogPopupMenu extends JPopupMenu implements ChangeLocaleListener {

		private JMenuItem copy;
		private JMenuItem selectAll;
		
		
		/**
		 * Each text field gets its own menu bound to it, and localeChanged refreshes the item
		 * labels.
		 */
		public LogPopupMenu(JTextComponent text) {
			copy = new JMenuItem(localize.getRes("copy")); //$NON-NLS-1$
			copy.addActionListener(evt -> {
				text.copy();
			});
			selectAll = new JMenuItem(localize.getRes("selectAll")); //$NON-NLS-1$
			selectAll.addActionListener(evt -> {
				text.setSelectionStart(0);
				text.setSelectionEnd(text.getText().length());
			});
			add(copy);
			add(selectAll);
		}
		
		@Override
		public void localeChanged() {
			copy.setText(localize.getRes("copy")); //$NON-NLS-1$
			selectAll.setText(localize.getRes("selectAll")); //$NON-NLS-1$
		}
		
	}
	
	
	/**
	 * Изображение значка уровня логгера с указанием состояния.
	 * 
	 *
	 */
	protected static class Sign extends JPanel implements ChangeLocaleListener {
		
		/** Ширина значка. */
		public static final int SIGN_W = 20;
		/** Высота значка. */
		public static final int SIGN_H = 20;
		
		
		private static final String SUCCESS = "success"; //$NON-NLS-1$
		private static final String INFO = "info"; //$NON-NLS-1$
		private static final String WARNING = "warning"; //$NON-NLS-1$
		private static final String ERROR = "error"; //$NON-NLS-1$
		private static final String NONE = "none"; //$NON-NLS-1$
		
		private JLabel lblSuccess;
		private JLabel lblError;
		private JLabel lblWarning;
		private JLabel lblInfo;
		private JLabel lblNone;
		private CardLayout cardLayout;
		
		/** 
		 * Создаёт панель, отображающую значок уровня записи журнала.
		 */
		public Sign(){
			/* Ссылки на изображения-значки */
			final URL URL_IMG_SUCCESS = getClass().getResource("/arto/guiutilities/img/ic_success.png"); //$NON-NLS-1$
			final URL URL_IMG_ERROR = getClass().getResource("/arto/guiutilities/img/ic_error.png"); //$NON-NLS-1$
			final URL URL_IMG_WARNING = getClass().getResource("/arto/guiutilities/img/ic_warning.png"); //$NON-NLS-1$
			final URL URL_IMG_INFO = getClass().getResource("/arto/guiutilities/img/ic_info.png"); //$NON-NLS-1$
			
			/* Создание меток со значками */
			lblSuccess = createSignLabel(URL_IMG_SUCCESS);
			lblError = createSignLabel(URL_IMG_ERROR);
			lblWarning = createSignLabel(URL_IMG_WARNING);
			lblInfo = createSignLabel(URL_IMG_INFO);
			// lblNone has no icon; it is the blank card for null or unmapped levels.
			lblNone = new JLabel();
			
			/* Установка надписей к меткам */
			localeChanged();
			
			/* Добавление всех меток на панель меняющихся по принципу карт */
			cardLayout = new CardLayout();
			setLayout(cardLayout);
			// The card names are the constants that sign() passes to show.
			add(lblSuccess, SUCCESS);
			add(lblError, ERROR);
			add(lblWarning, WARNING);
			add(lblInfo, INFO);
			// CardLayout would otherwise show the first card added, lblSuccess, so the constructor
			// ends by showing NONE.
			add(lblNone, NONE);
			
			/* Установка параметров внешнего вида панели */
			setPreferredSize(new Dimension(SIGN_W, SIGN_H));
			setMaximumSize(getPreferredSize());
			setMinimumSize(getPreferredSize());
			setOpaque(false);
			
			/* Установка надписи на панели */
			cardLayout.show(this, NONE);
		}
		
		/**
		 * Matches by identity, so only these exact constants get an icon. SPEC_INFO shares the
		 * INFO icon, while DEBUG, FINE and other levels show the blank card. Null means no record.
		 */
		public void sign(Level level) {
			if(level == null)
				cardLayout.show(this, NONE);
			else if(level == Level.SEVERE)
				cardLayout.show(this, ERROR);
			else if(level == Level.WARNING)
				cardLayout.show(this, WARNING);
			else if(level == Level.INFO || level == ExtLevel.SPEC_INFO)
				cardLayout.show(this, INFO);
			else if(level == ExtLevel.SUCCESS)
				cardLayout.show(this, SUCCESS);
			else
				cardLayout.show(this, NONE);
		}
		
		/* Создаёт метку со значком из файла изображения и возвращает её.
		 * url --- ссылка на файл с изображением */
		private JLabel createSignLabel(URL url) {
			JLabel label;
			// On an IOException, an empty label of SIGN_W x SIGN_H takes the icon's place, so the
			// card still exists.
			try {
				/* чтение файла с изображением */
				BufferedImage image = ImageIO.read(url);
				/* создание метки со значком */
				label = new JLabel(new ImageIcon(image));
				label.setBounds(0, 0, image.getWidth(), image.getHeight());
			} catch (IOException e) {
				/* создание пустой метки */
				label = new JLabel();
				label.setBounds(0, 0, SIGN_W, SIGN_H);
			}
			// Hidden until CardLayout shows it as the current card.
			label.setVisible(false);
			return label;
		}
		
		
		@Override
		public void localeChanged() {
			lblSuccess.setToolTipText(localize.getRes("success")); //$NON-NLS-1$
			lblError.setToolTipText(localize.getRes("error")); //$NON-NLS-1$
			lblWarning.setToolTipText(localize.getRes("warning")); //$NON-NLS-1$
			lblInfo.setToolTipText(localize.getRes("info")); //$NON-NLS-1$
			lblNone.setToolTipText(localize.getRes("")); //$NON-NLS-1$
		}
	}
}

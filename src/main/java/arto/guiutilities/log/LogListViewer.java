package arto.guiutilities.log;

import arto.guiutilities.SmartFrame;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.logging.LogRecord;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Класс, управляющий графическим отображением журнала событий. 
 * <p> Используется для работы с настраиваемым обработчиком,
 *     который может выводить события и в графическом режиме.
 * <p> Записи в {@link JList} отображаются с помощью
 *     {@link LogItemPanel}.
 * <p> На одном обработчике может быть создано несколько
 *     объектов, отображающих события.
 * 
 *
 */
public class LogListViewer extends JDialog implements ListHandler.ChangeListener, ChangeLocaleListener  {
	
	/** высота окна по умолчанию */
	private static final int DEF_H = 200;
	
	private ResBundle localize;

	private ListHandler handler; // настраиваемый обработчик
	private JList<LogRecord> list; // виджет для отображения
	private DefaultListModel<LogRecord> listModel; // модель данных
	
	
	private JMenuItem copy;
	
	
	/**
	 * Создаёт окно, отображающее содержимое обработчика
	 * 
	 * @param handler
	 *            Отображаемый обработчик
	 * @param owner 
	 * 			  графический владелец окна
	 */
	public LogListViewer(ListHandler handler, JFrame owner) {
		super(owner);
		this.handler = handler;
		// Every record added to the handler calls add() here. With several viewers on one handler,
		// the first next() returns the new record and later viewers get it again through next()'s
		// last-record fallback.
		this.handler.addChangeListener(this);
		localize = LocalizedResourceSet.current().newBundle(getClass());
		LocalizedResourceSet.current().addChangeLocaleListener(this);
		
		setType(Type.UTILITY);
		setTitle(""); //$NON-NLS-1$
		// The width follows the owner's, so owner must not be null.
		setSize(owner.getWidth(), DEF_H);
		setResizable(true);
		setComponents();
		
		/* прикрепление окна к главному окну */
		SmartFrame.glue(this, owner, SwingConstants.BOTTOM);
	}
	
	
	
	/* Создаёт компоненты окна, не связанные с данными */
	private void setComponents() {
		/* Создание списка с элементами журнала */
		listModel = new DefaultListModel<>();
		
		list = new JList<>(listModel);
		list.setLayoutOrientation(JList.VERTICAL);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new ListCellRenderer<LogRecord>() {
			// One panel is reused to paint every cell, so showRecord must reset every field on
			// each call.
			private LogItemPanel panel = new LogItemPanel();
			// The colors are read once, when the renderer is built.
			Color normal = UIManager.getColor("List.background"); //$NON-NLS-1$
			Color selected = UIManager.getColor("List.selectionBackground"); //$NON-NLS-1$
			@Override
			public Component getListCellRendererComponent(
					JList<? extends LogRecord> list, LogRecord value,
					int index, boolean isSelected, boolean cellHasFocus) {
				panel.showRecord(value);
				// JList asks the renderer for tooltips, so each cell shows its own message.
				panel.setToolTipText(value.getMessage());
				if(isSelected)
					panel.setBackground(selected);
				else
					panel.setBackground(normal);
				return panel;
			}
		});
		
		/* Добавление всплывающего меню */
		copy = new JMenuItem(localize.getRes("copy")); //$NON-NLS-1$
		copy.addActionListener(evt -> {
			int index = list.getSelectedIndex();
			// The index is -1 when nothing is selected.
			if(index < 0)
				return;
			String str = list.getModel().getElementAt(index).getMessage();
			StringSelection selection = new StringSelection(str);
			// The StringSelection also serves as the clipboard owner.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
		});
		JPopupMenu popup = new JPopupMenu();
		popup.add(copy);
		list.setComponentPopupMenu(popup);
		
		/* Создание панели, добавление списка */
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().setView(list);
		/* Размещение на панели */
		JPanel mainPanel = new JPanel(new GridLayout(1, 1));
		mainPanel.add(scrollPane);
		add(mainPanel);
	}

	@Override
	public void add(){
		// publish leaves the handler's cursor before the new record, so next() returns it. The
		// newest entry is then selected and scrolled into view.
		listModel.addElement(handler.next());
		list.setSelectedIndex(listModel.getSize() - 1);
		list.ensureIndexIsVisible(listModel.getSize() - 1);
	}
	
	@Override
	public void clear() {
		listModel.clear();		
	}
	
	@Override
	public void localeChanged() {
		copy.setText(localize.getRes("copy")); //$NON-NLS-1$
	}
	
}

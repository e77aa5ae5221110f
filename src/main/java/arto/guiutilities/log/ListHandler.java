package arto.guiutilities.log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Обработчик журнала событий
 * 
 *
 */
public class ListHandler extends Handler {

	private LinkedList<LogRecord> records; // хранилище событий журнала
	/**
	 * Null until the first publish and after clear; hasNext and hasPrevious test for that.
	 */
	private ListIterator<LogRecord> iterator; // для последовательной перемещения по списку
	
	/* направление последнего перемещения: true, если назад; при смене
	 * направления итератор сдвигается лишний раз, чтобы переход назад
	 * после перехода вперёд возвращал к предыдущему элементу */
	private boolean goBack = false; 
	private List<ChangeListener> listeners; // оповещатели об изменении списка
	
	
	/**
	 * Создаёт обработчик событий, записывающий их в список.
	 */
	public ListHandler() {
		records = new LinkedList<>();
		// Records below INFO never reach the list: DEBUG (600) is dropped and SUCCESS (800) is
		// kept.
		setLevel(Level.INFO);
	}
	
	
	/* =========================== СЛУШАТЕЛИ ============================== */
	
	/**
	 * Добавляет слушателя, который будет оповещаться при каждой операции
	 * добавления или очистки списка событий.
	 * @param listener слушатель, реализующий интерфейс {@link ChangeListener}
	 */
	public void addChangeListener(ChangeListener listener) {
		if(listeners == null)
			listeners = new ArrayList<>();
		listeners.add(listener);
	}
	
	/**
	 * Слушатель, ответственный за отображение изменений состояния
	 * списка.
	 * 
	 *
	 */
	public interface ChangeListener {
		/**
		 * Сигнализирует о добавлении записи в список.
		 */
		void add();
		/**
		 * Сигнализирует об очистке списка.
		 */
		void clear();
	}
	
	/* ================= РЕАЛИЗАЦИЯ ДЛЯ РАБОТЫ В КАЧЕСТВЕ ОБРАБОТЧИКА =========*/
	
	/**
	 * Очищает список с событиями.
	 */
	public void clear(){
		// The list is emptied before listeners hear of it. Because the list is then empty, the
		// next publish starts a new iterator.
		records.clear();
		iterator = null;
		if(listeners != null)
			for (ChangeListener l : listeners)
				l.clear();
	}
	
	
	/* ========================= ПОСЛЕДОВАТЕЛЬНЫЙ ДОСТУП ================= */
	
	/**
	 * Возвращает следующий лог из списка, делая его текущим, или {@code null},
	 * если список пуст. При выходе за список закрепляется на последнем элементе.
	 */
	public LogRecord next() {
		if(records.isEmpty())
			return null;
		// A ListIterator cursor sits between elements, so reversing direction would return the
		// same record again. E.g. with A,B,C, after next() returned B, previous() first steps back
		// over B and then returns A.
		if(goBack)
			iterator.next(); // сбрасывает значение direction
		goBack = false;
		if(iterator.hasNext())
			return iterator.next();
		// Past the end the cursor stays put and the last record is returned again.
		return records.getLast();
	}
	
	/**
	 * Возвращает предыдущий лог из списка, делая его текущим, или {@code null},
	 * если список пуст. При выходе за список закрепляется на первом элементе.
	 */
	public LogRecord previous() {
		if(records.isEmpty())
			return null;
		if(!goBack)
			iterator.previous(); // сбрасывает значение direction
		goBack = true;
		if(iterator.hasPrevious())
			return iterator.previous();
		return records.getFirst();
	}
	
	/**
	 * Возвращает последнюю добавленную запись или {@code null}, если список пуст.
	 */
	public LogRecord last() {
		if(records.isEmpty())
			return null;
		return records.getLast();
	}
	
	/**
	 * Возвращает положительный результат, если список не был
	 * пуст и есть ещё запись, следующая за текущей.
	 */
	public boolean hasNext() {
		return iterator != null && iterator.hasNext();
	}
	
	/**
	 * Возвращает положительный результат, если список не был
	 * пуст и есть ещё запись, предшествующая текущей.
	 */
	public boolean hasPrevious() {
		return iterator != null && iterator.hasPrevious();
	}
	
	
	/* =================== РЕАЛИЗАЦИЯ ВЫВОДА В НАСТРАИВАЕМЫЙ ВИДЖЕТ ========== */
	
	@Override
	public synchronized void publish(LogRecord record) {
		if(!isLoggable(record))
			return;
		// Move the cursor to the tail so the new record is appended at the end.
		if(!records.isEmpty())
			while (iterator.hasNext())
				iterator.next(); // перемещение на последний
		else
			iterator = records.listIterator();
		goBack = false;
		iterator.add(record); // node.next == null;
		// The cursor now sits before the new record, so the following next() returns it;
		// LogListViewer.add relies on this.
		iterator.previous();//текущий элемент будет являться последним
		if(listeners != null)
			for (ChangeListener l : listeners)
				l.add();
	}
	
	/**
	 * Records live only in memory, so there is nothing to flush or release.
	 */
	@Override public void flush() {}
	@Override public void close() throws SecurityException {}
	
}

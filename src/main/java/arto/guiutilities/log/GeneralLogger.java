package arto.guiutilities.log;

import arto.ZeroFunction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JFrame;

/**
 * Генератор логгеров с возможностью одновременного использования
 * {@link ListHandler} для Swing-интерфейса,
 * {@link FileHandler} для записи логов в файл на диске и
 * {@link ConsoleHandler} для вывода логов в консоль.
 * 
 *
 */
public class GeneralLogger {
	
	/**
	 * Символы перевода строки.  
	 */
	public static final String LINE_END = "\r\n";
	
	/**
	 * Default logger level. It is read from the "level" key of /logging.properties and falls back
	 * to INFO when the file or the key is missing or invalid.
	 */
	private static Level level;

	private static Level consoleLevel;
	private static Level fileLevel;
	
	private static Formatter fileFormatter;
	private static Formatter consoleFormatter;

	private static FileHandler fileHandler;
	private static ConsoleHandler consoleHandler;
	private static ListHandler listHandler;
	
	private static Logger logger;
	private static String startMessage;
	
	
	static {
		try {
			// readConfiguration replaces the whole LogManager setup, so handler keys in the same
			// file apply to handlers made later. A missing resource gives a null stream and a
			// missing key makes Level.parse throw NullPointerException; both end in INFO.
			LogManager.getLogManager().readConfiguration(GeneralLogger.class.getResourceAsStream("/logging.properties"));
			level = Level.parse(LogManager.getLogManager().getProperty("level"));
		} catch (SecurityException | IOException
				| IllegalArgumentException | NullPointerException e) {
			level = Level.INFO;
		}
	}
	
	/**
	 * Создаёт обработчик для логгера, который будет выводить сообщения
	 * в консоль.
	 */
	public static void initializeConsoleLogger() {
		try {
			// The property wins over a level passed earlier to setConsoleHandlerLevel. That
			// earlier level survives only when the property is absent or invalid; with no earlier
			// level, the default level is used.
			consoleLevel = Level.parse(LogManager.getLogManager()
					.getProperty("java.util.logging.ConsoleHandler.level"));
		} catch (SecurityException | IllegalArgumentException
				| NullPointerException e) {
			if(consoleLevel == null)
				consoleLevel = level;
		}
		/* Установка формата вывода */
		if(consoleFormatter == null)
			consoleFormatter = new SimpleFormatter() {
				// SimpleDateFormat keeps mutable state, so format is synchronized. A line is
				// level, time and raw message separated by tabs, e.g.
				// "INFO\t14:05:09.042\tStarted\r\n". Parameters are not substituted and thrown
				// exceptions are not printed.
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS"); //$NON-NLS-1$
				@Override
				public synchronized String format(LogRecord record) {
					return new StringBuilder()
					.append(record.getLevel().getName())
					.append("\t") //$NON-NLS-1$
					.append(dateFormat.format(new Date(record.getMillis()))) 
					.append("\t") //$NON-NLS-1$
					.append(record.getMessage())
					.append(LINE_END).toString(); //$NON-NLS-1$
				}
			};
			
		// Each call makes a new handler. A logger already built keeps the handler it got, because
		// handlers are attached only in createLogger.
		consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(consoleFormatter);
		consoleHandler.setLevel(consoleLevel);
	}
	
	/**
	 * Создаёт обработчик для логгера, подключаемый к интерфейсу пользователя
	 * и отображающий сообщения в специальном виджете в GUI.
	 */
	public static void initializeGuiLogger(){
		// Replaced on each call; a panel made earlier keeps the old handler.
		listHandler = new ListHandler();
	}
	
	private static void initFileSettings(){
		/* Определение уровня обработчика */
		try {
			fileLevel = Level.parse(LogManager.getLogManager()
					.getProperty("java.util.logging.FileHandler.level"));
		} catch (SecurityException | IllegalArgumentException
				| NullPointerException e) {
			if(fileLevel == null)
				fileLevel = level;
		}
			/* Установка формата вывода */
			if (fileFormatter == null)
			fileFormatter = new SimpleFormatter() {
				// File lines omit the level and hold only time, tab, message and CRLF.
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS"); //$NON-NLS-1$
				@Override
				public synchronized String format(LogRecord record) {
					return new StringBuilder()
					.append(dateFormat.format(new Date(record.getMillis())))
					.append("\t") //$NON-NLS-1$
					.append(record.getMessage())
					.append(LINE_END).toString(); //$NON-NLS-1$
				}
		};
	}
	
	/**
	 * Создаёт обработчик для логгера, который будет выводить сообщения
	 * в файл на диске.
	 * <p> При создании обработчика может возникнуть ошибка
	 * {@link SecurityException} или {@link IOException}, 
	 * поэтому в коде необходимо обработать это событие; в случае ошибки
	 * трассировка отображаться не будет.
	 * <p> Имя файла создаётся автоматически.
	 */
	public static void initializeFileLogger() {
		initFileSettings();
		try {
			// The no-argument FileHandler takes its pattern from LogManager properties. On failure
			// the error is only printed and fileHandler keeps its previous value, which is null at
			// first, so no file output is attached.
			fileHandler = new FileHandler();
			fileHandler.setLevel(fileLevel);
			fileHandler.setFormatter(fileFormatter);
		} catch (SecurityException | IOException e) {
			System.err.println("Could not create file handler: " + e.getMessage());
		}
	}
	
	/**
	 * Создаёт обработчик для логгера, который будет выводить сообщения
	 * в файл на диске.
	 * <p> При создании обработчика может возникнуть ошибка
	 * {@link SecurityException} или {@link IOException}, 
	 * поэтому в коде необходимо обработать это событие; в случае ошибки
	 * трассировка отображаться не будет.
	 * 
	 * @param filenameCreator
	 *            Объект, который создаёт имя файла при его создании.
	 */
	public static void initializeFileLogger(ZeroFunction<String> filenameCreator) {
		initFileSettings();
		try {
			// The name is computed once, here. true appends to an existing file instead of
			// overwriting it.
			fileHandler = new FileHandler(filenameCreator.apply(), true);
			fileHandler.setLevel(fileLevel);
			fileHandler.setFormatter(fileFormatter);
		} catch (SecurityException | IOException e) {
			System.err.println("Could not create file handler: " + e.getMessage());
		}
	}
	
	/**
	 * Создаёт обработчик для логгера, который будет выводить сообщения
	 * в файл на диске.
	 * <p> При создании обработчика может возникнуть ошибка
	 * {@link SecurityException} или {@link IOException}, 
	 * поэтому в коде необходимо обработать это событие; в случае ошибки
	 * трассировка отображаться не будет.
	 * 
	 * @param filenamePattern
	 *            Шаблон имени файла.
	 * @see FileHandler
	 */
	public static void initializeFileLogger(String filenamePattern) {
		initFileSettings();
		try {
			// The pattern uses FileHandler syntax, e.g. "%h/app%g.log" for the home directory and
			// generation number.
			fileHandler = new FileHandler(filenamePattern, true);
			fileHandler.setLevel(fileLevel);
			fileHandler.setFormatter(fileFormatter);
		} catch (SecurityException | IOException e) {
			System.err.println("Could not create file handler: " + e.getMessage());
		}
	}
	
	/**
	 * Возвращает созданный логгер.<p>
	 * <strong>Important:</strong> логгер создаётся при первом вызове
	 * этого метода, а не при использовании {@code GeneralLogger.}
	 * {@code initializeXXXXXLogger()}.
	 */
	public static Logger getLogger(){
		// The initialize* methods must run before this first call, because later handlers are
		// never attached. The start message is logged at INFO, so it is dropped when the level is
		// above INFO.
		if(logger == null) {
			logger = createLogger(GeneralLogger.class.getName());
			if(startMessage != null)
				logger.info(startMessage);
		}
		return logger;
	}
	
	/* Метод для создания настроенных логгеров. */
	private static Logger createLogger(String name){
		Logger logger = Logger.getLogger(name);
		logger.setLevel(level);
		// Without this, records would also reach the root logger's handlers and print to the
		// console twice.
		logger.setUseParentHandlers(false);		
		if(consoleHandler != null)
			logger.addHandler(consoleHandler);
		if(fileHandler != null)
			logger.addHandler(fileHandler);
		if(listHandler != null)
			logger.addHandler(listHandler);
		return logger;
	}
	
	/**
	 * Создаёт панель, которая при добавлении её в интерфейс пользователя будет
	 * отображать сообщения из логгеров.
	 */
	public static LogPanel createLogPanel(JFrame owner){
		return new LogPanel(listHandler, owner);
	}
	
	
	
	/* ======================== УСТАНОВКА ПАРАМЕТРОВ ======================== */
	
	/**
	 * Устанавливает уровень логгера по умолчанию.
	 * 
	 * @param newLevel Новый уровень, принимаемый логгером.
	 */
	public static void setLevel(Level newLevel) {
		// A record must pass both this level and the handler's own level to be written.
		GeneralLogger.level = newLevel;
		if(logger != null) {
			logger.setLevel(GeneralLogger.level);
		}
	}

	/**
	 * Устанавливает уровень события, начиная с которого сообщения
	 * будут записываться в файл.
	 */
	public static void setFileHandlerLevel(Level level) {
		// When this is called before initializeFileLogger, the level survives only if the
		// properties hold no valid FileHandler level; otherwise the property value overrides it.
		fileLevel = level;
		if(fileHandler != null) {
			fileHandler.setLevel(fileLevel);
		}
	}
	
	/**
	 * Устанавливает формат записи для {@link FileHandler}.
	 */
	public static void setFileHandlerFormatter(Formatter formatter) {
		// A formatter set before initializeFileLogger is kept, since the default is assigned only
		// when none is set.
		fileFormatter = formatter;
		if(fileHandler != null) {
			fileHandler.setFormatter(fileFormatter);
		}
	}
	
	/**
	 * Устанавливает уровень события, начиная с которого сообщения
	 * будут записываться в консоль.
	 */
	public static void setConsoleHandlerLevel(Level level) {
		consoleLevel = level;
		if(consoleHandler != null) {
			consoleHandler.setLevel(consoleLevel);
		}
	}
	
	/**
	 * Устанавливает формат записи для {@link ConsoleHandler}.
	 */
	public static void setConsoleHandlerFormatter(Formatter formatter) {
		consoleFormatter = formatter;
		if(consoleHandler != null) {
			consoleHandler.setFormatter(consoleFormatter);
		}
	}
	
	/**
	 * Задаёт сообщение, которое будет выведено в лог в начале его записи.
	 * Метод вызывается только до вызова {@link #getLogger()}.
	 * 
	 * @param message Строка сообщения.
	 */
	public static void useStartStringMessage(String message) {
		// Only the first getLogger call reads this.
		startMessage = message;
	}
	
}

/*
 * Launches the program for GUI tests and lets them drive it: startProgram starts Main with -c and
 * then copies log messages into logged, which awaitLog polls. await is the shared waiting loop
 * behind window and inDialog. all, find, button and menuItem search a component tree depth first.
 * clickLater and onEdt run actions on the Swing event thread.
 */
package idm.start;

import static org.junit.jupiter.api.Assertions.fail;

import arto.guiutilities.log.GeneralLogger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program as Main does, finds its components, waits for its threads.
 */
public class Windows {

	/**
	 * Synchronized because the handler adds from whichever thread logs while the test thread reads
	 * it.
	 */
	public static final List<String> logged = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Starts the program with console logging on fresh settings, which runs setup into the
	 * folders that the build names under target/.
	 */
	public static void startProgram() throws Exception {
		new MainPreferences().remove();
		// Requires SystemRoot to be set; creates that folder's parent so setup can write beneath
		// it.
		new File(System.getenv("SystemRoot")).getParentFile().mkdirs();
		Main.main(new String[] {"-c"});
		// The handler is attached after main returns, so messages logged earlier are never
		// captured.
		GeneralLogger.getLogger().addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * Polls every 50 ms for up to 10 s; a non-null value other than Boolean.FALSE counts as found,
	 * so suppliers can be conditions or lookups. On timeout fail throws, so the return only
	 * satisfies the type.
	 */
	public static <T> T await(Supplier<T> found) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T t = found.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			sleep(50);
		}
		return fail("timed out");
	}

	public static void awaitLog(String message) {
		await(() -> logged.contains(message));
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T extends Window> T window(Class<T> type) {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) return type.cast(w);
			}
			return null;
		});
	}

	/** The first component of this type in a dialog that is showing. */
	public static <T extends Component> T inDialog(Class<T> type) {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				// The first showing dialog decides each poll: if it holds no match, the poll
				// yields null and retries.
				if (w instanceof JDialog && w.isShowing()) return all((JDialog) w, type, c -> true).stream().findFirst().orElse(null);
			}
			return null;
		});
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		// A JMenu's items live in its popup rather than among its children, so getMenuComponents
		// is needed to reach them.
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
			// A matching container is added before its own matching descendants.
			if (c instanceof Container) found.addAll(all((Container) c, type, test));
		}
		return found;
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = all(root, type, test);
		return found.isEmpty() ? fail("no " + type.getSimpleName()) : found.get(0);
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	public static JMenuItem menuItem(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			List<JMenuItem> items = all(bar.getMenu(i), JMenuItem.class, b -> text.equals(b.getText()));
			if (!items.isEmpty()) return items.get(0);
		}
		return fail("no menu item " + text);
	}

	/** Clicks on the event thread without waiting, for items that open a modal dialog. */
	public static void clickLater(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	public static void onEdt(Runnable r) throws Exception {
		// Blocks the test thread until r has run on the event thread.
		SwingUtilities.invokeAndWait(r);
	}
}

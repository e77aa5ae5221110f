/*
 * Writes known words into the angle registers through an SPI programmer on the jd2xx device,
 * starts the program, then drives the main window's Angle, Plot and New plot menus on the Swing
 * event thread in a fixed order. The tests share static state: the main frame, the angle window
 * opened by the first test and resized by the last, and the new-plot dialog opened by the third
 * and reopened by each later plot test. Each plot test builds a DataPlotFrame through newPlot,
 * works its toolbar by tooltip and closes it with a WINDOW_CLOSING event. Checks read text fields,
 * JFreeChart datasets and axes, and the preferences that Main keeps.
 */
package arto.plot;

import static idm.start.Windows.all;
import static idm.start.Windows.await;
import static idm.start.Windows.awaitLog;
import static idm.start.Windows.find;
import static idm.start.Windows.menuItem;
import static idm.start.Windows.onEdt;
import static idm.start.Windows.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arto.plot.datasrc.PlotDataSource;
import idm.ftdi.eeprom.controller.ConfXmlParser;
import idm.ftdi.eeprom.model.Commands;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;
import idm.ftdi.eeprom.programmer.Programmer;
import idm.ftdi.eeprom.programmer.ProgrammerFactory;
import idm.ftdi.programmator.view.MainFrame;
import idm.ftdi.programmator.view.plot.AngleFrame;
import idm.ftdi.programmator.view.plot.DialFrame;
import idm.ftdi.programmer.plot.RegPlotDialog;
import idm.start.Main;
import idm.start.Windows;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import jd2xx.JD2XX;

import org.jfree.chart.ChartPanel;
import org.jfree.ui.RectangleEdge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The angle, dial and plot windows, opened from the main window on the jd2xx stand-in.
 */
@TestMethodOrder(OrderAnnotation.class)
class PlotWindowsTest {

	/**
	 * Set once in start; the last test closes it.
	 */
	private static MainFrame frame;
	/**
	 * Opened in the Order 3 test; the later plot tests reuse it, so they rely on that order.
	 */
	private static RegPlotDialog dialog;
	/**
	 * Opened in the Order 1 test; the Order 8 test resizes it and checks the saved bounds.
	 */
	private static AngleFrame angle;

	@BeforeAll
	static void start() throws Exception {
		// The same model supplies the SPI write commands used to preload the registers below.
		EepromModel conf = new ConfXmlParser("conf.xml").getEepromModel();
		Programmer programmer = ProgrammerFactory.newProgrammer(HardwareInterface.SPI);
		programmer.setDeviceName(JD2XX.DEVICE);
		programmer.start();
		Commands commands = conf.getCommands(HardwareInterface.SPI);
		// Each pair is a register address and the word written to it; 0x800 reads back as -2048 in
		// the angle window, as a signed 12-bit value would.
		int[][] words = {{16, 0x800}, {17, 5}, {18, 77}, {19, 1000}, {20, 0b101}};
		for (int[] word : words) {
			programmer.writeWord(commands.getCommandWrite(word[0]), word[1]);
		}
		// The port is closed before the program starts, and the program then reads these words
		// back from the device.
		programmer.closePort();
		Windows.startProgram();
		frame = window(MainFrame.class);
		// The device list fills on the first tick of its timer, which may come before the log handler.
		await(() -> frame.isShowing() && !all(frame, JComboBox.class, c -> JD2XX.DEVICE.equals(c.getSelectedItem())).isEmpty());
	}

	private static void menu(String text) throws Exception {
		// The click runs on the event thread, where Swing components must be touched.
		onEdt(() -> menuItem(frame.getJMenuBar(), text).doClick());
	}

	/**
	 * Gives every text field's text in the order that all returns them; the angle test compares
	 * that order exactly.
	 */
	private static List<String> texts(Window window) {
		return all(window, JTextField.class, t -> true).stream().map(JTextField::getText).collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void angleWindowPollsTheAngleRegistersUntilStopped() throws Exception {
		menu("Angle");
		angle = window(AngleFrame.class);
		// The window's first toggle button starts and stops polling.
		JToggleButton start = find(angle, JToggleButton.class, b -> true);
		onEdt(start::doClick);
		awaitLog("Polling started");
		// The fields show the written register values once a poll has completed.
		await(() -> texts(angle).equals(List.of("5", "-2048", "77", "1000")));
		onEdt(start::doClick);
		awaitLog("Polling stopped");
		// After stopping, the toggle's label goes back to Start.
		assertEquals("Start", start.getText());
		// The angle window is glued to the left of the main window: moved to the screen's edge, the
		// main window leaves it no room there, and it stays on the screen.
		onEdt(() -> frame.setLocation(0, 0));
		await(() -> angle.getX() == 0);
	}

	@Test
	@Order(2)
	void dialShowsTheAngleWhilePolling() throws Exception {
		menu("Plot");
		DialFrame dial = window(DialFrame.class);
		JToggleButton start = find(dial, JToggleButton.class, b -> true);
		// Clears the log lines from the angle test, whose Polling started line would otherwise
		// satisfy awaitLog at once.
		Windows.logged.clear();
		onEdt(start::doClick);
		awaitLog("Polling started");
		// The 1000 written earlier shows here formatted as 1000.0.
		await(() -> texts(dial).contains("1000.0"));
		onEdt(start::doClick);
		awaitLog("Polling stopped");
	}

	/**
	 * Fills the shared new-plot dialog on the event thread and clicks OK, then waits for a showing
	 * DataPlotFrame that was not open before, which is the frame OK just made. postActionEvent
	 * commits each typed source as Enter would; the 12 points and 50 period are what the Order 3
	 * test reads back from the preferences.
	 */
	private static DataPlotFrame<?> newPlot(int axisX, String srcX, String srcY) throws Exception {
		// Snapshot of the windows already open, so an earlier plot frame is not taken for the new
		// one.
		List<Window> before = List.of(Window.getWindows());
		onEdt(() -> {
			dialog.comboAxisX.setSelectedIndex(axisX);
			dialog.textAxisX.setText(srcX);
			dialog.textAxisX.postActionEvent();
			dialog.textAxisY.setText(srcY);
			dialog.textAxisY.postActionEvent();
			dialog.spinnerPoints.setValue(12);
			dialog.spinnerPeriod.setValue(50);
			dialog.btnOk.doClick();
		});
		// await repeats this until it returns a frame rather than null.
		return await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof DataPlotFrame && !before.contains(w) && w.isShowing()) return (DataPlotFrame<?>) w;
			}
			return null;
		});
	}

	@Test
	@Order(3)
	void newPlotDialogOffersTheRegistersRefusesAnUnknownOneAndRemembersItsChoices() throws Exception {
		menu("New plot");
		dialog = window(RegPlotDialog.class);
		assertEquals(13, find(dialog, JTable.class, t -> true).getRowCount());
		onEdt(() -> {
			// An unknown Y source: OK must leave the dialog open and create no plot frame.
			dialog.textAxisY.setText("NOPE");
			dialog.textAxisY.postActionEvent();
			dialog.btnOk.doClick();
		});
		assertTrue(dialog.isShowing());
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof DataPlotFrame));
		// a row picked, then a Ctrl+click that leaves no row picked: it copies nothing
		JTable sources = find(dialog, JTable.class, t -> true);
		onEdt(() -> {
			sources.setRowSelectionInterval(0, 0);
			sources.clearSelection();
			sources.dispatchEvent(new MouseEvent(sources, MouseEvent.MOUSE_CLICKED, 0, InputEvent.CTRL_DOWN_MASK, 5, 5, 1, false));
		});

		// Axis index 2 with an empty X source gives a count-domain plot, as the stored COUNT
		// domain type confirms; the first plot made is titled PLOT 0.
		DataPlotFrame<?> plot = newPlot(2, "", "zero_angle");
		assertEquals("PLOT 0", plot.getTitle());
		// The source typed in lower case is stored upper-cased.
		assertEquals("ZERO_ANGLE", Main.getPreferences().getPlotDialogSrcY());
		assertEquals(PlotDomainType.COUNT, Main.getPreferences().getPlotDialogDomainType());
		assertEquals(12, Main.getPreferences().getPlotDialogPoints());
		assertEquals(50, Main.getPreferences().getPlotDialogReadPeriod());
		onEdt(() -> plot.dispatchEvent(new WindowEvent(plot, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Waits for a showing window of the given type owned by this plot frame, such as its Add or
	 * Settings dialog.
	 */
	private static <T extends Window> T owned(DataPlotFrame<?> plot, Class<T> type) {
		return await(() -> Arrays.stream(Window.getWindows())
				.filter(w -> type.isInstance(w) && w.isShowing() && w.getOwner() == plot).map(type::cast).findFirst().orElse(null));
	}

	/**
	 * Item count of the first series in the dataset at this index; the Zout series added later is
	 * read through index 1.
	 */
	private static int items(DataPlotFrame<?> frame, int series) {
		return frame.getPlot().plot.getDataset(series).getItemCount(0);
	}

	/** Clicks the toolbar button with this tooltip once it shows the tooltip and is enabled. */
	private static JButton click(DataPlotFrame<?> plot, String tooltip) throws Exception {
		// Waits because the tooltip and enabled state change as reading starts and stops; the same
		// button switches between Start reading and Stop reading.
		JButton button = await(() -> all(plot.getJMenuBar(), JButton.class,
				b -> tooltip.equals(b.getToolTipText()) && b.getModel().isEnabled()).stream().findFirst().orElse(null));
		onEdt(button::doClick);
		return button;
	}

	/** Adds Zout (against OutY where the X axis is a variable) through the plot's Add dialog. */
	private static void addZout(DataPlotFrame<?> plot) throws Exception {
		click(plot, "Add to plot");
		PlotDialogStringSrc add = owned(plot, PlotDialogStringSrc.class);
		onEdt(() -> {
			add.textAxisX.setText("OutY");
			add.textAxisX.postActionEvent();
			add.textAxisY.setText("Zout");
			add.textAxisY.postActionEvent();
			add.btnOk.doClick();
		});
	}

	@Test
	@Order(4)
	void eachPlotReadsPlaysRefreshesAddsClearsAndChangesItsSettingsModesAndCrosshair() throws Exception {
		// Each row holds the axis index, X source and Y source: 0 is a date axis, 1 a variable
		// axis of OutX against OutY, 2 a count axis.
		String[][] axes = {{"0", "", "ANGLE_OUT"}, {"1", "OutX", "OutY"}, {"2", "", "Zout"}};
		for (String[] axis : axes) {
			// Shown again before each plot, since newPlot clicks OK on it.
			onEdt(() -> dialog.setVisible(true));
			DataPlotFrame<?> plot = newPlot(Integer.parseInt(axis[0]), axis[1], axis[2]);

			Thread tick = stopWhileATickReads(plot);
			int read = items(plot, 0);
			tick.join();
			// The tick held during Stop has finished, yet the count must not change: a read that
			// was under way adds no point after stopping.
			assertEquals(read, items(plot, 0));
			click(plot, "Clear");
			assertEquals(0, items(plot, 0));

			// The chip's values are constant: the refreshed series is a line that the axis shows.
			click(plot, "Refresh");
			// Refresh fills the series with the 12 points set in newPlot; the range check catches
			// an axis left on an earlier range.
			await(() -> items(plot, 0) == 12
					&& plot.getPlot().plot.getRangeAxis().getRange().contains(plot.getPlot().plot.getDataset(0).getYValue(0, 0)));

			addZout(plot);
			assertEquals(2, plot.getPlot().getSeriesCount());
			click(plot, "Start reading");
			// Dataset 1 holds the added Zout series; two points show it is being read.
			await(() -> items(plot, 1) >= 2);
			click(plot, "Stop reading");
			click(plot, "Clear");
			assertEquals(0, items(plot, 1));

			click(plot, "Settings");
			PlotDialog settings = owned(plot, PlotDialog.class);
			onEdt(() -> {
				settings.spinnerPoints.setValue(30);
				settings.btnOk.doClick();
			});
			// The 30 points set in Settings become the plot's length.
			assertEquals(30, plot.getPlot().getLength());

			onEdt(() -> menuItem(plot.getJMenuBar(), "Dots").doClick());
			assertEquals(DataPlot.DOTS, plot.getPlot().getShowMode());
			onEdt(() -> menuItem(plot.getJMenuBar(), "Dots and lines").doClick());
			assertEquals(DataPlot.DOTS_AND_LINES, plot.getPlot().getShowMode());
			onEdt(() -> menuItem(plot.getJMenuBar(), "Free").doClick());
			assertEquals(DataPlot.FREE, plot.getPlot().getCrosshairMode());
			onEdt(() -> menuItem(plot.getJMenuBar(), "Snapped to points").doClick());
			assertEquals(1, plot.getPlot().getCrosshairMode());

			onEdt(() -> plot.dispatchEvent(new WindowEvent(plot, WindowEvent.WINDOW_CLOSING)));
		}
	}

	/**
	 * Starts reading and, once three points are in, clicks Stop while a tick is reading: that tick
	 * goes on once the event thread waits for it or Stop is done. Returns the tick's thread.
	 */
	private static <T> Thread stopWhileATickReads(DataPlotFrame<T> plot) throws Exception {
		// One-slot array, so the lambda can store the event thread it runs on.
		Thread[] edt = new Thread[1];
		onEdt(() -> edt[0] = Thread.currentThread());
		PlotDataSource<T> source = plot.getDataSource();
		// offer succeeds only while another thread waits in poll, so just one tick is caught and
		// held; the others read without waiting.
		SynchronousQueue<Thread> ticks = new SynchronousQueue<>();
		JButton startStop = click(plot, "Start reading");
		// The wrapping source holds the caught tick until the event thread is BLOCKED, waiting on
		// that tick inside Stop, or until Stop has finished and the tooltip reads Start reading
		// again, then reads as usual.
		plot.setDataSource((id, series) -> {
			if (ticks.offer(Thread.currentThread())) {
				await(() -> edt[0].getState() == Thread.State.BLOCKED || "Start reading".equals(startStop.getToolTipText()));
			}
			return source.getValue(id, series);
		});
		// Three points show that reading runs; poll then waits up to 10 seconds for a tick to be
		// caught.
		await(() -> items(plot, 0) >= 3);
		Thread tick = ticks.poll(10, TimeUnit.SECONDS);
		// Stop is clicked while the caught tick is still held in the data source.
		click(plot, "Stop reading");
		// The original source is put back for the rest of the test.
		plot.setDataSource(source);
		return tick;
	}

	@SuppressWarnings("unchecked")
	@Test
	@Order(5)
	void aVariablePlotShowsAnXThatGoesBackAndADatePlotRefreshesPointsOfOneMillisecond() throws Exception {
		onEdt(() -> dialog.setVisible(true));
		DataPlotFrame<Pair<Number, Number>> plot = (DataPlotFrame<Pair<Number, Number>>) newPlot(1, "OutX", "OutY");
		// X runs 100, 0, -100, 0, 50, so it goes back below earlier values; after five points the
		// source returns null.
		Iterator<Pair<Number, Number>> points = List.<Pair<Number, Number>>of(new Pair<>(100, 0), new Pair<>(0, 100),
				new Pair<>(-100, 0), new Pair<>(0, -100), new Pair<>(50, 50)).iterator();
		plot.setDataSource((id, series) -> points.hasNext() ? points.next() : null);
		click(plot, "Start reading");
		// Both axes must widen to take in -100.
		await(() -> plot.getPlot().plot.getDomainAxis().getRange().contains(-100)
				&& plot.getPlot().plot.getRangeAxis().getRange().contains(-100));
		onEdt(() -> plot.dispatchEvent(new WindowEvent(plot, WindowEvent.WINDOW_CLOSING)));

		onEdt(() -> dialog.setVisible(true));
		DataPlotFrame<Pair<Date, Number>> date = (DataPlotFrame<Pair<Date, Number>>) newPlot(0, "", "ANGLE_OUT");
		// Every point has the same date, 1000 ms; Refresh must still give 12 items.
		date.setDataSource((id, series) -> new Pair<>(new Date(1000), 1));
		click(date, "Refresh");
		await(() -> items(date, 0) == 12);
		onEdt(() -> date.dispatchEvent(new WindowEvent(date, WindowEvent.WINDOW_CLOSING)));
	}

	@SuppressWarnings("unchecked")
	@Test
	@Order(6)
	void theSnappedCrosshairOfADatePlotFindsThePointOfASecondSeriesWhenTheFirstHasNone() throws Exception {
		onEdt(() -> dialog.setVisible(true));
		DataPlotFrame<Pair<Date, Number>> plot = (DataPlotFrame<Pair<Date, Number>>) newPlot(0, "", "ANGLE_OUT");
		addZout(plot);
		onEdt(() -> {
			// Points go straight into series 1, Zout, at 5000 and 9000 ms, while series 0 gets
			// none.
			plot.getPlot().addValue(1, new Pair<>(new Date(5000), 1));
			plot.getPlot().addValue(1, new Pair<>(new Date(9000), 2));
		});
		ChartPanel chart = plot.getPlot().getChartPanel();
		await(() -> chart.getScreenDataArea().getWidth() > 0);
		Rectangle2D area = chart.getScreenDataArea();
		// Screen x of 8900 ms, nearer the 9000 point than the 5000 one.
		int x = (int) plot.getPlot().plot.getDomainAxis().valueToJava2D(8900, area, RectangleEdge.BOTTOM);
		onEdt(() -> chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0, x, (int) area.getCenterY(), 0, false)));
		// Snapping puts the crosshair on 9000, the nearest point, found in the second series.
		assertEquals(9000, plot.getPlot().xCrosshair.getValue());
		onEdt(() -> plot.dispatchEvent(new WindowEvent(plot, WindowEvent.WINDOW_CLOSING)));
	}

	@Test
	@Order(7)
	void closingAPlotWindowEndsWhatItsControllerHolds() throws Exception {
		onEdt(() -> dialog.setVisible(true));
		DataPlotFrame<?> plot = newPlot(2, "", "ANGLE_OUT");
		String id = plot.getTitle();
		// The private close listeners are read by reflection to reach the plot's controller.
		Field listeners = DataPlotFrame.class.getDeclaredField("closeListeners");
		listeners.setAccessible(true);
		PlotController controller = ((List<ClosePlotListener>) listeners.get(plot)).stream()
				.filter(l -> l instanceof PlotController).map(l -> (PlotController) l).findFirst().orElseThrow();
		Field map = PlotController.class.getDeclaredField("map");
		map.setAccessible(true);
		// Before closing, the controller's map holds the plot under its title.
		assertTrue(((HashMap<?, ?>) map.get(controller)).containsKey(id));

		onEdt(() -> plot.dispatchEvent(new WindowEvent(plot, WindowEvent.WINDOW_CLOSING)));
		assertFalse(((HashMap<?, ?>) map.get(controller)).containsKey(id));
		// getIndexOf gives -1, so the title has also left the dialog's plot list.
		assertEquals(-1, ((DefaultComboBoxModel<?>) dialog.comboPlots.getModel()).getIndexOf(id));
	}

	@Test
	@Order(8)
	void theAngleWindowsBoundsAreKeptForTheNextStart() throws Exception {
		onEdt(() -> {
			angle.setSize(410, 480);
			// DISPOSE_ON_CLOSE makes the close a dispose, whatever the frame's own close operation
			// was.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		// Closing the main frame stores the angle window's new bounds in the preferences for the
		// next start.
		assertEquals(angle.getBounds(), Main.getPreferences().getAngleWindowBounds());
	}
}

/*
 * Shows a DataPlot in a window and feeds it from a PlotDataSource, either continuously or as one
 * batch. The play/stop button schedules a daemon Timer whose ticks ask the source for one value
 * per series and append it. The refresh button instead reads values up to the plot's length on a
 * background thread and then replaces each series. Both paths share the volatile started flag,
 * which start() and stop() flip together with the button icons and enabled states, and a null
 * value from the source ends either run. Tooltips and menu texts are reset when the locale
 * changes.
 */
package arto.plot;

import arto.byteswork.BytesFormat;
import arto.guiutilities.SmartButton;
import arto.guiutilities.SmartWindow;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;
import arto.plot.datasrc.PlotDataSource;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * T is the value type the data source yields and the plot accepts; the frame is also the
 * controller of its own settings dialog, which calls changePlot and addPlot.
 */
public class DataPlotFrame<T> extends JFrame implements ChangeLocaleListener,
		PlotDialogController {
	// ########## Fields ##########

	public static final int DEF_W = 500;
	/**
	 * With DEF_W, the starting size handed to SmartWindow.frameStartSettings.
	 */
	public static final int DEF_H = 500;

	private ResBundle localize;

	// buttons
	private JButton btnAdd;
	private JButton btnStartStop;
	private JButton btnRefresh;
	private JButton btnSettings;
	private JButton btnClear;

	// plot
	private DataPlot<T> plot;
	private PlotDataSource<T> dataSource;

	// read timer
	private int addValuePeriod = 200;
	/**
	 * A new Timer is built on each start, so addValuePeriod is read only when playback starts.
	 */
	private Timer timerRead;
	private TimerTask timerTask;
	/**
	 * Written and read by the event thread, the timer thread and the refresh thread, so it is
	 * volatile and each sees the latest value; the refresh loop also polls it, so pressing stop
	 * during a refresh ends that loop.
	 */
	private volatile boolean started = false;

	// start-stop icons
	private ImageIcon iconStart;
	private ImageIcon iconStop;

	// dialogs
	private PlotDialog addPlotDialog;
	private PlotDialog settingsDialog;

	// listeners
	private List<ClosePlotListener> closeListeners;

	/**
	 * Set while the window closes, so the next tick stops playback instead of reading; cleared by
	 * windowOpened.
	 */
	private boolean stopReadTimer;

	// ########## Basic ##########

	public DataPlotFrame(String frameTitle, DataPlot<T> plot) {
		super();

		this.plot = plot;
		localize = LocalizedResourceSet.current()
				.newBundle(getClass());

		// Dispose rather than exit, so closing one plot window leaves the rest of the program
		// running.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		SmartWindow.frameStartSettings(this, frameTitle, DEF_W, DEF_H, true);

		// The add dialog is not made here; btnAdd does nothing until setAddPlotDialog supplies
		// one.
		settingsDialog = new PlotDialog(this, PlotDialog.Type.SETTINGS);
		settingsDialog.addDialogController(this);

		JPanel mainPanel = new JPanel(new GridLayout(1, 1));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.add(plot.getChartPanel());
		mainPanel.setBackground(Color.WHITE);
		setContentPane(mainPanel);

		// createMenu creates btnStartStop, so it must run before the default button is set; Enter
		// then toggles playback.
		setJMenuBar(createMenu());
		getRootPane().setDefaultButton(btnStartStop);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				stopReadTimer = true;

				if (closeListeners == null) {
					return;
				}

				for (ClosePlotListener l : closeListeners) {
					// The title is passed as the plot id, the same string the reading code gives
					// to dataSource.getValue.
					l.plotClosing(getTitle());
				}
			}

			@Override
			public void windowOpened(WindowEvent e) {
				stopReadTimer = false;
			}
		});
	}

	public DataPlot<T> getPlot() {
		return plot;
	}

	// ########## Interface ##########

	public void addClosePlotListener(ClosePlotListener l) {
		// The list is created lazily; duplicates are kept, and each registration is notified once,
		// in order.
		if (closeListeners == null) {
			closeListeners = new ArrayList<>();
		}

		closeListeners.add(l);
	}

	public void setDataSource(PlotDataSource<T> source) {
		// Until a source is set, timer ticks return without reading and refresh clicks do nothing.
		this.dataSource = source;
	}

	public PlotDataSource<T> getDataSource() {
		return dataSource;
	}

	public void setAddValuePeriod(int millis) {
		// In milliseconds; takes effect at the next start.
		addValuePeriod = millis;
	}

	public void setDataFormat(BytesFormat format) {
		plot.setNumberFormat(format);
	}

	public void setAddPlotDialog(PlotDialog dialog) {
		addPlotDialog = dialog;
	}

	public PlotDialog getSettingsDialog() {
		return settingsDialog;
	}

	// ########## Private ##########

	// ##### start-stop #####

	private void stop() {
		// Cleared first, so any tick that begins after this point returns without reading.
		started = false;

		if (timerRead != null) {
			// When stop() runs inside a tick, that thread already holds the task's monitor, so the
			// block below re-enters it instead of waiting.
			timerRead.cancel();
			// A tick in progress holds its task; Stop waits for it, and a later one finds started off.
			synchronized (timerTask) {
			}
		}

		btnStartStop.setToolTipText(localize.getRes("play"));
		btnStartStop.setIcon(iconStart);
		btnRefresh.setEnabled(true);
		btnSettings.setEnabled(true);
	}

	private void start() {
		started = true;

		btnStartStop.setToolTipText(localize.getRes("stop"));
		btnStartStop.setIcon(iconStop);
		// Refresh and settings stay disabled while running, so the length and period cannot change
		// mid-run.
		btnRefresh.setEnabled(false);
		btnSettings.setEnabled(false);
	}

	private void initBtnStartStop() {
		URL urlImgPlay = getClass().getResource(
				"/arto/plot/img/ic_play_arrow_black_24dp.png");
		URL urlImgStop = getClass().getResource(
				"/arto/plot/img/ic_stop_black_24dp.png");
		iconStart = new ImageIcon(urlImgPlay);
		iconStop = new ImageIcon(urlImgStop);

		btnStartStop = new JButton();
		SmartButton.setIconToBtn(iconStart, btnStartStop);

		btnStartStop.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!started) {
					start();

					// A daemon timer, so an unstopped playback does not keep the JVM alive.
					timerRead = new Timer(true);

					timerTask = new TimerTask() {
						@Override
						public synchronized void run() {
							if (stopReadTimer) {
								stop();
								return;
							}

							if (!started) {
								return;
							}

							if (dataSource == null) {
								return;
							}

							// index advances with id, so the value read for series id is added to
							// series id.
							int index = 0;
							for (int id = 0; id < plot.getSeriesCount(); id++) {
								T value = dataSource.getValue(getTitle(), id);

								if (value == null) {
									// Series read earlier in this tick keep their point; with 3
									// series and null at id 2, series 0 and 1 each got one.
									stop();
									return;
								}

								plot.addValue(index++, value);
							}
						}
					};

					// Delay 0 makes the first read immediate; after that ticks come at a fixed
					// rate.
					timerRead.scheduleAtFixedRate(timerTask, 0,
							addValuePeriod);
				} else {
					stop();
				}
			}
		});
	}

	// ##### menu #####

	private JMenuBar createMenu() {
		initBtnStartStop();

		try {
			// The constructor reads its image and may throw.
			btnRefresh = new ButtonRefresh();
		} catch (IOException e) {
			e.printStackTrace();
		}

		URL urlImgAdd = getClass().getResource(
				"/arto/plot/img/ic_add_black_24dp.png");
		URL urlImgChange = getClass().getResource(
				"/arto/plot/img/ic_settings_black_24dp.png");
		URL urlImgClear = getClass().getResource(
				"/arto/plot/img/ic_clear_black_24dp.png");

		btnAdd = new JButton();
		SmartButton.setIconToBtn(urlImgAdd, btnAdd);
		btnAdd.addActionListener(evt -> {
			if (addPlotDialog != null) {
				addPlotDialog.setVisible(true);
			}
		});

		btnSettings = new JButton();
		SmartButton.setIconToBtn(urlImgChange, btnSettings);
		btnSettings.addActionListener(evt -> settingsDialog.setVisible(true));

		btnClear = new JButton();
		SmartButton.setIconToBtn(urlImgClear, btnClear);

		btnClear.addActionListener(evt -> plot.clearAll());

		// Runs after every button exists, because it sets a tooltip on each.
		setBtnTooltips();

		JMenuBar menu = new PlotMenu();
		// Glue on both sides centres the buttons in the space left after the plot menu.
		menu.add(Box.createHorizontalGlue());
		menu.add(btnAdd);
		menu.add(Box.createHorizontalStrut(5));
		menu.add(btnStartStop);
		menu.add(Box.createHorizontalStrut(5));
		menu.add(btnRefresh);
		menu.add(Box.createHorizontalStrut(5));
		menu.add(btnClear);
		menu.add(Box.createHorizontalStrut(5));
		menu.add(btnSettings);
		menu.add(Box.createHorizontalGlue());
		return menu;
	}

	private void setBtnTooltips() {
		btnAdd.setToolTipText(localize.getRes("add"));
		btnRefresh.setToolTipText(localize.getRes("refresh"));
		// Chosen from started, so a locale change during playback keeps the stop label.
		if (started) {
			btnStartStop.setToolTipText(localize.getRes("stop"));
		} else {
			btnStartStop.setToolTipText(localize.getRes("play"));
		}
		btnSettings.setToolTipText(localize.getRes("settings"));
		btnClear.setToolTipText(localize.getRes("clear"));

	}

	@Override
	public void localeChanged() {
		setBtnTooltips();
	}

	// ##### listeners #####

	@Override
	public String newPlot(PlotDomainType typeX, String srcX, String srcY,
			int points, int period) {
		return null;
	}

	@Override
	public void addPlot(String plotName, String srcX, String srcY) {
		// Only the name is used; each later tick then reads one more source index.
		plot.addSeries(plotName);
	}

	@Override
	public void changePlot(int points, int period) {
		// The period applies at the next start, the length at once.
		addValuePeriod = period;
		plot.setLength(points);
	}

	// ###### ButtonRefresh ######

	private class ButtonRefresh extends JButton implements
			ChangeLocaleListener {
		/**
		 * Accumulates over paints, so each repaint turns the image a further step.
		 */
		double angle = 0;
		double centerX;
		double centerY;
		BufferedImage img;
		volatile boolean animate;

		public ButtonRefresh() throws IOException {
			URL urlImgRefresh = getClass().getResource(
					"/arto/plot/img/ic_cached_black_24dp.png");

			img = ImageIO.read(urlImgRefresh);
			angle = 0;
			// Integer halves used as the rotation pivot; a 24-pixel-wide image gives 12.
			centerX = img.getWidth() / 2;
			centerY = img.getHeight() / 2;
			animate = false;

			SmartButton.setIconToBtn(urlImgRefresh, this);
			setToolTipText(localize.getRes("refresh"));

			// Registered with the shared resource set, so tooltips follow locale changes.
			LocalizedResourceSet.current().addChangeLocaleListener(this);

			addActionListener(evt -> {
				if (dataSource == null) {
					return;
				}

				// Reading runs off the event thread so the window stays responsive.
				new Thread(() -> {
					animate();
					// Sets started so the loops below run, and disables refresh and settings for
					// the duration.
					start();

					// One list per series, sized from the series count at this moment.
					ArrayList<ArrayList<T>> data = new ArrayList<ArrayList<T>>(
							plot.getSeriesCount());
					for (int i = 0; i < plot.getSeriesCount(); i++) {
						data.add(new ArrayList<T>());
					}

					// The counts are those of the lists above, so a series added meanwhile waits
					// for the next refresh.
					for (int i = 0; i < plot.getLength() && started; i++) {
						for (int id = 0; id < data.size()
								&& started; id++) {
							T value = dataSource.getValue(getTitle(), id);

							if (value == null) {
								// Ends both loops; values already collected are still handed to
								// the plot below.
								started = false;
								break;
							}

							data.get(id).add(value);
						}
					}

					for (int i = 0; i < data.size(); i++) {
						// Each series is replaced by its list; with length 50 and 2 series this
						// follows 100 reads, alternating series 0 and 1.
						plot.refreshSeries(i, data.get(i));
					}

					stopAnimation();
					// Restores the play icon and re-enables refresh and settings.
					stop();
				}).start();
			});
		}

		void animate() {
			animate = true;
			setToolTipText(localize.getRes("refreshing"));

			// Repaints every 100 ms; once animate is false the next tick cancels the timer after
			// one last repaint, which draws the image upright.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!animate) {
						timer.cancel();
					}

					repaint();
				}
			}, 0, 100);
		}

		void stopAnimation() {
			animate = false;
			setToolTipText(localize.getRes("refresh"));
		}

		@Override
		protected void paintComponent(Graphics g) {
			// A disabled, idle button falls back to the default painting.
			if (!isEnabled() && !animate) {
				super.paintComponent(g);
				return;
			}

			Graphics2D g2 = (Graphics2D) g;

			if (animate) {
				// Each paint turns another 30 degrees counterclockwise; at one paint per 100 ms
				// that is one turn every 1.2 seconds.
				angle += Math.toRadians(-30);
				g2.rotate(angle, centerX, centerY);
			}

			// Draws only the image, without the usual button background.
			g2.drawImage(img, 0, 0, null);
		}

		@Override
		public void localeChanged() {
			if (animate) {
				setToolTipText(localize.getRes("refreshing"));
			} else {
				setToolTipText(localize.getRes("refresh"));
			}
		}
	}

	// ###### PlotMenu ######

	private class PlotMenu extends JMenuBar implements ChangeLocaleListener {
		JMenu menuPlot;
		JMenu menuPlotType;
		JRadioButtonMenuItem itemPlotDots;
		JRadioButtonMenuItem itemPlotLines;
		JRadioButtonMenuItem itemPlotDotsAndLines;

		JMenu menuCrosshair;
		JRadioButtonMenuItem itemCrosshairFree;
		JRadioButtonMenuItem itemCrosshairDots;

		public PlotMenu() {
			// The items must exist before setText labels them.
			initMenuPlot();
			setText();

			LocalizedResourceSet.current().addChangeLocaleListener(this);
		}

		private void initCrosshairMenu() {
			itemCrosshairDots = new JRadioButtonMenuItem();
			itemCrosshairFree = new JRadioButtonMenuItem();

			// The group makes the two crosshair modes mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			group.add(itemCrosshairDots);
			group.add(itemCrosshairFree);

			itemCrosshairDots.addActionListener(evt -> {
				plot.setCrosshairMode(DataPlot.DOTS);
			});

			itemCrosshairFree.addActionListener(evt -> {
				plot.setCrosshairMode(DataPlot.FREE);
			});

			// Dots is the crosshair mode selected at start.
			itemCrosshairDots.setSelected(true);

			menuCrosshair = new JMenu();
			menuCrosshair.add(itemCrosshairFree);
			menuCrosshair.add(itemCrosshairDots);
		}

		private void initShowPlotMenu() {
			itemPlotDots = new JRadioButtonMenuItem();
			itemPlotLines = new JRadioButtonMenuItem();
			itemPlotDotsAndLines = new JRadioButtonMenuItem();

			ButtonGroup group = new ButtonGroup();
			group.add(itemPlotDots);
			group.add(itemPlotLines);
			group.add(itemPlotDotsAndLines);

			itemPlotDots.addActionListener(evt -> {
				plot.setPlotMode(DataPlot.DOTS);
			});

			itemPlotLines.addActionListener(evt -> {
				plot.setPlotMode(DataPlot.LINES);
			});

			itemPlotDotsAndLines.addActionListener(evt -> {
				plot.setPlotMode(DataPlot.DOTS_AND_LINES);
			});

			// Lines is the plot mode selected at start.
			itemPlotLines.setSelected(true);

			menuPlotType = new JMenu();
			menuPlotType.add(itemPlotLines);
			menuPlotType.add(itemPlotDots);
			menuPlotType.add(itemPlotDotsAndLines);
		}

		private void initMenuPlot() {
			menuPlot = new JMenu();

			initShowPlotMenu();
			initCrosshairMenu();

			menuPlot.add(menuPlotType);
			menuPlot.add(menuCrosshair);

			add(menuPlot);
		}

		private void setText() {
			menuPlot.setText(localize.getRes("menu_plot"));
			menuPlotType.setText(localize.getRes("menu_plot_mode"));

			itemPlotDots.setText(localize.getRes("item_only_dots"));
			itemPlotLines.setText(localize.getRes("item_only_lines"));
			itemPlotDotsAndLines.setText(localize
					.getRes("item_dots_and_lines"));
			
			menuCrosshair.setText(localize.getRes("menu_crosshair"));
			itemCrosshairDots.setText(localize.getRes("item_crosshair_dots"));
			itemCrosshairFree.setText(localize.getRes("item_crosshair_free"));
		}

		@Override
		public void localeChanged() {
			setText();
		}

	}

	// ########## Test main ##########

	public static void main(String[] args) {
		// Demo: a date-domain plot named "leg" with 50 as its second argument, fed by a random
		// walk.
		DataPlotDateDomain plot = new DataPlotDateDomain("leg", 50);

		PlotDataSource<Pair<Date, Number>> src = new PlotDataSource<Pair<Date, Number>>() {
			double value = 0;

			@Override
			public Pair<Date, Number> getValue(String plotId, int series) {
				// Each call moves the shared value by a step in [-50, 50), so every series reads
				// from one walk; from 0, a random 0.8 gives 30.
				value += (Math.random() - 0.5) * 100;
				return new Pair<>(new Date(System.currentTimeMillis()), value);
			}
		};

		DataPlotFrame<Pair<Date, Number>> frame = new DataPlotFrame<>("TITLE",
				plot);
		frame.setDataSource(src);
		frame.setVisible(true);
	}

}

/*
 * Feeds a plotting framework with live register readings from a programmer device. The plot
 * dialogs list the EEPROM model's register titles as sources. Each factory method builds a data
 * source whose getValue reads a register through the programmer and converts the raw integer to
 * the number format chosen in the new-plot dialog. Each source queues its reads on its own
 * executor, waits for them, and starts the programmer first if needed. A missing device, a failed
 * start, an empty read or an exception gives null instead of a value.
 */
package idm.ftdi.programmer.plot;

import arto.byteswork.BytesConverter;
import arto.byteswork.BytesFormat;
import arto.guiutilities.SmartWindow;
import arto.guiutilities.log.GeneralLogger;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;
import arto.plot.Pair;
import arto.plot.PlotController;
import arto.plot.PlotDialog;
import arto.plot.PlotDialogStringSrc;
import arto.plot.datasrc.SingleDataSourceCountDomain;
import arto.plot.datasrc.SingleDataSourceDateDomain;
import arto.plot.datasrc.SingleDataSourceVarDomain;

import idm.ftdi.eeprom.controller.ProgrammerControl;
import idm.ftdi.eeprom.model.EepromModel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingConstants;

public class RegPlotController extends PlotController {

	private static final Logger log = GeneralLogger.getLogger();

	private ResBundle localize;
	private ProgrammerControl programmerControl;
	private List<String> regTitles;
	private EepromModel eepromModel;
	/**
	 * Keyed by plot name; plotClosing drops the entry of a plot that closes.
	 */
	private HashMap<String, BytesFormat> mapNumberFormats;

	public RegPlotController(ProgrammerControl programmerControl, EepromModel eepromModel, JFrame owner) {
		super(owner);
		this.programmerControl = programmerControl;
		this.eepromModel = eepromModel;
		regTitles = Arrays.asList(eepromModel.getRegTitles());
		mapNumberFormats = new HashMap<>();
		localize = LocalizedResourceSet.current().newBundle(getClass());
		// Built only after regTitles is filled, because createNewPlotDialog hands that list to the
		// dialog; every data source later casts this field to RegPlotDialog to read its number
		// formats.
		newPlotDialog = createNewPlotDialog(owner);
	}

	public PlotDialog getNewPlotDialog() {
		return newPlotDialog;
	}

	@Override
	protected PlotDialog createNewPlotDialog(JFrame owner) {
		RegPlotDialog dialog = new RegPlotDialog(owner, PlotDialog.Type.NEW, SwingConstants.RIGHT, 200);
		dialog.setSrc(regTitles);
	    dialog.addDialogController(this);
	    LocalizedResourceSet.current().addChangeLocaleListener(dialog);
		return dialog;
	}
	
	@Override
	protected PlotDialog createAddPlotDialog(JFrame owner) {
		PlotDialogStringSrc dialog = new PlotDialogStringSrc(owner, PlotDialog.Type.ADD, SwingConstants.RIGHT, 200);
		dialog.setSrc(regTitles);
	    dialog.addDialogController(this);
	    LocalizedResourceSet.current().addChangeLocaleListener(dialog);
	    // Centers the add dialog on its owner only the first time it opens; later openings stay
	    // where the user left it.
	    dialog.addWindowListener(new WindowAdapter() {
			boolean wasOpened;
			public void windowOpened(WindowEvent e) {
				if (!wasOpened)
					if (dialog.getOwner() != null) SmartWindow.toParentCenter(dialog, dialog.getOwner());
				wasOpened = true;
			}
		});
		return dialog;
	}
	
	@Override
	public void plotClosing(String plot) {
		super.plotClosing(plot);
		mapNumberFormats.remove(plot);
	}
	
	/**
	 * The signed and unsigned cases pass the register width in bits to the converter, so the 16
	 * and 32 variants behave alike and only bits sets the range; any other format, FLOAT included,
	 * is converted from the raw int without a width.
	 */
	private Number toFormat(int in, int bits, BytesFormat format) {
		switch (format) {
		case DEC16_SIGN:
		case DEC32_SIGN:
			return BytesConverter.intAsDecSigned(in, bits);
		case DEC16_UNSIGN:
		case DEC32_UNSIGN:
			return BytesConverter.intAsDecUnsigned(in, bits);
		default:
			return BytesConverter.intAsFormat(in, format);
		}
	}

	@Override
	protected SingleDataSourceCountDomain createSingleDataSourceCountDomain(String src) {
		return new SingleDataSourceCountDomain() {
			
			// Each source owns a single-thread executor, so its device reads run one at a time,
			// off the calling thread. Its thread ends when idle for a second, so a closed plot
			// leaves none behind.
			ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
			BytesFormat format;
			{
				// The format is read once, when the source is created, so changing the dialog's
				// combo later leaves existing plots unchanged.
				format = ((RegPlotDialog) newPlotDialog).getDataType(true);
			}
			
			@Override
			public synchronized Number getValue() {
				if (programmerControl.getDevice() == null) {
					log.warning(localize.getRes("log_no_device"));
					return null;
				}
				Future<Number> result = executor.submit( () -> {
					// Starts the programmer on demand with at most two attempts; if both fail, the
					// sample is null and no read is made.
					if (!programmerControl.isStarted()) {
						boolean started = false;
						for (int i=0; i<2; i++) {
							started = programmerControl.startProgrammer();
							if (started) break;
						}
						if (!started) return null;
					}
					Number num = programmerControl.readValue(src);
					if (num == null) return null;
					// The register length in bits sets the sign range for the integer formats.
					int bits = eepromModel.getReg(src).getLength();
					return toFormat(num.intValue(), bits, format);
				});
				try {
					// Blocks until the task finishes; an exception thrown inside the task arrives
					// here as an ExecutionException and becomes a null sample.
					return result.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
					return null;
				}
			}
		};
	}

	@Override
	protected SingleDataSourceDateDomain createSingleDataSourceDateDomain(String src) {
		return new SingleDataSourceDateDomain() {
			
			ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
			BytesFormat format;
			{
				format = ((RegPlotDialog) newPlotDialog).getDataType(true);
			}
			
			@Override
			public Pair<Date, Number> getValue() {
				if (programmerControl.getDevice() == null) {
					log.warning(localize.getRes("log_no_device"));
					return null;
				}
				Future<Number> result = executor.submit( () -> {
					if (!programmerControl.isStarted()) {
						boolean started = false;
						for (int i=0; i<2; i++) {
							started = programmerControl.startProgrammer();
							if (started) break;
						}
						if (!started) return null;
					}
					Number num = programmerControl.readValue(src);
					if (num == null) return null;
					int bits = eepromModel.getReg(src).getLength();
					return toFormat(num.intValue(), bits, format);
				});
				try {
					Number value = result.get();
					// The timestamp is taken after the read returns, so it marks when the value
					// became available, not when it was requested.
					Date date = new Date(System.currentTimeMillis());
					return new Pair<>(date, value);
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
					return null;
				}
			}
		};
	}

	@Override
	protected SingleDataSourceVarDomain createSingleDataSourceVarDomain(String srcX, String srcY) {
		return new SingleDataSourceVarDomain() {

			ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
			BytesFormat formatX, formatY;
			{
				// X follows the dialog's X-axis format combo and Y the Y-axis one.
				formatX = ((RegPlotDialog) newPlotDialog).getDataType(false);
				formatY = ((RegPlotDialog) newPlotDialog).getDataType(true);
			}
			
			@Override
			public Pair<Number, Number> getValue() {
				if (programmerControl.getDevice() == null) {
					log.warning(localize.getRes("log_no_device"));
					return null;
				}
				try {
					Future<Number> result = executor.submit( () -> {
						if (!programmerControl.isStarted()) {
							boolean started = false;
							for (int i=0; i<2; i++) {
								started = programmerControl.startProgrammer();
								if (started) break;
							}
							if (!started) return null;
						}
						// Only this X task checks the start state; the Y read is submitted only
						// after X has returned, on the same single-thread executor.
						return programmerControl.readValue(srcX);
					});
					Number valueX = result.get();
					// A null X ends the sample before Y is read, so a pair never has a missing
					// half.
					if (valueX == null) return null;
					int bitsX = eepromModel.getReg(srcX).getLength();
					valueX = toFormat(valueX.intValue(), bitsX, formatX);	
					// read Y
					result = executor.submit( () -> {
						return programmerControl.readValue(srcY);
					});
					Number valueY = result.get();
					if (valueY == null) return null;
					// Each axis is formatted with its own register's width.
					int bitsY = eepromModel.getReg(srcY).getLength();
					valueY = toFormat(valueY.intValue(), bitsY, formatY);	
					
					return new Pair<>(valueX, valueY);
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
					return null;
				}
			}
		};
	}

}

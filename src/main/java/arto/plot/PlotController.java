/*
 * Creates plot windows when the plot dialog asks for them and keeps them by id until they close.
 * newPlot picks a chart class and a per-plot data source by domain type, registers that source
 * under the new id with the shared data source of its type, wires the frame's settings, add-series
 * dialog and close listeners, and shows the frame. addPlot then adds further lines to an existing
 * window through the same shared source and the frame's chart. Subclasses supply the per-plot
 * sources through three abstract factory methods.
 */
package arto.plot;

import arto.locale.LocalizedResourceSet;
import arto.plot.datasrc.DataSourceCountDomain;
import arto.plot.datasrc.DataSourceDateDomain;
import arto.plot.datasrc.DataSourceVarDomain;
import arto.plot.datasrc.PlotDataSource;
import arto.plot.datasrc.SingleDataSource;
import arto.plot.datasrc.SingleDataSourceCountDomain;
import arto.plot.datasrc.SingleDataSourceDateDomain;
import arto.plot.datasrc.SingleDataSourceVarDomain;

import java.util.HashMap;

import javax.swing.JFrame;

public abstract class PlotController implements PlotDialogController, ClosePlotListener {

	/**
	 * Open frames by plot id; newPlot fills it and plotClosing empties it.
	 */
	private HashMap<String, DataPlotFrame> map;
	/**
	 * There is one shared source per domain type, and it holds every plot of that type, keyed by
	 * plot id.
	 */
	private DataSourceCountDomain srcCount;
	private DataSourceDateDomain srcDate;
	private DataSourceVarDomain srcVar;
	
	/**
	 * May stay null, in which case newPlot skips its wiring; addPlot, however, reads each plot's
	 * domain type from it.
	 */
	protected PlotDialog newPlotDialog;
	
	/**
	 * Only grows, so ids stay unique after frames close: the first plot is PLOT 0 and the next is
	 * PLOT 1.
	 */
	private int plotNumber = 0;
	
	public PlotController(JFrame owner) {
		map = new HashMap<String, DataPlotFrame>();
		
		initDataSources();
	}
	
	protected abstract SingleDataSourceCountDomain createSingleDataSourceCountDomain(String src);
	protected abstract SingleDataSourceDateDomain createSingleDataSourceDateDomain(String src);
	protected abstract SingleDataSourceVarDomain createSingleDataSourceVarDomain(String srcX, String srcY);
	
	protected PlotDialog createNewPlotDialog(JFrame owner) {
		PlotDialog dialog = new PlotDialog(owner, PlotDialog.Type.NEW);
		dialog.addDialogController(this);
		LocalizedResourceSet.current().addChangeLocaleListener(dialog);
		return dialog;
	}
	
	protected PlotDialog createAddPlotDialog(JFrame owner) {
		PlotDialog dialog = new PlotDialog(null, PlotDialog.Type.ADD);
		dialog.addDialogController(this);
		LocalizedResourceSet.current().addChangeLocaleListener(dialog);
		return dialog;
	}
	
	private void initDataSources() {
		srcCount = new DataSourceCountDomain();
		srcDate = new DataSourceDateDomain();
		srcVar = new DataSourceVarDomain();
	}

	protected String generatePlotId(int num) {
		return "PLOT " + num;
	}
	
	/**
	 * DATE and COUNT sources ignore srcX. A null typeX makes the switch throw NullPointerException
	 * before the default case is reached.
	 */
	protected SingleDataSource createSrc(PlotDomainType typeX, String srcX, String srcY) {
		SingleDataSource src;
		
		switch (typeX) {
		case DATE:
			src = createSingleDataSourceDateDomain(srcY);
			break;
		case VARIABLE:
			src = createSingleDataSourceVarDomain(srcX, srcY);
			break;
		case COUNT:
			src = createSingleDataSourceCountDomain(srcY);
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		return src;
	}
	
	@Override
	public String newPlot(PlotDomainType typeX, String srcX, String srcY, int points, int period) {
		// The counter is incremented only at the end, so a throw before that point leaves the
		// number free for the next call.
		String plotId = generatePlotId(plotNumber);
		
		SingleDataSource singleSource = createSrc(typeX, srcX, srcY);
		
		DataPlotFrame frame;
		PlotDataSource src;
		
		switch (typeX) {
		case DATE:
			// singleSource was built from the same typeX, so each cast below matches its case.
			DataPlot plot = new DataPlotDateDomain(srcY, points);
			frame = new DataPlotFrame<Number>(plotId, plot);
			srcDate.addPlot(plotId, (SingleDataSourceDateDomain)singleSource);
			src = srcDate;
			break;
		case VARIABLE:
			plot = new DataPlotVarDomain(srcY + "(" + srcX + ")", points);
			frame = new DataPlotFrame<Pair<Number, Number>>(plotId, plot);
			srcVar.addPlot(plotId, (SingleDataSourceVarDomain)singleSource);
			src = srcVar;
			break;
		case COUNT:
			plot = new DataPlotCountDomain(srcY, points);
			frame = new DataPlotFrame<Number>(plotId, plot);
			srcCount.addPlot(plotId, (SingleDataSourceCountDomain)singleSource);
			src = srcCount;
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		frame.setAddValuePeriod(period);
		frame.setDataSource(src);
		
		PlotDialog addDialog = createAddPlotDialog(frame);
		addDialog.setDomainType(typeX);
		frame.setAddPlotDialog(addDialog);
		
		// The settings dialog starts from the same points and period the plot was built with.
		frame.getSettingsDialog().setReadPeriod(period);
		frame.getSettingsDialog().setPointCount(points);
		
		// The new-plot dialog hears when this frame closes and is told its domain type.
		if (newPlotDialog != null) {
			frame.addClosePlotListener(newPlotDialog);
			newPlotDialog.setDomainType(typeX);
		}
		
		frame.addClosePlotListener(this);
		LocalizedResourceSet.current().addChangeLocaleListener(frame);
		
		map.put(plotId, frame);
		
		plotNumber++;
		
		frame.setVisible(true);
		
		return plotId;
	}
	
	@Override
	public void addPlot(String plot, String srcX, String srcY) {
		// newPlotDialog must be set here. The legend built below matches the VARIABLE form used by
		// newPlot, srcY followed by srcX in parentheses.
		PlotDomainType plotType = newPlotDialog.getDomainType(plot);
	
		DataPlotFrame frame = map.get(plot);
		
		SingleDataSource singleSource = createSrc(plotType, srcX, srcY);

		PlotDataSource src = frame.getDataSource();
		
		// Without a data source nothing is added, even though the per-plot source has already been
		// created.
		if (src == null)
			return;
		
		switch (plotType) {
		case DATE:
			((DataSourceDateDomain)src).addSeries(plot, (SingleDataSourceDateDomain)singleSource);
			break;
		case VARIABLE:
			((DataSourceVarDomain)src).addSeries(plot, (SingleDataSourceVarDomain)singleSource);
			break;
		case COUNT:
			((DataSourceCountDomain)src).addSeries(plot, (SingleDataSourceCountDomain)singleSource);
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		DataPlot dataPlot = frame.getPlot();
		
		if (plotType == PlotDomainType.VARIABLE)
			dataPlot.addSeries(srcY + "(" + srcX + ")");
		else
			dataPlot.addSeries(srcY);
	}
	
	@Override
	public void changePlot(int points, int period) {
		
	}

	@Override
	public void plotClosing(String plot) {
		// Only the map entry goes; the plot's registration in the shared source and the id counter
		// stay as they are.
		map.remove(plot);
	}

}

/*
 * Draws Y against an arbitrary X as an XY line chart, keeping points in arrival order so the curve
 * may run back and forth along X. Values arrive through addValue, which appends to series 0 of the
 * chosen dataset, drops the oldest items to stay below maxCount, and fits the domain axis to the
 * last visibleLen items of every dataset. Mouse positions are turned into data values that drive
 * the X crosshair and one Y crosshair per dataset, either snapped to the nearest point or
 * following the mouse. Every method reads each dataset through series 0 alone.
 */
package arto.plot;

import java.util.List;
import java.util.stream.Collectors;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

public class DataPlotVarDomain extends DataPlot<Pair<Number, Number>> {
	
	/**
	 * Cap on items per series. addValue keeps each series below it, and createSeries and the
	 * constructor raise it to the size of a larger initial list, so that list isn't cut down on
	 * the next add.
	 */
	private int maxCount = 10000;

	public DataPlotVarDomain(String legend, int visibleLen) {
		this(legend, visibleLen, null);
	}
	
	public DataPlotVarDomain(String legend, int visibleLen, List<Pair<Number, Number>> values) {
		super(visibleLen);
		
		JFreeChart chart = ChartFactory.createXYLineChart(
				"", // chart title
				"", // domain axis label
				"", // range axis label 
				createDataset(legend, values), // data
				PlotOrientation.VERTICAL,
				true, // include legend
				true, // tool tips
				false // URLs
				);
		
		plot = chart.getXYPlot();
		
		plot.setRenderer(0, createRenderer(getColor(0)));
		((NumberAxis)plot.getRangeAxis()).setAutoRangeIncludesZero(false);
		// Neither axis is forced to include zero, so the view hugs the data; the zero baselines
		// turned on at the end of the constructor still mark zero when it is in view.
		plot.getRangeAxis().setAutoRange(true);
		((NumberAxis)plot.getDomainAxis()).setAutoRangeIncludesZero(false);
		plot.getDomainAxis().setAutoRange(true);
		
		initCrosshairs();
		
		initChartPanel(chart);
		
		if (values != null && values.size() > maxCount)
			maxCount = values.size();
		
		plot.setRangeZeroBaselineVisible(true);
		plot.setDomainZeroBaselineVisible(true);
	}

	/**
	 * Searches every dataset for items at rawX through findItemIndicesForX and keeps the candidate
	 * nearest the mouse by Euclidean distance in data units, so axes with very different scales
	 * weight the two directions unequally; e.g. a point (3, 4) lies 5 from a mouse at (0, 0). With
	 * no candidate in any dataset the crosshair stays at rawX.
	 */
	private void setCrosshairValuesDots(double rawX, double rawY) {
		
		// Нет ли данных рядом?
		double endX = 0;
		int endIndexX = -1;
		int endDataset = 0;
		// Starting from the largest double lets the first candidate always win.
		double diff = Double.MAX_VALUE;
		boolean found = false;
		for (int i = 0; i < plot.getDatasetCount(); ++i) {
			XYDataset ds = plot.getDataset(i);
			List<Integer> indices = findItemIndicesForX(ds, 0, rawX);
			if (indices.isEmpty())
				continue;
			
			List<Pair<Double, Double>> points =
					indices
						.stream()
						.filter(val -> val >= 0)
						.map(ind -> new Pair<Double, Double>(ds.getXValue(0, ind), ds.getYValue(0, ind)))
						.collect(Collectors.toList());

			if (points.isEmpty())
				continue;
			
			found = true;
			
			int j = 0;
			for (Pair<Double, Double> point : points) {
				double distance = Math.pow(Math.abs(point.getKey() - rawX), 2);
				distance += Math.pow(Math.abs(point.getValue() - rawY), 2);
				distance = Math.sqrt(distance);
				if (distance < diff) {
					diff = distance;
					endX = point.getKey();
					// endIndexX takes the jth entry of indices, the item whose Y is read back for
					// the Y crosshair of that dataset.
					endIndexX = indices.get(j);
					endDataset = i;
				}
				++j;
			}
		}
		
		double x;
		if (found) {
			x = endX;
		} else {
			x = rawX;
		}
		xCrosshair.setValue(x);
		// Y crosshairs are matched to datasets by position. The dataset holding the nearest point
		// gives that item's exact Y, and each other dataset gives whatever
		// DatasetUtilities.findYValue yields at the snapped x.
		int i = 0;
		for (Crosshair ch : yCrosshairs) {
			double y;
			if (found && i == endDataset) {
				y = plot.getDataset(endDataset).getYValue(0, endIndexX);
			} else {
				y = DatasetUtilities.findYValue(plot.getDataset(i), 0, x);
			}
			ch.setValue(y);
			i++;
		}
	}
	
	/**
	 * Every crosshair follows the raw mouse X, each Y read by DatasetUtilities.findYValue from
	 * dataset i at that X.
	 */
	private void setCrosshairValuesFree(double rawX, double rawY) {
		xCrosshair.setValue(rawX);
		for (int i = 0; i < yCrosshairs.size(); i++) {
			double y = DatasetUtilities.findYValue(plot.getDataset(i), 0, rawX);
			yCrosshairs.get(i).setValue(y);
		}
	}
	
	/**
	 * Among the items found at x, returns the Y nearest rawY; e.g. Ys 1 and 5 with rawY 4 give 5,
	 * a difference of 1 against 3. A series 0 with fewer than two items, or no item at x, gives
	 * back rawY unchanged.
	 */
	public static double findClosestY(XYDataset dataset, double x, double rawY) {
		int count = dataset.getItemCount(0);

		if (count < 2)
			return rawY;

		List<Integer> indices = findItemIndicesForX(dataset, 0, x);
		
		if (indices.isEmpty())
			return rawY;
		
		double ans = dataset.getYValue(0, indices.get(0));
		double diff = Math.abs(ans - rawY);
		
		for (int index : indices) {
			double value = dataset.getYValue(0, index);
			
			double tmp = Math.abs(value - rawY);
			
			if (tmp < diff) {
				ans = value;
				diff = tmp;
			}
		}
		
		return ans;
	}
	
	@Override
	protected void setCrosshairValues(int mouseX, int mouseY) {
		// Mouse pixels are turned into data values; crosshairMode DOTS snaps to the nearest data
		// point, and any other mode follows the mouse freely.
		double x = plot.getDomainAxis().java2DToValue(mouseX, chartPanel.getScreenDataArea(),
				RectangleEdge.BOTTOM);
		double y = plot.getRangeAxis().java2DToValue(mouseY, chartPanel.getScreenDataArea(),
				RectangleEdge.LEFT);
		
		// DOTS - snap to data points
		if (crosshairMode == DOTS) {
			setCrosshairValuesDots(x, y);
		} else {
			setCrosshairValuesFree(x, y);
		}
	}
	
	@Override
	protected XYDataset createDataset(String legend, List<Pair<Number, Number>> values) {
		return new XYSeriesCollection(createSeries(legend, values));
	}

	@Override
	protected XYSeries createSeries(String legend, List<Pair<Number, Number>> values) {
		// With autoSort off, items keep their arrival order, so the curve can turn back on X; this
		// constructor also allows duplicate X values, which is why lookups by X yield several
		// indices.
		XYSeries series = new XYSeries(legend, /* autoSort */ false);
		
		if (values != null) {
			for (Pair<Number, Number> pair : values) {
				series.add(pair.getKey(), pair.getValue());
			}
		}
		
		if (values != null && values.size() > maxCount)
			maxCount = values.size();
		
		return series;
	}
	
	@Override
	public void addSeries(String legend) {
		super.addSeries(legend);
	
		setXLabel("");
		setYLabel("");
	}
	
	@Override
	public void refreshSeries(int index, List<Pair<Number, Number>> values) {
		
		// The legend label at the same index is reused as the new series key, so legend items must
		// line up with dataset indices. Series 0 is swapped for the rebuilt one, and then both
		// axes are refitted.
		XYSeriesCollection dataset = (XYSeriesCollection)plot.getDataset(index);
		
		XYSeries newSeries = createSeries(plot.getLegendItems().get(index).getLabel(), values);
		
		dataset.removeSeries(0);
		dataset.addSeries(newSeries);
		
		setDataRange(plot.getDomainAxis());
		setDataRange(plot.getRangeAxis());
	}

	/**
	 * Keeps the newest visibleLen + 1 items of each series. createCopy takes inclusive indices, so
	 * 10 items with visibleLen 4 copy items 5 to 9. On CloneNotSupportedException the trace is
	 * printed and that series stays whole.
	 */
	private void cutSeries() {
		for (int i = 0; i < plot.getDatasetCount(); ++i) {
			
			XYSeriesCollection dataset = (XYSeriesCollection)plot.getDataset(i);
			XYSeries series = dataset.getSeries(0);
	
			if (series.getItemCount() > visibleLen + 1) {
				
				try {
					series = series.createCopy(series.getItemCount() - visibleLen - 1, series.getItemCount() - 1);
					
					dataset.removeAllSeries();
					dataset.addSeries(series);
					
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				
			}
			
		}
	}
	
	/**
	 * Largest X among the last visibleLen items of every dataset. An empty series leaves the
	 * running value as it is, so with no items at all -Double.MAX_VALUE comes back; findMinX
	 * mirrors this for the smallest X.
	 */
	private double findMaxX() {
		double ans = -Double.MAX_VALUE;
		
		for (int i = 0; i < plot.getDatasetCount(); ++i) {
			
			XYSeriesCollection dataset = (XYSeriesCollection)plot.getDataset(i);
			XYSeries series = dataset.getSeries(0);
			
			List<XYDataItem> sublist;
			
			if (series.getItemCount() > visibleLen) {
				sublist = series.getItems().subList(
						series.getItemCount() - visibleLen,
						series.getItemCount()
						);
			} else {
				sublist = series.getItems();
			}
			
			double tmp = sublist.stream().map(item -> item.getXValue()).max(Double::compare).orElse(ans);
			if (tmp > ans)
				ans = tmp;
			
		}
		
		return ans;
	}
	
	private double findMinX() {
		double ans = Double.MAX_VALUE;
		
		for (int i = 0; i < plot.getDatasetCount(); ++i) {
			
			XYSeriesCollection dataset = (XYSeriesCollection)plot.getDataset(i);
			XYSeries series = dataset.getSeries(0);
			
			List<XYDataItem> sublist;
			
			if (series.getItemCount() > visibleLen) {
				sublist = series.getItems().subList(
						series.getItemCount() - visibleLen,
						series.getItemCount()
						);
			} else {
				sublist = series.getItems();
			}
			
			double tmp = sublist.stream().map(item -> item.getXValue()).min(Double::compare).orElse(ans);
			if (tmp < ans)
				ans = tmp;
			
		}
		
		return ans;
	}
	
	/**
	 * Synchronized on this plot, so two adds never interleave on a series. A null value is
	 * ignored.
	 */
	@Override
	public synchronized void addValue(int index, Pair<Number, Number> value) {
		
		if (value == null)
			return;
		
		XYSeriesCollection dataset = (XYSeriesCollection)plot.getDataset(index);
		XYSeries series = dataset.getSeries(0);
		
		// A pending visibleLen change trims every dataset once, before the new point is added.
		if (visibleLenChanged) {
			cutSeries();
			visibleLenChanged = false;
			// the cut series replaced the dataset's one
			series = dataset.getSeries(0);
		}
		
		series.add(value.getKey(), value.getValue());
	
		Range range = plot.getDataRange(plot.getDomainAxis());
		
		// When this is the only point in the whole plot, the data range has zero length, so the
		// domain axis is left alone rather than given an empty range.
		if (series.getItemCount() == 1) {
			
			if (range.getLength() > 0.0) {
				plot.getDomainAxis().setRange(range);
			}
			
		} else {
			
			// The oldest items are dropped when the series reaches maxCount, also after maxCount
			// was lowered below its size.
			while (series.getItemCount() >= maxCount)
				series.remove(0);
			
			// The lower bound follows the data, so an X that goes back below the earlier ones is
			// shown.
			plot.getDomainAxis().setLowerBound(findMinX());
			
			plot.getDomainAxis().setUpperBound(findMaxX());
		}
		
		// The Y axis stays on auto range, so it refits to the data after every add.
		plot.getRangeAxis().setAutoRange(true);
	}
	
	@Override
	public void clearAll() {
		// Empties each series but keeps the datasets, the crosshairs and maxCount as they are.
		for (int i = 0; i < plot.getDatasetCount(); ++i) {
			
			XYSeriesCollection dataset = (XYSeriesCollection)plot.getDataset(i);
			XYSeries series = dataset.getSeries(0);
			
			series.clear();
			
		}
	}
	
	/**
	 * No bounds check. The new cap takes effect on the next addValue to a series that already
	 * holds an item, and a larger list passed to createSeries raises it again.
	 */
	public void setMaxCount(int count) {
		maxCount = count;
	}
	
	public int getMaxCount() {
		return maxCount;
	}

}

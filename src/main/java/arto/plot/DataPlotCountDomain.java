/*
 * Plots numeric series against a running integer index on the x axis, one XYSeries per dataset,
 * each dataset paired by index with its renderer and y crosshair. New data gets x positions that
 * continue from the highest x already plotted: counter holds that starting point and is set just
 * before createSeries runs, by the addSeries overrides and by refreshSeries. addValue appends one
 * point at the last x plus one and, once a series passes visibleLen + 1 points, drops the oldest
 * point and slides the domain axis. Mouse moves place the x crosshair, snapped to whole numbers in
 * DOTS mode, and each y crosshair at its series' value there.
 */
package arto.plot;

import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

public class DataPlotCountDomain extends DataPlot<Number> {

    /**
     * First x minus one for the next series that createSeries builds; it is 0 while the
     * constructor's dataset is built, so initial values start at x = 1.
     */
    private int counter = 0;

    public DataPlotCountDomain(String seriesName, int visibleLen) {
        this(seriesName, visibleLen, null);
    }

    public DataPlotCountDomain(String seriesName, int visibleLen, List<Number> values) {
        super(visibleLen);

        JFreeChart chart = ChartFactory.createXYLineChart("", "", "", createDataset(seriesName, values), //
                PlotOrientation.VERTICAL, true, true, false);

        plot = chart.getXYPlot();

        // Replaces the chart's default renderer with the shared point/line one in red, the same
        // color y crosshair 0 gets.
        plot.setRenderer(0, createRenderer(getColor(0)));

        ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(false);
        plot.getRangeAxis().setAutoRange(true);

        ((NumberAxis) plot.getDomainAxis()).setAutoRangeIncludesZero(false);
        plot.getDomainAxis().setAutoRange(true);

        // initChartPanel adds the overlay that initCrosshairs creates, so the crosshairs must
        // exist first.
        initCrosshairs();
        initChartPanel(chart);

        plot.setRangeZeroBaselineVisible(true);
        plot.setDomainZeroBaselineVisible(true);
    }

    @Override
    protected XYDataset createDataset(String seriesName, List<Number> values) {
        return new XYSeriesCollection(createSeries(seriesName, values));
    }

    @Override
    protected XYSeries createSeries(String seriesName, List<Number> values) {
        // The second argument turns on sorting by x, so points stay ordered whatever order they
        // are added in.
        XYSeries series = new XYSeries(seriesName, true);

        int i = counter;

        // fixed initial values
        if (values != null) {
            // Values take consecutive x positions after counter: with counter 10, values [a, b]
            // land at x 11 and 12.
            for (Number val : values) {
                i++;
                series.add(i, val);
            }
        }
        // empty series
        else {
            // With no values, the series still gets one position at x = counter, holding a NaN
            // value that draws nothing.
            series.add(i, Double.NaN);
        }

        return series;
    }

    @Override
    public void addSeries(String seriesName) {
        // The upper bound of all plotted x data makes the new series start after it: with data up
        // to x = 5, counter is 5 and the first value goes to x = 6. With no data the range is null
        // and numbering restarts at 0.
        Range range = plot.getDataRange(plot.getDomainAxis());
        if (range != null) {
            counter = (int) range.getUpperBound();
        }
        else {
            counter = 0;
        }
        // The base one-argument addSeries calls addSeries(seriesName, null), which dispatches to
        // the override below and sets counter again from the same range.
        super.addSeries(seriesName);
    }

    @Override
    public void addSeries(String seriesName, List<Number> values) {
        Range range = plot.getDataRange(plot.getDomainAxis());
        if (range != null) {
            counter = (int) range.getUpperBound();
        }
        else {
            counter = 0;
        }
        super.addSeries(seriesName, values);
    }

    /**
     * 
     * Пересоздание серии для отображения новых данных
     * 
     * @param dataSeries
     * @param values     - fixed set of values
     */
    @Override
    public void refreshSeries(int dataSeries, List<Number> values) {
        XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(dataSeries);

        // The refreshed values continue after the largest x of the series they replace: old x up
        // to 100 puts the new values at 101 onward.
        counter = (int) dataset.getSeries(0).getMaxX();

        // The name comes from the legend entry at this dataset's index, which relies on one legend
        // item per dataset, in dataset order.
        XYSeries newSeries = createSeries(plot.getLegendItems().get(dataSeries).getLabel(), values);

        dataset.removeSeries(0);
        dataset.addSeries(newSeries);

        setDataRange(plot.getDomainAxis());
        setDataRange(plot.getRangeAxis());

        plot.getRangeAxis().setAutoRange(true);
    }

    /**
     * Cut series to its last visibleLen + 1 elements
     */
    private void cutSeries() {

        for (int i = 0; i < plot.getDatasetCount(); i++) {
            XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(i);
            XYSeries series = dataset.getSeries(0);
            if (series.getItemCount() > visibleLen + 1) {
                try {
                    // createCopy takes inclusive indices, so exactly the last visibleLen + 1 items
                    // are kept: 10 items with visibleLen 5 keep indices 4 to 9.
                    series = series.createCopy(series.getItemCount() - visibleLen - 1, series.getItemCount() - 1);

                    // The copy is a new series object, so it replaces the old one in the dataset.
                    dataset.removeAllSeries();
                    dataset.addSeries(series);

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Add new value to end of plot
     * 
     * @param value value to add
     */
    @Override
    public synchronized void addValue(int dataSeries, Number value) {
        if (value == null) {
            return;
        }
        XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(dataSeries);
        XYSeries series = dataset.getSeries(0);

        // A length set through setLength is applied here, trimming every dataset before the new
        // point goes in.
        if (visibleLenChanged) {
            cutSeries();
            visibleLenChanged = false;
            // the cut series replaced the dataset's one
            series = dataset.getSeries(0);
        }

        int lastNum = series.getItemCount() - 1;
        // Each point goes one past the last x, or at 0 in an empty series, as after clearAll.
        double x = lastNum >= 0 ? series.getDataItem(lastNum).getXValue() + 1 : 0;

        series.add(x, value);

        Range range = plot.getDataRange(plot.getDomainAxis());

        // A single x has no width, so the axis is resized only when other datasets widen the
        // range.
        if (series.getItemCount() == 1) {
            // not only nan
            if (range.getLength() > 0) {
                plot.getDomainAxis().setRange(range);
            }
        }
        else {
            // With visibleLen 5, the 7th point removes the 1st, leaving 6. The range was read
            // before the removal, so the lower bound moves up by one.
            if (series.getItemCount() == visibleLen + 2) {
                series.remove(0);

                double lower = range.getLowerBound();
                plot.getDomainAxis().setLowerBound(lower + 1);
            }
            double upper = range.getUpperBound();
            // Setting the bounds directly turns domain auto range off, so the axis keeps the
            // sliding window.
            plot.getDomainAxis().setUpperBound(upper);
        }

        plot.getRangeAxis().setAutoRange(true);

    }

    @Override
    public void clearAll() {
        // Only the points are removed. Datasets, renderers, crosshairs and counter stay, and the
        // next addValue restarts at x = 0.
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(i);
            dataset.getSeries(0).clear();
        }
    }

    @Override
    protected void setCrosshairValues(int mouseX, int mouseY) {
        double x = plot.getDomainAxis().java2DToValue(mouseX, chartPanel.getScreenDataArea(), RectangleEdge.BOTTOM);

        // Points sit at whole-number x, so DOTS snaps the cursor to the nearest one: 3.6 becomes
        // 4.
        if (crosshairMode == DOTS) {
            x = Math.round(x);
        }

        this.xCrosshair.setValue(x);

        int i = 0;
        // Crosshair i reads dataset i, because each addSeries creates one dataset and one y
        // crosshair together. The y value is interpolated between the points on either side of x.
        for (Crosshair ch : yCrosshairs) {
            double y = DatasetUtilities.findYValue(plot.getDataset(i), 0, x);
            ch.setValue(y);
            i++;
        }

    }

}

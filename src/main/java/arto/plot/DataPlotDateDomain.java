/*
 * Plots numeric values against timestamps stored as Millisecond periods, one TimeSeries per
 * dataset, each dataset paired by index with its renderer and y crosshair. Every insertion goes
 * through add, which moves a value whose millisecond is already taken to the next free one rather
 * than dropping it. addValue appends a point, trims series to visibleLen + 1 points and pins the
 * domain axis bounds to the remaining times; refreshSeries swaps in a whole new series. Axis ticks
 * and the x crosshair label share one date pattern. Mouse moves set the crosshairs, snapped in
 * DOTS mode to the nearest plotted time.
 */
package arto.plot;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CrosshairLabelGenerator;
import org.jfree.chart.plot.Crosshair;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class DataPlotDateDomain extends DataPlot<Pair<Date, Number>> {

    public DataPlotDateDomain(String seriesName, int visibleLen) {
        this(seriesName, visibleLen, null);
    }

    public DataPlotDateDomain(String seriesName, int visibleLen, List<Pair<Date, Number>> values) {
        super(visibleLen);

        // A null value list gives an empty TimeSeries here, with no placeholder point.
        JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", "", createDataset(seriesName, values), //
                true, true, false);

        plot = chart.getXYPlot();

        // Replaces the default renderer with the shared point/line one in red, the color of y
        // crosshair 0.
        plot.setRenderer(0, createRenderer(getColor(0)));

        ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(false);
        plot.getRangeAxis().setAutoRange(true);

        plot.getDomainAxis().setAutoRange(true);

        // initChartPanel adds the overlay that initCrosshairs builds, and setXTickPattern sets a
        // label generator on xCrosshair, so initCrosshairs must run before both.
        initCrosshairs();
        initChartPanel(chart);

        // By default both the ticks and the x crosshair label show time of day down to
        // milliseconds.
        setXTickPattern("HH:mm:ss.SSS");

        plot.setRangeZeroBaselineVisible(true);
        plot.setDomainZeroBaselineVisible(true);
    }

    @Override
    protected XYDataset createDataset(String seriesName, List<Pair<Date, Number>> values) {
        return new TimeSeriesCollection(createSeries(seriesName, values));
    }

    @Override
    protected TimeSeries createSeries(String seriesName, List<Pair<Date, Number>> values) {
        TimeSeries series = new TimeSeries(seriesName);

        // fixed initial values
        if (values != null) {
            for (Pair<Date, Number> pair : values) {
                add(series, pair);
            }
        }

        return series;
    }

    /**
     * Adds the value at its millisecond. On a taken millisecond, the value moves forward to the
     * first free one: if .005 and .006 are both taken, the value is stored at .007.
     */
    private static void add(TimeSeries series, Pair<Date, Number> value) {
        try {
            // TimeSeries refuses a second item for a period it already holds by throwing
            // SeriesException, which leads to the probing below.
            series.add(new Millisecond(value.getKey()), value.getValue());
        } catch (SeriesException e) {
            // Add as next millisecond item (series should be shown)
            Date newDate = new Date(value.getKey().getTime() + 1);
            Millisecond ms = new Millisecond(newDate);

            // getDataItem returns null for an unused period, so the loop stops at the first free
            // millisecond after the original time.
            while (series.getDataItem(ms) != null) {
                newDate = new Date(newDate.getTime() + 1);
                ms = new Millisecond(newDate);
            }

            series.add(ms, value.getValue());
        }
    }

    /**
     * 
     * Пересоздание серии для отображения новых данных
     * 
     * @param dataSeries
     * @param values     - fixed set of values - x-values in milliseconds
     */
    @Override
    public void refreshSeries(int dataSeries, List<Pair<Date, Number>> values) {
        TimeSeriesCollection dataset = (TimeSeriesCollection) plot.getDataset(dataSeries);

        // The name comes from the legend entry at this dataset's index, which relies on one legend
        // item per dataset, in dataset order. Each value goes through add, so duplicate times are
        // shifted forward.
        TimeSeries newSeries = createSeries(plot.getLegendItems().get(dataSeries).getLabel(), values);

        dataset.removeSeries(0);
        dataset.addSeries(newSeries);

        // Both axes are fitted to the new data, then the range axis returns to auto range.
        setDataRange(plot.getDomainAxis());
        setDataRange(plot.getRangeAxis());

        plot.getRangeAxis().setAutoRange(true);
    }

    private void cutSeries() {
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            TimeSeriesCollection dataset = (TimeSeriesCollection) plot.getDataset(i);
            TimeSeries series = dataset.getSeries(0);
            if (series.getItemCount() > visibleLen + 1) {
                try {
                    // Inclusive indices keep exactly the last visibleLen + 1 items: 10 items with
                    // visibleLen 5 keep indices 4 to 9. The copy then replaces the old series in
                    // the dataset.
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
     * Add new value to end of plot
     * 
     * @param value pair of date as point and value
     */
    @Override
    public synchronized void addValue(int dataSeries, Pair<Date, Number> value) {
        if (value == null) {
            return;
        }
        TimeSeriesCollection dataset = (TimeSeriesCollection) plot.getDataset(dataSeries);
        TimeSeries series = dataset.getSeries(0);

        // A length set by setLength takes effect here, trimming every dataset before this value is
        // added. The dataset then holds a new series object, so the series is read again.
        if (visibleLenChanged) {
            cutSeries();
            visibleLenChanged = false;
            // the cut series replaced the dataset's one
            series = dataset.getSeries(0);
        }

        // The x value comes from the pair's own date. TimeSeries keeps its items ordered by
        // period, so an older date is inserted before later ones.
        add(series, value);

        Range range = plot.getDataRange(plot.getDomainAxis());

        // A single point has no x width, so the axis is set only when other datasets widen the
        // range.
        if (series.getItemCount() == 1) {
            // not only nan
            if (range.getLength() > 0) {
                plot.getDomainAxis().setRange(range);
            }
        }
        else {
            // The value that brings the count to visibleLen + 2 drops the oldest: with visibleLen
            // 5, the 7th value removes the 1st, leaving 6. The lower bound is then set to the
            // start of the item now at index 1, the second of those six.
            if (series.getItemCount() == visibleLen + 2) {
                series.delete(series.getDataItem(0).getPeriod());

                double lower = series.getDataItem(1).getPeriod().getStart().getTime();
                plot.getDomainAxis().setLowerBound(lower);
            }
            // The upper bound is the start of the latest millisecond. Setting the bounds directly
            // turns domain auto range off, so the window holds.
            double upper = series.getDataItem(series.getItemCount() - 1).getPeriod().getStart().getTime();
            plot.getDomainAxis().setUpperBound(upper);
        }

        plot.getRangeAxis().setAutoRange(true);
    }

    @Override
    public void clearAll() {
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            TimeSeriesCollection dataset = (TimeSeriesCollection) plot.getDataset(i);
            // Only the points are removed; datasets, renderers and crosshairs stay for later
            // values.
            dataset.getSeries(0).clear();
        }
    }

    /**
     * Set real date format. <br>
     * 
     * @param pattern is arg of SimpleDateFormat
     * @see SimpleDateFormat
     */
    public void setXTickPattern(String pattern) {
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        axis.setDateFormatOverride(new SimpleDateFormat(pattern));

        // The x crosshair label uses the same pattern, so it reads like the tick labels.
        xCrosshair.setLabelGenerator(createXCrosshairLabelGenerator(pattern));
    }

    private CrosshairLabelGenerator createXCrosshairLabelGenerator(String pattern) {
        return new CrosshairLabelGenerator() {

            // Each generator owns its own formatter, built once from the pattern passed to
            // setXTickPattern.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);

            @Override
            public String generateLabel(Crosshair crosshair) {
                // Crosshair values are milliseconds held as a double; rounding gives the long that
                // Date needs.
                long value = Math.round(crosshair.getValue());
                return dateFormatter.format(new Date(value));
            }
        };
    }

    /**
     * Find nearest value of all xValues series with maximum decrement of difference.
     * Prevents forcing and unforcing Crosshair to xValue of series
     * 
     * @return r - nearest x to cursor or 0
     */
    private double findX(double rawX) {
        // endX starts at 0, so a data x is taken only when it is nearer to rawX than 0 is. For
        // real dates that is almost every candidate. If no dataset has a candidate, the result
        // stays 0.
        double endX = 0; // NaN would mean no cursor, lines outside of area

        double diff = Math.abs(endX - rawX);

        for (int i = 0; i < plot.getDatasetCount(); i++) {
            XYDataset ds = plot.getDataset(i);

            // Gives the indices of the items around rawX in series 0; entries below 0 mean no item
            // and are dropped before the times are read.
            int[] indices = DatasetUtilities.findItemIndicesForX(ds, 0, rawX);

            double[] values = Arrays.stream(indices).filter(x -> x >= 0).mapToDouble(ind -> ds.getXValue(0, ind)).toArray();

            if (values.length == 0) {
                continue;
            }

            // Keeps the closest time over all datasets: rawX 1000.4 between items at 1000 and 1001
            // picks 1000, a difference of 0.4 against 0.6.
            for (double val: values) {
                if (Math.abs(val - rawX) < diff) {
                    endX = val;
                    diff = Math.abs(val - rawX);
                }
            }
        }

        return endX;
    }

    @Override
    protected void setCrosshairValues(int mouseX, int mouseY) {
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        double x = axis.java2DToValue(mouseX, chartPanel.getScreenDataArea(), RectangleEdge.BOTTOM);

        // DOTS snaps the cursor to the nearest plotted time that findX returns.
        if (crosshairMode == DOTS) {
            x = findX(x);
        }

        xCrosshair.setValue(x);

        int i = 0;
        // Crosshair i reads dataset i, since each addSeries added one of each. The y value is
        // interpolated at x between the neighbouring points.
        for (Crosshair ch : yCrosshairs) {
            double y = DatasetUtilities.findYValue(plot.getDataset(i), 0, x);

            ch.setValue(y);
            i++;
        }
    }

}

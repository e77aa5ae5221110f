/*
 * Wraps a JFreeChart dial plot around a single-value dataset; setValue changes only the dataset,
 * and the chart panel redraws the pointer from it.
 */
package idm.ftdi.programmator.view.plot;

import java.text.DecimalFormat;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

/**
 * A dial over one full turn from lower to upper, lower at the top, rising clockwise.
 */
public class Plot {

    private final DefaultValueDataset dataset;
    private final ChartPanel chartPanel;

    public Plot(double lower, double upper, double majorTick) {
        // The pointer starts at lower, which is the top of the dial.
        dataset = new DefaultValueDataset(lower);
        DialPlot plot = new DialPlot(dataset);
        plot.setDialFrame(new StandardDialFrame());
        plot.setBackground(new DialBackground());
        // Start angle 90 puts the scale start at the top, and extent -360 runs it clockwise over a
        // full turn. Four minor ticks fall between majors. With 0, 360 and 45, labels 0 to 360
        // step by 45, and 0 and 360 meet at the top.
        StandardDialScale scale = new StandardDialScale(lower, upper, 90, -360, majorTick, 4);
        scale.setTickLabelFormatter(new DecimalFormat("0"));
        plot.addScale(0, scale);
        plot.addPointer(new DialPointer.Pointer());
        plot.setCap(new DialCap());
        chartPanel = new ChartPanel(new JFreeChart(plot));
    }

    public ChartPanel getChartPanel() {
        return chartPanel;
    }

    public void setValue(double value) {
        dataset.setValue(value);
    }
}

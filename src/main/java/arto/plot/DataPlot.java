package arto.plot;

import arto.byteswork.BytesFormat;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XYDataset;

/**
 * Base for plots drawn on one XYPlot. Each series has its own dataset and renderer at the same
 * index, holding a single series at index 0. Subclass constructors must set plot, then call
 * initCrosshairs before initChartPanel.
 */
public abstract class DataPlot<T> {

    protected ChartPanel chartPanel;
    protected XYPlot plot;

    /**
     * Next free dataset and renderer index. It starts at 1 because each subclass constructor fills
     * index 0.
     */
    protected int seriesCount;

    protected int visibleLen;
    /**
     * Set by setLength. Subclasses trim their series on the next addValue and then reset it.
     */
    protected boolean visibleLenChanged;

    /**
     * Cursor lines and doted X,Y - value
     */
    protected List<Crosshair> yCrosshairs;
    protected Crosshair xCrosshair;
    protected CrosshairOverlay crosshairOverlay;

    protected BytesFormat numberFormat;

    /**
     * Show lines or points or its
     */
    public final static int DOTS_AND_LINES = 0;
    public final static int DOTS = 1;
    public final static int LINES = 2;

    /**
     * free drawing
     */
    public final static int FREE = 3;

    /**
     * default modes fro plot
     */
    public final static int DEF_PLOT_MODE = DataPlot.LINES;

    /**
     * default mode fro cross lines
     */
    public final static int DEF_CROSSHAIR_MODE = DataPlot.DOTS;

    /**
     * Plot showing mode
     */
    protected int plotMode;

    /**
     * Crosshair running mode: FREE - unlimited, DOTS - only on values or cross values
     */
    protected int crosshairMode;

    /**
     * Moves crosshairs to the mouse position
     * 
     * @param mouseX screen x of mouse
     * @param mouseY screen y of mouse
     */
    protected abstract void setCrosshairValues(int mouseX, int mouseY);

    /**
     * Now main plot data type is permanent for all plot. <br>
     * Input data as a list of number.
     * 
     * @param values values if not <code>null</code>
     * @return
     */
    protected abstract XYDataset createDataset(String seriesName, List<T> values);

    /**
     * Now main plot data type is permanent for all plot. <br>
     * Input data as a list of number.
     * 
     * @param values values if not <code>null</code>
     * @return
     */
    protected abstract Series createSeries(String seriesName, List<T> values);

    /**
     * Пересоздание серии для отображения новых данных
     * 
     * @param values
     */
    public abstract void refreshSeries(int dataSeries, List<T> values);

    /**
     * Add new value to end of plot
     * 
     * @param value value to add
     */
    public abstract void addValue(int dataSeries, T value);

    public abstract void clearAll();

    /**
     * No chart is built here, so plot and chartPanel stay null until the subclass constructor
     * assigns them.
     */
    public DataPlot(int visibleLen) {
        this.visibleLen = visibleLen;
        this.plotMode = DataPlot.DEF_PLOT_MODE;
        this.crosshairMode = DataPlot.DEF_CROSSHAIR_MODE;
        seriesCount = 1;
    }

    /**
     * 
     * @return Show domain data length
     */
    public int getLength() {
        return visibleLen;
    }

    /**
     * 
     * @param len Domain data showing length
     */
    public void setLength(int len) {
        visibleLen = len;
        visibleLenChanged = true;
    }

    public void setNumberFormat(BytesFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    public BytesFormat getNumberFormat() {
        return this.numberFormat;
    }

    public void addSeries(String seriesName, List<T> values) {

        XYDataset dataset = createDataset(seriesName, values);

        Color color = getColor(seriesCount);
        // The crosshair is added before seriesCount grows, so yCrosshairs index i always belongs
        // to dataset i.
        addYCrosshair(color);

        plot.setRenderer(seriesCount, createRenderer(color));
        plot.setDataset(seriesCount, dataset);

        // This compares the item count with the axis bound, then widens the axis to the last
        // item's x. With 50 values and an upper bound of 20, the bound becomes the x of item 49.
        if (values != null && values.size() > plot.getDomainAxis().getUpperBound()) {
            plot.getDomainAxis().setUpperBound(dataset.getX(0, values.size() - 1).doubleValue());
        }

        seriesCount++;

    }

    public void addSeries(String seriesName) {
        addSeries(seriesName, null);
    }

    /**
     * 
     * @return created chart's panel for drawing
     */
    public ChartPanel getChartPanel() {
        return chartPanel;
    }

    /**
     * The overlay is attached here, so initCrosshairs must already have created it.
     */
    protected void initChartPanel(JFreeChart chart) {
        chartPanel = new ChartPanel(chart);
        chartPanel.addOverlay(crosshairOverlay);
        chartPanel.addChartMouseListener(new ChartMouseListener() {

            @Override
            public void chartMouseMoved(ChartMouseEvent event) {
                setCrosshairValues(event.getTrigger().getX(), event.getTrigger().getY());
            }

            @Override
            public void chartMouseClicked(ChartMouseEvent event) {
            }
        });
    }

    protected void initCrosshairs() {
        // create cross lines
        crosshairOverlay = new CrosshairOverlay();

        // A NaN value keeps the line out of the data area until the mouse first moves.
        xCrosshair = new Crosshair(Double.NaN);
        xCrosshair.setPaint(Color.GRAY);
        xCrosshair.setLabelVisible(true);
        crosshairOverlay.addDomainCrosshair(xCrosshair);

        yCrosshairs = new ArrayList<>();
        // This range crosshair belongs to dataset 0 and uses colour 0, the same colour subclasses
        // give renderer 0.
        addYCrosshair(getColor(0));

    }

    protected void addYCrosshair(Color color) {
        Crosshair cs = new Crosshair(Double.NaN);
        cs.setPaint(color);
        cs.setLabelVisible(true);
        yCrosshairs.add(cs);
        crosshairOverlay.addRangeCrosshair(cs);
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    public void setXLabel(String lbl) {
        plot.getDomainAxis().setLabel(lbl);
    }

    public void setYLabel(String lbl) {
        plot.getRangeAxis().setLabel(lbl);
    }

    /**
     * Gives the axis the range of the data. A constant series has a range of no length, which the
     * axis refuses: it gets the axis' auto range, worked out anew. An empty plot has no data range,
     * and the axis is then left as it is.
     */
    protected void setDataRange(ValueAxis axis) {
        Range range = plot.getDataRange(axis);
        if (range != null && range.getLength() > 0) {
            axis.setRange(range);
        } else if (range != null) {
            axis.setAutoRange(true);
            axis.configure();
        }
    }

    protected XYLineAndShapeRenderer createRenderer(Color color) {

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

        renderer.setSeriesPaint(0, color);

        // A 3x3 circle centred on each point.
        Shape shape = new Ellipse2D.Double(-1.5, -1.5, 3, 3);

        renderer.setSeriesShape(0, shape);
        // Shapes are drawn in every mode but LINES, and lines in every mode but DOTS, so FREE (3)
        // shows both.
        renderer.setBaseShapesVisible(plotMode != DataPlot.LINES); // show shapes or not
        renderer.setSeriesLinesVisible(0, plotMode != DataPlot.DOTS); // hide/show lines
        return renderer;
    }

    /**
     * Indices 0 to 6 have fixed colours. Any higher index gets a new random colour on each call.
     */
    protected Color getColor(int num) {

        switch (num) {
        case 0:
            return Color.RED;
        case 1:
            return Color.BLACK;
        case 2:
            return Color.BLUE;
        case 3:
            return Color.GREEN;
        case 4:
            return Color.ORANGE;
        case 5:
            return Color.MAGENTA;
        case 6:
            return Color.CYAN;
        default:
            Random random = new Random();
            return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
        }
    }

    /**
     * 
     * @return the plotMode
     */
    public int getShowMode() {
        return plotMode;
    }

    public void setPlotMode(int mode) {

        // Every renderer must be an XYLineAndShapeRenderer. FREE or an unknown mode throws on the
        // first renderer, before any change. With no datasets the mode is stored unchecked.
        int count = plot.getDatasetCount();
        for (int i = 0; i < count; i++) {
            XYLineAndShapeRenderer r = ((XYLineAndShapeRenderer) plot.getRenderer(i));

            switch (mode) {
            case DataPlot.DOTS_AND_LINES:
                r.setSeriesLinesVisible(0, true);
                r.setBaseShapesVisible(true);
                break;
            case DataPlot.DOTS:
                r.setSeriesLinesVisible(0, false);
                r.setBaseShapesVisible(true);
                break;
            case DataPlot.LINES:
                r.setBaseShapesVisible(false);
                r.setSeriesLinesVisible(0, true);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }

        this.plotMode = mode;
    }

    /**
     * 
     * @return the crosshairMode
     */
    public int getCrosshairMode() {
        return crosshairMode;
    }

    /**
     * 
     * @param crosshairMode the crosshairMode to set
     */
    public void setCrosshairMode(int crosshairMode) {
        // The value is not checked; subclasses snap the cursor only when it is DOTS.
        this.crosshairMode = crosshairMode;
    }

    /**
     * Find x value in dataset
     * 
     * @param dataset
     * @param series
     * @param x
     * @return empty list or list with found indices
     */
    public static List<Integer> findItemIndicesForX(XYDataset dataset, int series, double x) {
        List<Integer> out = new ArrayList<Integer>();
        int itemCount = dataset.getItemCount(series);
        if (itemCount == 0) {
            return out;
        }

        if (itemCount == 1) {
            if (x == dataset.getXValue(series, 0)) {
                out.add(0);
            }
            return out; // 0 or 1
        }

        double prev = dataset.getXValue(series, 0);
        if (x == prev) {
            out.add(0);
        }

        for (int i = 1, next; i < itemCount; i++) {
            next = i;

            double next_x = dataset.getXValue(series, next);

            if (x == next_x) {
                out.add(next);
            } // between two points
            else if (x > prev && x < next_x) {
                out.add(next - 1);
                out.add(next);
            } else if (x > next_x && x < prev) {
                out.add(next - 1);
                out.add(next);
            }

            prev = next_x;
        }

        return out;
    }

}

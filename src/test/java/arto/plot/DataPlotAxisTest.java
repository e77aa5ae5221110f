/*
 * Feeds points to the count-domain and variable-domain plots through addValue, then reads the
 * JFreeChart domain axis and datasets to check where the visible window lands after points are
 * added or after the length or maximum count changes.
 */
package arto.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

/**
 * The axis bounds that the plot windows rest on.
 */
class DataPlotAxisTest {

	@Test
	void countPlotKeepsTheNewestPointOnTheAxis() {
		DataPlotCountDomain plot = new DataPlotCountDomain("A", 10);
		for (int i = 0; i < 5; i++) {
			plot.addValue(0, i * 3);
		}
		// Five values were added, so the upper bound follows the point count and not the last y
		// value of 12.
		assertEquals(5, plot.plot.getDomainAxis().getUpperBound());
	}

	@Test
	void aValueAfterTheVisibleLengthChangedIsPlottedAndALoweredMaximumCountHolds() {
		DataPlotCountDomain count = new DataPlotCountDomain("A", 10);
		for (int i = 0; i < 8; i++) {
			count.addValue(0, i);
		}
		count.setLength(3);
		count.addValue(0, 99);
		XYSeries series = ((XYSeriesCollection) count.plot.getDataset(0)).getSeries(0);
		// The newest value must still reach the series after the length is cut from 10 to 3.
		assertEquals(99, series.getY(series.getItemCount() - 1));

		DataPlotVarDomain variable = new DataPlotVarDomain("A", 10);
		for (int x = 0; x < 6; x++) {
			variable.addValue(0, new Pair<>(x, 1));
		}
		variable.setMaxCount(3);
		variable.addValue(0, new Pair<>(6, 1));
		// With the maximum lowered to 3, the point added next leaves only 2 items in the dataset.
		assertEquals(2, variable.plot.getDataset(0).getItemCount(0));
	}

	@Test
	void variablePlotBoundsTakeTheNewestPointAndNegativeX() {
		DataPlotVarDomain plot = new DataPlotVarDomain("A", 2);
		for (int x : new int[] {-10, -8, -5, -3}) {
			plot.addValue(0, new Pair<>(x, 1));
		}
		ValueAxis axis = plot.plot.getDomainAxis();
		// With 2 as the constructor's second argument, the axis spans the newest two x values, -5
		// and -3, and not the oldest.
		assertEquals(-5, axis.getLowerBound());
		assertEquals(-3, axis.getUpperBound());
	}
}

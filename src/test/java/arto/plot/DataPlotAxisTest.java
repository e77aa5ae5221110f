package arto.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jfree.chart.axis.ValueAxis;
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
		assertEquals(5, plot.plot.getDomainAxis().getUpperBound());
	}

	@Test
	void variablePlotBoundsTakeTheNewestPointAndNegativeX() {
		DataPlotVarDomain plot = new DataPlotVarDomain("A", 2);
		for (int x : new int[] {-10, -8, -5, -3}) {
			plot.addValue(0, new Pair<>(x, 1));
		}
		ValueAxis axis = plot.plot.getDomainAxis();
		assertEquals(-5, axis.getLowerBound());
		assertEquals(-3, axis.getUpperBound());
	}
}

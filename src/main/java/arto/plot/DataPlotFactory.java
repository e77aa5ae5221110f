package arto.plot;

import java.util.List;

/**
 * Maps a PlotDomainType to the matching plot class.
 */
public class DataPlotFactory {

    /**
     * Creates DataPlot with one series only
     * 
     * @param domainType arg of domainType
     * @param legend
     * @param visibleLen
     * @return
     */
    public static DataPlot createDataPlot(PlotDomainType domainType, String legend, int visibleLen) {

        // A null domainType throws NullPointerException at the switch.
        switch (domainType) {
            case DATE:
                return new DataPlotDateDomain(legend, visibleLen);
            case VARIABLE:
                return new DataPlotVarDomain(legend, visibleLen);
            case COUNT:
                return new DataPlotCountDomain(legend, visibleLen);
            default:
                throw new IllegalArgumentException();
        }

    }

    /**
     * Creates DataPlot with one series only
     * 
     * @param <T>
     * 
     * @param domainType arg of domainType
     * @param legend
     * @param visibleLen
     * @param values     can be <code>null</code> if create blanc series
     * @return
     */
    public static <T> DataPlot createDataPlot(PlotDomainType domainType, String legend, int visibleLen, List<T> values) {

        switch (domainType) {
            case DATE:
                // The raw cast skips type checks. DATE needs Pair<Date, Number> items and COUNT
                // needs Number items; a mismatch fails only later, when items are read.
                return new DataPlotDateDomain(legend, visibleLen, (List) values);
            case VARIABLE:
                return new DataPlotVarDomain(legend, visibleLen, (List) values);
            case COUNT:
                return new DataPlotCountDomain(legend, visibleLen, (List) values);
            default:
                throw new IllegalArgumentException();
        }

    }

}

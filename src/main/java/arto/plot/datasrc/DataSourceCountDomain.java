/*
 * Keeps count-domain sources per plot id: addPlot starts a new list for the id, replacing any
 * earlier one. addSeries appends to a list addPlot must already have created. getValue asks the
 * source at that series index and returns null for an unknown id.
 */
package arto.plot.datasrc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSourceCountDomain implements PlotDataSource<Number>
{

    private HashMap<String, List<SingleDataSourceCountDomain>> map = new HashMap<>();

    public void addPlot(String plotId,  SingleDataSourceCountDomain src)
    {
        map.put(plotId, new ArrayList<>());
        addSeries(plotId, src);
    }
    
    public void addSeries(String plotId,  SingleDataSourceCountDomain src)
    {
        map.get(plotId).add(src);
    }

    @Override
    public synchronized Number getValue(String plotId, int series)
    {
        List<SingleDataSourceCountDomain> list = map.get(plotId);
        if (list == null)
            return null;
        return list.get(series).getValue();
    }

}

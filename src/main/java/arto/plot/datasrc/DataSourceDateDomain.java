/*
 * Keeps date-domain sources per plot id, each giving a date paired with a number. addPlot starts a
 * new list, replacing any earlier one, and its source becomes series 0. addSeries appends to a
 * list addPlot must already have created. getValue returns null for an unknown id.
 */
package arto.plot.datasrc;

import arto.plot.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DataSourceDateDomain implements PlotDataSource<Pair<Date, Number>>
{

    private HashMap<String, List<SingleDataSourceDateDomain>> map = new HashMap<>();
    
    public void addPlot(String plotId, SingleDataSourceDateDomain src)
    {
        map.put(plotId, new ArrayList<>());
        addSeries(plotId, src);
    }
    
    public void addSeries(String plotId, SingleDataSourceDateDomain src)
    {
        map.get(plotId).add(src);
    }

    @Override
    public Pair<Date, Number> getValue(String plotId, int series)
    {
        List<SingleDataSourceDateDomain> list = map.get(plotId);
        if (list == null)
            return null;
        return list.get(series).getValue();
    }

}

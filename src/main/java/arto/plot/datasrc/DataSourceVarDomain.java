/*
 * Keeps variable-domain sources per plot id, each giving a pair of numbers. addPlot starts a new
 * list, replacing any earlier one, with its source as series 0. addSeries appends to an existing
 * list. getValue returns null for an unknown id.
 */
package arto.plot.datasrc;

import arto.plot.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSourceVarDomain implements PlotDataSource<Pair<Number, Number>>
{

    private HashMap<String, List<SingleDataSourceVarDomain>> map = new HashMap<>();
    
    public void addPlot(String plotId, SingleDataSourceVarDomain src)
    {
        map.put(plotId, new ArrayList<>());
        addSeries(plotId, src);
    }
    
    public void addSeries(String plotId, SingleDataSourceVarDomain src)
    {
        map.get(plotId).add(src);
    }

    @Override
    public Pair<Number, Number> getValue(String plotId, int series)
    {
        List<SingleDataSourceVarDomain> list = map.get(plotId);
        if (list == null)
            return null;
        return list.get(series).getValue();
    }

}

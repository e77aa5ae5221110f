/*
 * Base for series sources whose value is a pair of Numbers.
 */
package arto.plot.datasrc;

import arto.plot.Pair;

public abstract class SingleDataSourceVarDomain implements SingleDataSource<Pair<Number, Number>>
{
    
}

/*
 * Base for series sources whose value pairs a Date with a Number.
 */
package arto.plot.datasrc;

import arto.plot.Pair;

import java.util.Date;

public abstract class SingleDataSourceDateDomain implements SingleDataSource<Pair<Date, Number>>
{

}

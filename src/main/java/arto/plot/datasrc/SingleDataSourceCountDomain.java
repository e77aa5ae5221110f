/*
 * Base for series sources whose value is a single Number.
 */
package arto.plot.datasrc;

public abstract class SingleDataSourceCountDomain implements SingleDataSource<Number>
{

}

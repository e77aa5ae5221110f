/*
 * Supplies the value of one plot series through getValue.
 */
package arto.plot.datasrc;

public interface SingleDataSource<T>
{

    T getValue();
}

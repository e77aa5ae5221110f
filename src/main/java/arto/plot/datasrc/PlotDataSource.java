package arto.plot.datasrc;

/**
 * Implemented once per domain: count, date and variable.
 */
public interface PlotDataSource<T>
{

    /**
     * Метод должен вернуть данные для построения графика по его id и серии,
     * которую нужно изобразить.
     */
    T getValue(String plotId, int series);
}

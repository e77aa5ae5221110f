package arto.plot;

/**
 * Этот интерфейс описывает методы, которые контроллер диалога
 * должен реализовывать.
 */
public interface PlotDialogController {
	
	/**
	 * Добавляет новый график.
	 * @param type Тип графика.
	 * @param srcX Тэг или имя переменной источника данных. По каким данным строится график.
	 * @param srcY Тэг или имя переменной источника данных для которой строится график.
	 * @param points Точек на графике.
	 * @param period Период сбора информации.
	 * @return Уникальный идентификатор.
	 */
	public String newPlot(PlotDomainType type, String srcX, String srcY, int points, int period);
	
	/**
	 * Добавляет новую линию на текущий графика.
	 * @param plot Уникальный идентификатор графика.
	 * @param srcX Тэг или имя переменной источника данных. По каким данным строится график.
	 * @param srcY Тэг или имя переменной источника данных для которой строится график.
	 */
	public void addPlot(String plot, String srcX, String srcY);
	
	/**
	 * Изменяет количество точек и период сбора информации.
	 * @param points Точек на графике.
	 * @param period Период сбора информации.
	 */
	public void changePlot(int points, int period);

}

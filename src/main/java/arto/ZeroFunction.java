package arto;

/**
 * Zero-параметрический функциональный интерфейс,
 * производящий результат типа R.
 * @param <R> тип возвращаемого значения функции
 */
@FunctionalInterface
public interface ZeroFunction <R> {
    /**
     * Возвращает результат функции.
     * @return результат функции
     */
    public R apply();

}

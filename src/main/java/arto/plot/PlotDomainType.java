/*
 * Lists the three plot domain kinds; get matches a name ignoring case and returns null for unknown
 * or null text.
 */
package arto.plot;

/**
 * Набор типов Domain графика.
 */
public enum PlotDomainType
{

    DATE, VARIABLE, COUNT;

    public static PlotDomainType get(String in)
    {
        if (DATE.name().equalsIgnoreCase(in))
            return DATE;
        if (VARIABLE.name().equalsIgnoreCase(in))
            return VARIABLE;
        if (COUNT.name().equalsIgnoreCase(in))
            return COUNT;
        return null;
    }

}

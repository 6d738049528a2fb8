/*
 * Read-only pair of a parameter name and its numeric value, the element type of
 * Distribution.getParameters.
 */
package stats.distribution;

public class NamedNumber
{
    private String name;
    private Number value;

    public NamedNumber(String name, Number value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Number getValue()
    {
        return value;
    }
}

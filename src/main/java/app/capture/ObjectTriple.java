/*
 * Holds three objects fixed at construction; only the second and third can be read, and
 * isIncomplete is true when any of the three is null.
 */
package app.capture;

public class ObjectTriple
{
    private Object first = null;
    private Object second = null;
    private Object third = null;

    public ObjectTriple(Object first, Object second, Object third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public Object getThird()
    {
        return this.third;
    }

    public Object getSecond()
    {
        return this.second;
    }



    public boolean isIncomplete()
    {
        return this.first == null || this.second == null || this.third == null;
    }
}

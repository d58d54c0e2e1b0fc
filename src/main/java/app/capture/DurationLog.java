package app.capture;

import java.util.List;

/**
 * Holds a list of names together with an accumulated duration.
 */
public class DurationLog
{
    private long durationMs;
    private List<String> names;

    public DurationLog(List<String> names, long durationMs)
    {
        // The list is kept as given, so addName changes the caller's list and throws on an
        // unmodifiable one.
        this.names = names;
        this.durationMs = durationMs;
    }

    public List<String> getNames()
    {
        return names;
    }

    public void addDuration(long duration)
    {
        this.durationMs += duration;
    }

    public void addName(String name)
    {
        this.names.add(name);
    }

    public long getDuration()
    {
        return this.durationMs;
    }
}

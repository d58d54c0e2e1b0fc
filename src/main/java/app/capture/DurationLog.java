package app.capture;

import java.util.List;

/**
 * Holds a list of names together with their accumulated size in bytes.
 */
public class DurationLog
{
    private long sizeBytes;
    private List<String> names;

    public DurationLog(List<String> names, long sizeBytes)
    {
        // The list is kept as given, so addName changes the caller's list and throws on an
        // unmodifiable one.
        this.names = names;
        this.sizeBytes = sizeBytes;
    }

    public List<String> getNames()
    {
        return names;
    }

    public void addSize(long size)
    {
        this.sizeBytes += size;
    }

    public void addName(String name)
    {
        this.names.add(name);
    }

    public long getSize()
    {
        return this.sizeBytes;
    }
}

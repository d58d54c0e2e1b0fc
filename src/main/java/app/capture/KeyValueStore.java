/*
 * A key-value store of long values: put a value, read it with a default for a missing key, or
 * clear everything.
 */
package app.capture;

public interface KeyValueStore {
    void put(String key, long value);

    long getLong(String key, long defaultValue);

    void clear();
}

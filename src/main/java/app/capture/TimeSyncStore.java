/*
 * Stores long values in a private SharedPreferences file that keeps time-sync values across
 * restarts. Writes use apply, so they reach disk asynchronously. clear removes only the three
 * cached time keys and leaves any other key written through put.
 */
package app.capture;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences-backed {@link KeyValueStore} for persisting time-sync data
 * (boot time, device uptime, SNTP time) across process restarts.
 */
class TimeSyncStore implements KeyValueStore  {
    private SharedPreferences prefs;

    public TimeSyncStore(Context context) {
        this.prefs = context.getSharedPreferences("userx.timesync", Context.MODE_PRIVATE);
    }

    private void removeKey(String key)
    {
        prefs.edit().remove(key).apply();
    }

    @Override
    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key, long defaultValue)
    {
        // Returns the given default when the key is absent.
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public void clear()
    {
        removeKey("cached_boot_time");
        removeKey("cached_device_uptime");
        removeKey("cached_sntp_time");
    }
}

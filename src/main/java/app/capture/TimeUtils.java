/*
 * Time helpers. getTime2 prefers server time from TimeSyncClient and falls back to the device wall
 * clock, while getServerTime returns 0 when server time is unavailable. getElapsedRealtime gives
 * milliseconds since boot, which the wall clock cannot change.
 */
package app.capture;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static String getFormattedTime() {
        // Uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
        return sdf.format(new Date(TimeUtils.getTime2()));
    }

    public static long getTime2() {
        Long serverTime = getServerTimeOrNull();
        return serverTime == null ? getWallClockTime() : serverTime;
    }

    /**
     * Any exception from the sync client is treated as "unavailable" and returns null.
     */
    public static Long getServerTimeOrNull() {
        try {
            if (TimeSyncClient.isAvailable()) {
                return TimeSyncClient.getDate().getTime();
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static long getServerTime() {
        Long serverTime = getServerTimeOrNull();
        return serverTime == null ? 0 : serverTime;
    }

    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static long getWallClockTime() {
        return System.currentTimeMillis();
    }
}

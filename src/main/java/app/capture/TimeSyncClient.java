/*
 * Gets a network time once over UDP and keeps it in a shared key-value store, so later readings
 * need no network. initialize sends one 48-byte client request, times the round trip with elapsed
 * realtime, and rejects the answer when its delay is too large. Otherwise it stores three values:
 * the server-corrected time, the elapsed realtime at receipt, and their difference as a boot time.
 * getDate adds the current elapsed realtime to that boot time. The builder calls must come first:
 * withContext creates the static store, and initialize needs withHost.
 */
package app.capture;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * SNTP client (RFC 4330) that asks the time server once and caches the server time in
 * {@link TimeSyncStore}, so {@link #getDate()} keeps counting from it by elapsed realtime.
 */
public class TimeSyncClient {
    private static final String KEY_BOOT_TIME = "cached_boot_time";
    private static final String KEY_DEVICE_UPTIME = "cached_device_uptime";
    private static final String KEY_SNTP_TIME = "cached_sntp_time";
    // Seconds from 1900 (NTP era 0) to 1970.
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Static, so every instance and the static readers share the store from the most recent
     * withContext call; until that call it is null, which isAvailable and clearCachedTime treat as
     * no cache.
     */
    private static KeyValueStore store;

    private String host;
    private int timeout;
    private long maxResponseDelay;

    public static TimeSyncClient build() {
        return new TimeSyncClient();
    }

    /**
     * "host:port"; port 123 when none is given.
     */
    public TimeSyncClient withHost(String host) {
        this.host = host;
        return this;
    }

    public TimeSyncClient withConnectionTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public TimeSyncClient withContext(Context context) {
        store = new TimeSyncStore(context);
        return this;
    }

    public TimeSyncClient withMaxResponseDelay(long maxResponseDelay) {
        this.maxResponseDelay = maxResponseDelay;
        return this;
    }

    /**
     * Asks the server unless a time cached since the last boot is already there.
     */
    public void initialize() throws IOException {
        if (isAvailable()) {
            return;
        }
        // Splits at the last colon, so "host:1234" gives name "host" and port 1234; a non-numeric
        // port makes parseInt throw NumberFormatException.
        int colon = host.lastIndexOf(':');
        String name = colon < 0 ? host : host.substring(0, colon);
        int port = colon < 0 ? 123 : Integer.parseInt(host.substring(colon + 1));

        byte[] buffer = new byte[48];
        // LI 0, version 3, mode 3 (client).
        buffer[0] = 0x1B;
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeout);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(name), port);
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            // The local send time goes into the transmit timestamp slot at byte 40 of the request.
            writeTimestamp(buffer, 40, requestTime);
            socket.send(packet);
            socket.receive(new DatagramPacket(buffer, buffer.length));
            long responseTicks = SystemClock.elapsedRealtime();
            // The response time is the request wall time plus the elapsed-realtime gap, so a
            // wall-clock change during the round trip does not skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);

            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Round trip minus the server's own processing time: a 120 ms round trip with receive
            // and transmit 20 ms apart gives 100 ms.
            long delay = (responseTime - requestTime) - (transmitTime - receiveTime);
            if (delay > maxResponseDelay) {
                throw new CaptureException("Response delay " + delay + " ms is over " + maxResponseDelay + " ms");
            }
            // Clock offset between device and server: request 1000, server receive 1550, transmit
            // 1560 and response 1100 give (550 + 460) / 2 = 505, so sntpTime is 1605.
            long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            long sntpTime = responseTime + offset;
            store.put(KEY_SNTP_TIME, sntpTime);
            store.put(KEY_DEVICE_UPTIME, responseTicks);
            // Subtracting the elapsed realtime gives the server time at boot, the base that
            // getDate adds to.
            store.put(KEY_BOOT_TIME, sntpTime - responseTicks);
        } finally {
            socket.close();
        }
    }

    public static void clearCachedTime() {
        if (store != null) {
            store.clear();
        }
    }

    /**
     * True when a synced time is cached and the device has not rebooted since (elapsed realtime
     * restarts from 0 at boot).
     */
    public static boolean isAvailable() {
        return store != null && store.getLong(KEY_SNTP_TIME, 0) != 0
                && SystemClock.elapsedRealtime() >= store.getLong(KEY_DEVICE_UPTIME, 0);
    }

    /**
     * The synced server time plus the elapsed realtime since the sync.
     */
    public static Date getDate() {
        return new Date(store.getLong(KEY_BOOT_TIME, 0) + SystemClock.elapsedRealtime());
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The fraction counts 1/2^32 parts of a second, so a fraction of 0x80000000 adds 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        // Inverse of readTimestamp: 250 ms becomes 250 * 2^32 / 1000 = 0x40000000.
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Both 32-bit values are written big-endian, most significant byte first, which
            // matches how readUnsigned32 reads them.
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}

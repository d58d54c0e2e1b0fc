package app.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import pro.userx.server.model.request.NetworkType;

/**
 * Static helpers for ids, app and device facts (network, battery, display, locale) and small
 * byte, list and string conversions.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String generateExternalId() {
        return UUID.randomUUID().toString();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Created on the first call and kept in the prefs, so later calls return the same id.
     */
    public static synchronized String getDeviceIdV2() {
        String id = UserXPrefs.getDeviceIdV2();
        if (id == null) {
            id = generateId();
            UserXPrefs.setDeviceIdV2(id);
        }
        return id;
    }

    /**
     * Letters, digits and '-' only. Null and empty pass, so the caller can report an empty key.
     */
    public static boolean isValidApiKey(String apiKey) {
        return apiKey == null || apiKey.matches("[A-Za-z0-9-]*");
    }

    /**
     * 0 when the package info cannot be read.
     */
    public static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The application's versionName, or null when it cannot be read.
     */
    public static String getAppVersion() {
        try {
            Context context = RecordingSdk.requireApplication();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * With no active network, null is passed to NetworkType.fromValue, as NetworkChangeReceiver does.
     */
    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return NetworkType.fromValue(info == null ? null : info.getTypeName());
    }

    /**
     * Percent from the sticky battery broadcast, -1 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * The real size of the default display. Null when it cannot be read.
     */
    public static DisplaySize getDisplaySize(Context context) {
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            Resources resources = context.getResources();
            int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = statusBarId > 0 ? resources.getDimensionPixelSize(statusBarId) : 0;
            return new DisplaySize(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                    display.getRotation(), statusBarHeight);
        } catch (Throwable t) {
            return null;
        }
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A tablet when the smallest screen width is at least 600dp.
     */
    public static String getDeviceType() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? "TABLET" : "PHONE";
    }

    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Class name of the current activity, null when there is none. The context is not needed.
     */
    public static String getTopActivityName(Context context) {
        Activity activity = ActivityTracker.findCurrentActivity();
        return activity == null ? null : activity.getClass().getName();
    }

    /**
     * Lower-case hex MD5 digest.
     */
    public static String hashBytes(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * A mutable copy, so items can be added later.
     */
    public static <T> List<T> toList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static int compare(long first, long second) {
        return Long.compare(first, second);
    }

    public static String join(List<String> items, String separator) {
        return TextUtils.join(separator, items);
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}

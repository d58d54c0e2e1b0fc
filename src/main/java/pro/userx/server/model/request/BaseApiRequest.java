/*
 * Gathers the device, app and account values that request bodies share, each read fresh from the
 * platform, preferences or helpers when its getter is called. Only the display size is read once,
 * in the constructor, and the pixel and dp sizes all come from that one snapshot. Subclasses use
 * the stored context to add their own fields.
 */
package pro.userx.server.model.request;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;

import app.capture.AnalyticsHelper;
import app.capture.DeviceUtils;
import app.capture.DisplaySize;
import app.capture.UserXPrefs;

/**
 * The device, app and account details every API request carries; the display is read once.
 */
public class BaseApiRequest {
    /**
     * Protected so subclasses can read app resources and package data through it.
     */
    protected final Context context;
    private final DisplaySize display;

    public BaseApiRequest(Context context) {
        this.context = context;
        this.display = DeviceUtils.getDisplaySize(context);
    }

    public String getApiKey() {
        return UserXPrefs.getApiKey();
    }

    public String getAppPackage() {
        return context.getPackageName();
    }

    /** The library's version name. */
    public String getApiVersion() {
        return "4.1.4";
    }

    /** Whether an su binary is installed. */
    public boolean isRoot() {
        // Checks only these two su locations, so a binary placed elsewhere is not found.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    public String getDeviceId() {
        return DeviceUtils.getDeviceId(context);
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getAppVersion() {
        return DeviceUtils.getAppVersion();
    }

    /** The security patch level, null before API 23. */
    public String getAndroidSecurityPath() {
        // SECURITY_PATCH exists only from API 23, so older devices get null instead of reading a
        // field they lack.
        return Build.VERSION.SDK_INT >= 23 ? Build.VERSION.SECURITY_PATCH : null;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getOsName() {
        return "Android";
    }

    public int getScreenWidth() {
        return display.getWidth();
    }

    public int getScreenHeight() {
        return display.getHeight();
    }

    public boolean isTablet() {
        return "TABLET".equals(DeviceUtils.getDeviceType());
    }

    public int getScreenWidthDp() {
        // Converts pixels to dp with DENSITY_DEFAULT (160): 1080 px at 480 dpi gives 1080 * 160 /
        // 480 = 360. Integer division truncates, and a density dpi of 0 throws
        // ArithmeticException.
        return display.getWidth() * DisplayMetrics.DENSITY_DEFAULT / display.getDensityDpi();
    }

    public int getScreenHeightDp() {
        return display.getHeight() * DisplayMetrics.DENSITY_DEFAULT / display.getDensityDpi();
    }

    public int getSdkVersionCode() {
        return 223;
    }

    public String getGaid() {
        return AnalyticsHelper.getGoogleAdvertisingId(context);
    }

    public String getUserId() {
        return UserXPrefs.getUserId();
    }

    public boolean isManualMode() {
        return UserXPrefs.isLastInitInManualMode();
    }

    public String getDeviceIdV2() {
        return DeviceUtils.getDeviceIdV2();
    }
}

/*
 * Reaches optional libraries through reflection, so none of them is needed at compile time: it
 * reads the Google advertising id, stores a console link in Crashlytics and sends a Google
 * Analytics event carrying a console link. Each reflective method catches its own exceptions, logs
 * them and returns normally. parseThirdPartyIds reads back the JSON that
 * UserXPrefs.setThirdPartyIds writes.
 */
package app.capture;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pro.userx.UrlBuilder;
import pro.userx.server.model.request.ThirdPartyId;

public class AnalyticsHelper {

    public static String getGoogleAdvertisingId(Context context) {
        try {
            Class<?> clazz = ReflectionCache.findClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // A null class means the library is absent, and the method falls through to the final
            // return null. The library call also throws when run on the main thread, and the catch
            // turns that into null.
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                method.setAccessible(true);
                Object advertisingIdInfo = method.invoke(null, context);
                Method getId = ReflectionCache.findClass("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info").getDeclaredMethod("getId");
                Object value = getId.invoke(advertisingIdInfo);
                // String.valueOf turns a null id into the text "null" rather than null.
                return String.valueOf(value);
            }
        } catch (Exception e) {
            Logger.logErrorDebug("AnalyticsHelper", "Unable getGoogleAid! Msg: " + e.getMessage());
        }
        return null;
    }

    public static Map<ThirdPartyId, String> parseThirdPartyIds(String json) {
        try {
            Map<ThirdPartyId, String> result = new HashMap<>();
            JSONObject jsonObject = new JSONObject(json);
            // optString gives an empty string for a missing key, so only a present, non-empty
            // APPSFLYER value is kept and every other key is ignored. Example:
            // {"APPSFLYER":"abc","X":"1"} gives {APPSFLYER=abc}.
            String appsflyer = jsonObject.optString(ThirdPartyId.APPSFLYER.name());
            if (!TextUtils.isEmpty(appsflyer)) {
                result.put(ThirdPartyId.APPSFLYER, appsflyer);
            }
            return result;
        } catch (Exception e) {
            Logger.logException("Unable to parseThirdPartyIdsJson! json: "+json, e);
            // Malformed or null json lands here, so callers get an empty mutable map and never
            // null.
            return new HashMap<>();
        }
    }

    public static void initCrashlytics() {
        try {
            // The externalId parameter is filled with the app version, and t with
            // TimeUtils.getTime2().
            String consoleUrl = UrlBuilder.getConsoleUrl() + "console/crash/details?externalId=" + RecordingSdk.getAppVersion() + "&t=" + TimeUtils.getTime2();
            Class<?> clazz = Class.forName("com.crashlytics.android.Crashlytics");
            Method method = clazz.getDeclaredMethod("setString", String.class, String.class);
            // setString is static, so invoke takes null as its target.
            method.invoke(null, "UserXUrl", consoleUrl);
            Logger.logTaggedInfo("AnalyticsHelper", "initCrashlytics success");
        } catch (Exception e) {
            Logger.logErrorDebug("AnalyticsHelper", "initCrashlytics error, msg: " + e.getMessage());
        }
    }

    public static void initGoogleAnalytics(Object gaTracker, int dimensionIndex) {
        try {
            // This must run before getExternalId, which reads through the prefs singleton and may
            // create and save a new id.
            UserXPrefs.init(RecordingSdk.requireApplication());
            String consoleUrl = UrlBuilder.getConsoleUrl() + "console/videosessions/byDevice?externalId=" + UserXPrefs.getExternalId();
            Class<?> eventBuilderClass = Class.forName("com.google.android.gms.analytics.HitBuilders$EventBuilder");
            Constructor<?> constructor = eventBuilderClass.getConstructor(String.class, String.class);
            Object event = constructor.newInstance("UserX", "Init");
            Method setCustomDimension = eventBuilderClass.getMethod("setCustomDimension", int.class, String.class);
            // setCustomDimension returns the builder, so event is reassigned before build. build
            // returns the Map that Tracker.send takes.
            event = setCustomDimension.invoke(event, dimensionIndex, consoleUrl);
            Method build = eventBuilderClass.getMethod("build");
            Object hit = build.invoke(event);
            Class<?> trackerClass = Class.forName("com.google.android.gms.analytics.Tracker");
            Method send = trackerClass.getDeclaredMethod("send", Map.class);
            send.invoke(gaTracker, hit);
            Logger.logTaggedInfo("AnalyticsHelper", "initGoogleAnalytics success");
        } catch (Exception e) {
            Logger.logErrorDebug("AnalyticsHelper", "initGoogleAnalytics error, msg: " + e.getMessage());
        }
    }
}

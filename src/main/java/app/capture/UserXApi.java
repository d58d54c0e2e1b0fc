/*
 * Declares the public API of the recording library, with abstract methods only, so all behaviour
 * comes from an implementing class. The methods cover starting, pausing, resuming and stopping
 * recording, and tracking screens, events, pairs, counts and timings. Others mask, hide or exclude
 * views, web views and surface views, and set upload, frame, touch, input, privacy and debug
 * options. Further methods handle user and session identity and custom attributes.
 */
package app.capture;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.userattributes.Attribute;

public interface UserXApi {
    /**
     * Tracking methods take Object names, so callers may pass any key type; how it is turned into
     * a name rests with the implementation.
     */
    void trackScreen(Object name, long duration, boolean hasIssue);

    /**
     * Deprecated members remain part of the contract, so every implementation must still provide
     * them.
     */
    @Deprecated
    void trackAction(int action, Object message);

    @Deprecated
    void setSessionTimeout(int seconds);

    @Deprecated
    void excludeActivity(Class activityClass);

    void clear();

    void trackEvent(String category, String action, String details);

    String getProjectKey();

    void setDebugMode(boolean enabled);

    void setDelay(long ms);

    void reset();

    void setRecordingEnabled(boolean enabled);

    void upload();

    void setUploadInterval(long millis);

    /**
     * Varargs form for several views; maskView and unmaskView act on one view.
     */
    void maskViews(View... views);

    void maskView(View view);

    void unmaskView(View view);

    void flush();

    void hideViews(View... views);

    @Deprecated
    void setEnabled(boolean enabled);


    void setPrivacyMode(boolean privacyMode);

    void stop();

    void setTimeout(long millis);

    void setFps(int fps);

    void setTouchTracking(boolean recordTouches);

    void setScreenshotsEnabled(boolean enabled);

    void setFrameRecording(boolean recordFrames);

    void setSessionName(String sessionName);

    void setVerbose(boolean verbose);


    void trackItem(Object object);

    @Deprecated
    void trackTag(Object name, String tagName);

    void trackObject(Object name);


    void trackPair(Object first, Object second);

    /**
     * Same as the two-argument form, with a caller-supplied duration in place of its 1000 ms.
     */
    void trackPair(Object first, Object second, long duration);

    void trackCount(Object name, int count);

    @Deprecated
    void trackState(Object name);

    String getSessionId();

    void trackTime(Object name, long duration);

    void trackDuration(Object name, long duration);


    @Deprecated
    void trackTimedAction(int action, Object name, long duration);


    void setDebug(boolean enabled);

    void setLocationEnabled(boolean enabled);

    void setWifiOnly(boolean onlyWifi);

    void setCrashReporting(boolean allow);

    /**
     * Adds a webview whose elements matching the given css selectors are hidden from the screen
     * recording.
     *
     * @param webView    the view to be observed
     * @param includeIds css selectors of the elements to be hidden
     */
    void addWebView(WebView webView, String... includeIds);

    void pause();

    void excludeView(View view);

    void setGestureEnabled(boolean zoomable);

    /**
     * Interface methods are implicitly public, so the explicit modifier here and on getUserId
     * changes nothing.
     */
    public void setUserId(String userId);

    @Deprecated
    void ignoreScreen(Class activityObject, String screenName);

    public String getUserId();


    void setAutoStart(boolean autoStart);

    void flushEvents();

    /**
     * The only method here that returns image data, as an Android Bitmap.
     */
    Bitmap takeScreenshot();

    void setServer(String url);

    void setAttributes(Attribute... attrs);


    void sendCustomEvent(String event, HashMap<String, String> params);

    void ignoreActivities(Class... activities);

    void release();

    @Deprecated
    void ignoreTransition(Class activity1, String screen1Name, Class activity2, String screen2Name);

    void setVideoEnabled(boolean enabled);

    void ignoreViewIds(String... resIds);

    void setAppVersion(String originAppVersion);

    void setInputRecording(boolean recordInputs);

    void setUserProperty(String key, String value, String type);

    void resume();

    void setThirdPartyId(ThirdPartyId thirdPartyProvider, String id);

    void log(String s);

    void addSurfaceView(SurfaceView surfaceView);

    void refresh();

    boolean isRecording();

    /**
     * Two start overloads exist: one takes the application, project key and debug flag, the other
     * takes no arguments.
     */
    void start(Application app, String projectKey, boolean enableDebugMode);

    void start();
}

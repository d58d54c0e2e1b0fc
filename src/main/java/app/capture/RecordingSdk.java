/*
 * Implements the UserXApi facade around one RecordingSdk instance, created lazily through
 * InstanceHolder and shared through static fields. initSdk checks the key and the account state,
 * builds the ApiService and RecorderDelegate, and marks the SDK initialized. It then starts a
 * tracking session and video recording, schedules a config download and finishes setup on a pool
 * thread. Session tracking and video recording share one gate: the session must be allowed, and in
 * manual mode SessionState must report an active recording. Touch events go through a bounded
 * queue drained by a TouchSaveTask thread. A trim-memory callback at UI-hidden level or above
 * stops recording, clears capture state and uploads the finalized stream.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.UrlBuilder;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.VideoQuality;
import pro.userx.userattributes.Attribute;

public class RecordingSdk implements UserXApi {

  /**
   * Assigned only by createInstance, which runs when InstanceHolder is first loaded (getApi does
   * this), so getInstance returns null before that.
   */
  private static RecordingSdk instance;
  /**
   * Held weakly so the Application is not retained here; requireApplication falls back to
   * reflection when it is unset or cleared.
   */
  private static WeakReference<Application> appRef;
  /**
   * Set true by startScreenRecording and false by stopScreenRecording; other code reads it through
   * getRecordingFlag.
   */
  private static final AtomicBoolean screenRecording = new AtomicBoolean(false);
  /**
   * Set true once in initSdk and never cleared here, so a second initSdk call only logs "UserX
   * already initialized".
   */
  private static final AtomicBoolean initialized = new AtomicBoolean(false);
  /**
   * Weak references, so tracked views can still be collected; excludeView prunes cleared entries
   * while it searches.
   */
  private static Vector<WeakReference<View>> trackedViews = new Vector<>();
  private final ActivityLifecycleTracker activityListener = new ActivityLifecycleTracker();
  private final SessionState sessionState = new SessionState();
  private SdkConfig settings = SdkConfig.getInstance();
  /**
   * True after stopScreenRecording and false after startScreenRecording; forceStopRecording acts
   * only while it is true.
   */
  private AtomicBoolean manualStopFlag = new AtomicBoolean(false);
  private ApiService uploader;
  /**
   * Null until initSdk creates the delegate; the delegate builds its recorder lazily on first use.
   */
  private RecorderDelegate recorder;
  private Thread workerThread;
  /**
   * Bounded at 1000 entries by startEventWorker and nulled by shutdownWorker; recordTouch drops
   * events while it is null.
   */
  private ArrayBlockingQueue eventQueue;

  static {
    // Runs when the class loads, before initSdk sets appRef, so requireApplication resolves the
    // Application by reflection here; any exception is printed and swallowed so class loading
    // still succeeds.
    try {
      UserXPrefs.init(requireApplication());
      UrlBuilder.init(requireApplication());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only createInstance calls this, so there is one instance per InstanceHolder initialization.
   */
  private RecordingSdk() {
  }

  /**
   * Refused when initSdk was called in manual mode, because sessionState.isManualMode() holds
   * that flag. The flags are reset before startVideoRecording so the new recording is not seen as
   * manually stopped.
   */
  private void startScreenRecording() {
    Logger.logTaggedInfo("UserX", "startScreenRecording requested");
    if (sessionState.isManualMode()) {
      Logger.logTaggedInfo("UserX", "Manual video recording not allowed in manual session mode");
      return;
    }
    // These guards return without logging, unlike the manual-mode check above.
    if (!initialized.get()) {
      return;
    }
    if (getInstance() == null) {
      return;
    }
    if (!UserXPrefs.isManualVideoRecordEnabled()) {
      return;
    }
    SystemEventTracker.startVideoRecording();
    Logger.logTaggedInfo("UserX", "startScreenRecording applied");
    manualStopFlag.set(false);
    screenRecording.set(true);
    startVideoRecording();
  }

  /**
   * The queue is created once and reused; a new TouchSaveTask thread is started only when there is
   * no thread, it is interrupted, or it has died, so calls made while the worker runs change
   * nothing.
   */
  private void startEventWorker() {
    boolean needStart = false;
    if (eventQueue == null) {
      eventQueue = new ArrayBlockingQueue(1000);
    }
    if (workerThread == null || workerThread.isInterrupted() || !workerThread.isAlive()) {
      needStart = true;
    }
    if (needStart) {
      workerThread = new Thread(new TouchSaveTask(eventQueue));
      workerThread.start();
    }
  }

  /**
   * Besides registering the memory callback, it starts the tracking session and video recording
   * right away; initSdk calls it once, behind the initialized check.
   */
  private void registerMemoryCallbacks(Application application) {
    startTrackingSession();
    startVideoRecording();
    application.registerComponentCallbacks(new ComponentCallbacks2() {
      @Override
      public void onConfigurationChanged(Configuration newConfig) {
      }

      @Override
      public void onLowMemory() {
      }

      @Override
      public void onTrimMemory(int level) {
        // Every trim level marks a session start as pending on the lifecycle tracker before the
        // level reaches onGoToBackground, which acts only from TRIM_MEMORY_UI_HIDDEN up.
        RecordingSdk.this.activityListener.setSessionStartPending(true);
        Logger.logTaggedInfo("UserX", "onTrimMemory level: " + level);
        RecordingSdk.this.onGoToBackground(level);
      }
    });
  }

  /**
   * The log line gets a suffix for each mode flag; for example manualMode true and triggerMode
   * false logs "Start initialization, manual mode".
   */
  protected static void initSdk(Application application, String apiKey, boolean manualMode, boolean triggerMode) {
    StringBuilder builder = (new StringBuilder()).append("Start initialization");
    String manualSuffix;
    if (manualMode) {
      manualSuffix = ", manual mode";
    } else {
      manualSuffix = "";
    }
    builder.append(manualSuffix);
    String triggerSuffix;
    if (triggerMode) {
      triggerSuffix = ", trigger mode";
    } else {
      triggerSuffix = "";
    }
    Logger.logInfoAlways(builder.append(triggerSuffix).toString());

    // Setup continues only when DeviceUtils.isValidApiKey accepts the key; otherwise only "ApiKey
    // is not valid" is logged.
    if (DeviceUtils.isValidApiKey(apiKey)) {
      String message;
      if (TextUtils.isEmpty(apiKey)) {
        message = "ApiKey is empty";
      } else if (UserXPrefs.getAccountInactiveTime() > 0L && UserXPrefs.getVersionCode() == DeviceUtils.getVersionCode(requireApplication()) && UserXPrefs.getAccountInactiveStartTime() + UserXPrefs.getAccountInactiveTime() > TimeUtils.getWallClockTime()) {
        message = "The account is not active";
      } else {
        if (!initialized.get()) {
          // setSessionName passes null here, so the Application comes from reflection.
          if (application == null) {
            application = currentApplication();
          }

          RecordingSdk sdk = getInstance();
          sdk.uploader = new ApiService(application);
          sdk.recorder = new RecorderDelegate();
          sdk.sessionState.setManualMode(manualMode);
          UserXPrefs.setLastInitInManualMode(manualMode);
          sdk.sessionState.setTriggerMode(triggerMode);
          // Set before the steps below, so the later initialized checks already pass during this
          // call.
          initialized.set(true);
          applyDefaults();
          applyDefaultConfigs();
          // This synchronously starts the tracking session and video recording through
          // startTrackingSession and startVideoRecording.
          sdk.registerMemoryCallbacks(application);
          (new Handler()).post(new Runnable() {
            @Override
            public void run() {
              RecordingSdk.getInstance().downloadConfigs();
            }
          });
          // Until this point requireApplication still resolves the Application by reflection.
          appRef = new WeakReference<>(application);
          TimerHelper.syncTime(true);
          // finishInit runs on the AsyncTask pool, off the calling thread, so receiver
          // registration and pref writes do not block init.
          AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
              RecordingSdk.finishInit(apiKey);
            }
          });
          return;
        }

        message = "UserX already initialized";
      }

      Logger.logError(message);
      return;
    }

    Logger.logInfoAlways("ApiKey is not valid");
  }

  /**
   * The app icon is uploaded first, and only when prefs ask for it; the session upload follows in
   * every case.
   */
  private void uploadSessionData(Context context) {
    Logger.logTaggedInfo("UserX", "initiated data upload");
    if (UserXPrefs.needToUploadAppIcon()) {
      uploadAppIcon();
    }

    uploadNow(context);
  }

  /**
   * Refused entirely when the session is not allowed. Before init, or with no current activity,
   * the params are stored as a background event instead of being pushed to the stream.
   */
  private static void sendClientParams(ClientParamsRequest params) {
    if (!isSessionAllowed()) {
      Logger.logTaggedInfo("UserX", "addClientParams not allowed!");
    } else {
      Logger.logTaggedInfo("UserX", "addClientParams: " + params.getName());
      Activity activity = ActivityTracker.findCurrentActivity();
      if (!initialized.get() || activity == null) {
        UserEvents.writeBackgroundEvent(params);
        return;
      }

      StreamingService.pushUserEvent(params.getName(), params.getParams());
    }
  }

  /**
   * Unregistering first keeps the listener from being registered twice when startTrackingSession
   * runs again. If an activity is already current but the tracker has not seen it resume,
   * onActivityResumed is replayed for it.
   */
  private void registerLifecycle(Application application) {
    application.unregisterActivityLifecycleCallbacks(activityListener);
    this.activityListener.resumeCallbacks();
    application.registerActivityLifecycleCallbacks(activityListener);
    Activity activity = ActivityTracker.findCurrentActivity();
    if (!activityListener.isResumed() && activity != null) {
      activityListener.onActivityResumed(activity);
    }
    activityListener.enableFrameMetrics(settings.isVerbose());
  }

  /**
   * In trigger mode a session not marked through flushEvents has its current stream deleted before
   * finalizing. The marked flag is then cleared, so each later session must be marked again, and
   * an upload failure is only logged.
   */
  public static void uploadNow(Context context) {
    ApiService.setShouldContinue(true);
    UserEvents.resetBackgroundFlag();
    RecordingSdk sdk = getInstance();
    boolean triggerMode = sdk.sessionState.isTriggerMode();

    if (triggerMode) {
      Logger.logTaggedInfo("UserX", "is in trigger mode");
      if (sdk.sessionState.isMarkedForUpload()) {
        Logger.logTaggedInfo("UserX", "session marked to upload");
      } else {
        Logger.logTaggedInfo("UserX", "not marked to upload, delete session and try to upload previous sessions");
        StreamingService.deleteCurrentStream();
      }
    }

    String streamName = StreamingService.finalizeStream(context, triggerMode);
    sdk.sessionState.setMarkedForUpload(false);

    try {
      sdk.uploader.uploadSessionFolder(streamName);
    } catch (Exception e) {
      Logger.logException("UserX", e);
    }
  }

  /**
   * The tracker is stopped even when no Application can be resolved to unregister it from.
   */
  private void unregisterLifecycle() {
    activityListener.stop();
    Application application = currentApplication();
    if (application != null) {
      application.unregisterActivityLifecycleCallbacks(activityListener);
    }
  }

  /**
   * The thread is only interrupted, and the queue is cleared and dropped only when a thread
   * exists; afterwards recordTouch discards events until startEventWorker builds a new queue.
   */
  private void shutdownWorker() {
    if (this.workerThread != null) {
      this.workerThread.interrupt();
      if (this.eventQueue != null) {
        this.eventQueue.clear();
        this.eventQueue = null;
      }
    }
  }

  public static boolean isCompatDrawing() {
    return getInstance().settings.isCompatDrawing();
  }

  public static boolean isSessionPaused() {
    return getInstance().settings.isSessionPaused();
  }

  /**
   * Runs on a pool thread: re-initializes prefs, stores the key, cancels pending uploader jobs and
   * registers battery and connectivity receivers. Each call registers new receivers, and any
   * exception is only logged.
   */
  private static void finishInit(String apiKey) {
    try {
      Application application = requireApplication();
      UserXPrefs.init(application);

      UserXPrefs.setApiKey(apiKey);
      RecordingSdk sdk = getInstance();
      sdk.uploader.cancelJobs();
      IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      application.registerReceiver(new BatteryLevelReceiver(), filter);
      filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      application.registerReceiver(new NetworkChangeReceiver(), filter);
      Logger.logInfoAlways("End initialization");
      StreamingService.pushLog("UserX.init end");
    } catch (Exception e) {
      Logger.logException("UserX", e);
    }
  }

  /**
   * Releasing the delegate clears its recorder, so the next use builds a new one. onGoToBackground
   * passes false and keeps the lifecycle callbacks, while release() passes true.
   */
  public static void stopRecording(boolean unregister) {
    Logger.logTaggedInfo("UserX", "stopRecording requested");
    RecordingSdk sdk = getInstance();
    if (sdk != null) {
      sdk.getRecorderDelegate().release();
      sdk.shutdownWorker();
      if (unregister) {
        sdk.unregisterLifecycle();
      }
    }
  }

  /**
   * When reset-on-update is configured and the stored version differs from the installed one,
   * defaults are restored. Example: stored 41 and installed 42 runs enableDefaults and then stores
   * 42, so the next launch does not reset. The version is stored in every case.
   */
  private static void applyDefaults() {
    if (UrlBuilder.shouldResetOnUpdate()) {
      if (UserXPrefs.getVersionCode() != DeviceUtils.getVersionCode(requireApplication())) {
        UserXPrefs.enableDefaults();
      }
    }

    UserXPrefs.setVersionCode(DeviceUtils.getVersionCode(requireApplication()));
  }

  public static RecordingSdk getInstance() {
    return instance;
  }

  public static void clearLocalSessions() {
    StreamingService.deleteCurrentStream();
  }

  /**
   * Touching InstanceHolder.instance runs createInstance once, under the JVM's class
   * initialization lock.
   */
  public static UserXApi getApi() {
    return InstanceHolder.instance;
  }

  /**
   * Calls the static ActivityThread.currentApplication through reflection; any failure yields null
   * rather than an exception.
   */
  private static Application currentApplication() {
    Application application = null;

    try {
      application = (Application) ReflectionCache.findClass("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[]) null);
    } catch (Exception ignored) {
    }

    return application;
  }

  public static AtomicBoolean getRecordingFlag() {
    return screenRecording;
  }

  public static Application requireApplication() {
    return appRef != null && appRef.get() != null ? appRef.get() : currentApplication();
  }

  public static AtomicBoolean getManualStopFlag() {
    return getInstance().manualStopFlag;
  }

  public static long getMaxSpaceSize() {
    return getInstance().settings.getMaxSpaceSize();
  }

  public static String getAppVersion() {
    return CrashHandler.getVersion();
  }

  public static Vector<WeakReference<View>> getTrackedViews() {
    return trackedViews;
  }

  public static long getFpsOverride() {
    return getInstance().settings.getFpsOverride();
  }

  public static String getStoredUserId() {
    return getInstance().settings.getUserId();
  }

  public static VideoQuality getVideoQuality() {
    return getInstance().settings.getVideoQuality();
  }

  /**
   * Installs the crash handler when the instance is created, so it is in place before initSdk
   * runs.
   */
  private static RecordingSdk createInstance() {
    instance = new RecordingSdk();
    CrashHandler.install();
    return instance;
  }

  public static boolean isInitialized() {
    return initialized.get();
  }

  public static boolean isTouchTrackingEnabled() {
    return getInstance().settings.isTouchTrackingEnabled();
  }

  public static boolean isPrivacyMode() {
    return getInstance().settings.isPrivacyMode();
  }

  public static boolean isAutoStart() {
    return instance.settings.isAutoStart();
  }

  public static boolean isDataCaptureOn() {
    return getInstance().settings.isSdkEnabled();
  }

  public static boolean isSecureCheckEnabled() {
    return getInstance().settings.isSecureCheckEnabled();
  }

  public static boolean isKeyboardDetectionEnabled() {
    return getInstance().settings.isKeyboardDetectionEnabled();
  }

  public static boolean isFrameRecordingEnabled() {
    return getInstance().settings.isFrameRecordingEnabled();
  }

  public static boolean isWatermarkEnabled() {
    return getInstance().settings.isWatermarkEnabled();
  }

  /**
   * When UrlBuilder has defaults, they overwrite the save-video and manual-recording prefs on
   * every init.
   */
  private static void applyDefaultConfigs() {
    if (UrlBuilder.hasDefaultConfigs()) {
      Logger.logTaggedInfo("UserX", "apply default configs");
      UserXPrefs.setAllowSaveVideo(UrlBuilder.defaultAllowSaveVideo());
      UserXPrefs.setManualVideoRecordEnabled(UrlBuilder.defaultManualVideoRecordEnabled());
    }
  }

  /**
   * Requires the record-session pref and a stored account inactive time of exactly 0; any other
   * stored value blocks sessions here.
   */
  public static boolean isSessionAllowed() {
    if (!UserXPrefs.isAllowRecordSession()) {
      return false;
    }
    return UserXPrefs.getAccountInactiveTime() == 0;
  }

  private static void uploadAppIcon() {
    getInstance().uploader.requestAppIconUpload();
  }

  @Override
  public void trackPair(Object first, Object second, long duration) {
    if (!initialized.get()) {
      return;
    }
    OverlayRenderer.trackPair(first, second, duration);
  }

  /**
   * Compares by identity, and removes both entries for this view and entries whose view has been
   * collected.
   */
  @Override
  public void excludeView(View view) {
    if (!initialized.get()) {
      return;
    }
    Iterator<WeakReference<View>> iterator = RecordingSdk.getTrackedViews().iterator();
    while (iterator.hasNext()) {
      View viewObj = iterator.next().get();
      if ((viewObj == null) || (viewObj == view)) {
        iterator.remove();
      }
    }
  }

  @Override
  public void trackScreen(Object screen, long duration, boolean resume) {
    OverlayRenderer.trackScreen(screen, duration, resume);
  }

  /**
   * The value is stored as the fps override in SdkConfig.
   */
  @Override
  public void setSessionTimeout(int fps) {
    getInstance().settings.setFpsOverride(fps);
  }

  @Override
  public void setDebugMode(boolean enabled) {
    getInstance().settings.setCompatDrawing(enabled);
  }

  @Override
  public void setUploadInterval(long intervalMs) {
    WebViewMasker.timeoutMillis = intervalMs;
  }

  /**
   * flush, reset and pause each write one VideoQuality (HIGH, MEDIUM and LOW) to both SdkConfig
   * and prefs, so the choice persists.
   */
  @Override
  public void flush() {
    getInstance().settings.setVideoQuality(VideoQuality.HIGH);
    UserXPrefs.setVideoQuality(VideoQuality.HIGH.getValue());
  }

  /**
   * Always non-manual mode; setSessionName is the manual-mode entry.
   */
  @Override
  public void start(Application app, String apiKey, boolean triggerMode) {
    StreamingService.pushLog("UserX.init start");
    initSdk(app, apiKey, false, triggerMode);
  }

  /**
   * put blocks while the 1000-entry queue is full and throws if interrupted. Events are dropped
   * silently while the queue is null, before startEventWorker or after shutdownWorker.
   */
  public void recordTouch(TouchPath touchPath, NativeViewInfo viewInfo, GestureType gestureType) throws InterruptedException {
    if (this.eventQueue != null) {
      this.eventQueue.put(new pro.userx.RecordingState(pro.userx.RecordingMode.TOUCH, gestureType, touchPath, viewInfo));
    }
  }

  @Override
  public void trackState(Object tag) {
    if (!initialized.get()) {
      return;
    }
    // Uses a default duration of 1000 ms and the default overlay flag.
    this.trackScreen(tag, 1000L, OverlayRenderer.DEFAULT_FLAG);
  }

  @Override
  public void setRecordingEnabled(boolean enabled) {
    this.settings.setSdkEnabled(enabled);
  }

  /**
   * The condition reduces to isSessionAllowed() and (not manual mode, or recording active).
   * Example: manual mode with no active recording returns false. On success the session is marked
   * sampled, which startVideoRecording requires.
   */
  public boolean startTrackingSession() {
    boolean startTracking = (!sessionState.isManualMode() && isSessionAllowed()) ||
        (isSessionAllowed() && sessionState.isManualMode() && sessionState.isRecordingActive());

    if (startTracking) {
      sessionState.setSampled(true);
      startEventWorker();
      registerLifecycle(currentApplication());
      Logger.logTaggedInfo("UserX", "tracking session started");
    } else {
      Logger.logTaggedInfo("UserX", "tracking session not allowed");
    }

    return startTracking;
  }

  @Override
  public void setTimeout(long timeMs) {
    settings.setSessionTimeMs(timeMs);
  }

  /**
   * Despite its name this is the manual session start. After the canCapture gate, the posted steps
   * call sessionState.startRecording first so the manual-mode check in startTrackingSession and
   * startVideoRecording passes.
   */
  @Override
  public void stop() {
    Logger.logTaggedInfo("UserX", "manual session start requested");
    if (!sessionState.canCapture()) {
      Logger.logTaggedInfo("UserX", "startSession not allowed");
      return;
    }

    (new Handler()).post(new Runnable() {
      @Override
      public void run() {
        RecordingSdk.this.sessionState.startRecording();
        RecordingSdk.this.startTrackingSession();
        RecordingSdk.this.startVideoRecording();
        SystemEventTracker.startSessionRecording();

      }
    });
  }

  @Override
  public void maskView(View matchedView) {
    // Only a SurfaceView found from matchedView is registered with the capturer; with none found,
    // nothing happens.
    View view = ViewUtils.findViewByClass(matchedView, SurfaceView.class);
    if (view != null) {
      ScreenshotCapturer.addUserSurfaceView((SurfaceView) view);
    }
  }

  @Override
  public void setWifiOnly(boolean enabled) {
    if (!initialized.get()) {
      return;
    }
    // The flag is stored as the watermark setting in SdkConfig.
    getInstance().settings.setWatermarkEnabled(enabled);
  }

  /**
   * Three gates apply in order: session sampled, session permitted, and video permitted (by
   * SessionState.shouldRecord, or because trigger recording may start). It returns true only when
   * the delegate call below was made.
   */
  public boolean startVideoRecording() {

    String logMessage;
    boolean startRecording;

    if (!sessionState.isSampled()) {
      startRecording = false;
      logMessage = "Unable to start video recording without session recording!";
    } else {
      startRecording = ((!sessionState.isManualMode() && isSessionAllowed()) ||
          (isSessionAllowed() && sessionState.isManualMode() && sessionState.isRecordingActive()));

      if (!startRecording) {
        logMessage = "video recording not allowed: session recording not allowed or manual start event not accepted";
      } else {
        if (sessionState.shouldRecord() || sessionState.canStartTriggerRecording()) {
          this.recorder.startCapture();
          Logger.logTaggedInfo("UserX", "video recording started");

          // Returns here right away, so the log call below runs only on the refusal paths.
          return true;
        } else {
          startRecording = false;
          logMessage = "video recording not allowed: allowScreenRecording is false";

        }
      }

    }
    Logger.logTaggedInfo("UserX", logMessage);

    // Every path that reaches this line has set startRecording to false.
    return startRecording;

  }

  @Override
  public String getSessionId() {
    return getInstance().settings.getUserId();
  }

  @Override
  public void ignoreViewIds(String... ids) {
    WebViewMasker.setExcludeIds(ids);
  }

  public void onGoToBackground(int level) {
    Logger.logTaggedInfo("UserX", "onGoToBackground, memoryLevel: " + level);
    // The tracker receives every level; its result tells whether the current stream has content to
    // upload.
    boolean hasStream = SystemEventTracker.onTrimMemory(level);
    final Context context = requireApplication();
    // Levels from TRIM_MEMORY_UI_HIDDEN up are the background ones. Lower levels are only passed
    // to SystemEventTracker.
    if (context != null && level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      // false keeps the activity lifecycle callbacks registered, unlike release().
      stopRecording(false);
      ScreenshotCapturer.clearCaches();
      OverlayRenderer.clearOverlays();
      ActivityTracker.clearActivityHolder();
      DeviceScreenObserver.reset();
      if (hasStream) {
        (new Handler()).post(new Runnable() {
          @Override
          public void run() {
            RecordingSdk.this.uploadSessionData(context);
          }
        });
      } else {
        Logger.logTaggedInfo("UserX", "trimMemory with empty stream, upload session ignored");
        Logger.logTaggedInfo("UserX", "trying to upload video only");

        try {
          // With an empty stream only the pending video is uploaded; any failure is logged.
          uploader.uploadSessionNow(true);
        } catch (Exception e) {
          Logger.logException("UserX", e);
        }
      }
    }
  }

  @Override
  public void setScreenshotsEnabled(boolean enable) {
    WebViewMasker.pageLoaded.set(enable);
  }

  @Override
  public void reset() {
    getInstance().settings.setVideoQuality(VideoQuality.MEDIUM);
    UserXPrefs.setVideoQuality(VideoQuality.MEDIUM.getValue());
  }

  @Override
  public void setTouchTracking(boolean enabled) {
    getInstance().settings.setTouchTrackingEnabled(enabled);
  }

  @Override
  public void pause() {
    getInstance().settings.setVideoQuality(VideoQuality.LOW);
    UserXPrefs.setVideoQuality(VideoQuality.LOW.getValue());
  }

  @Override
  public void setVerbose(boolean verbose) {
    getInstance().settings.setVerbose(verbose);
  }

  @Override
  public void setUserProperty(String propertyName, String key, String propertyValue) {
    // Sent with the device id and 0.0F, so it goes through sendClientParams and its session and
    // activity checks.
    sendClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(RecordingSdk.requireApplication()), 0.0F, null, propertyName, key, propertyValue));
  }

  @Override
  public void trackAction(int action, Object screen) {
    if (!initialized.get()) {
      return;
    }
    // Forwards with a default duration of 1000 ms.
    trackTimedAction(action, screen, 1000L);
  }

  @Override
  public void trackCount(Object action, int count) {
    AnalyticsHelper.initGoogleAnalytics(action, count);
  }

  @Override
  @Deprecated
  public void ignoreScreen(Class clazz, String screen) {
    // clazz must be non-null when screen is null, since its simple name is used instead.
    if (screen == null) {
      screen = clazz.getSimpleName();
    }

    setUserId(screen);
  }

  public void forceStopRecording() {
    RecordingSdk sdk = getInstance();
    AtomicBoolean manualStopFlag = sdk.manualStopFlag;
    // Acts only after a manual stop was recorded; the stop event is logged here only outside
    // manual mode.
    if (manualStopFlag != null && manualStopFlag.get()) {
      Logger.logTaggedInfo("UserX", "force manual stop");
      sdk.stopScreenRecording(false);
      if (!sessionState.isManualMode()) {
        SystemEventTracker.stopVideoRecording();
      }
    }
  }

  @Override
  public void setLocationEnabled(boolean enabled) {
    if (!initialized.get()) {
      return;
    }

    getInstance().settings.setKeyboardDetectionEnabled(enabled);
  }

  public void stopScreenRecording(boolean logStopEvent) {
    Logger.logTaggedInfo("UserX", "stopScreenRecording requested");
    // Uses the same silent guards as startScreenRecording, so in manual mode nothing is released.
    if (sessionState.isManualMode()) {
      Logger.logTaggedInfo("UserX", "Manual video recording not allowed in manual session mode");
      return;
    }
    if (!initialized.get()) {
      return;
    }
    if (getInstance() == null) {
      return;
    }
    if (!UserXPrefs.isManualVideoRecordEnabled()) {
      return;
    }
    // Releasing clears the delegate's recorder, so the next start builds a new one and re-checks
    // the session-paused setting.
    this.recorder.release();
    this.manualStopFlag.set(true);
    screenRecording.set(false);
    Logger.logTaggedInfo("UserX", "stopScreenRecording applied");

    if (logStopEvent) {
      SystemEventTracker.stopVideoRecording();
    }
  }

  @Override
  public void resume() {
    // true makes stopScreenRecording log the stop event.
    stopScreenRecording(true);
  }

  @Override
  public void setFps(int fps) {
    // Stored both in settings and in prefs.
    getInstance().settings.setMaxSpaceSize(fps);
    UserXPrefs.setMaxSpaceSize(fps);
  }

  @Override
  public void setDelay(long delayMs) {
    // Sets the static default duration on FragmentTransitionTracker for all later uses.
    FragmentTransitionTracker.defaultDuration = delayMs;
  }

  @Override
  @Deprecated
  public void excludeActivity(Class clazz) {
    setUserId(clazz.getSimpleName());
  }

  @Override
  public void trackObject(Object object) {
    if (!initialized.get()) {
      return;
    }
    this.trackDuration(object, 1000L);
  }

  @Override
  public void trackPair(Object category, Object action) {
    if (!initialized.get()) {
      return;
    }
    this.trackPair(category, action, 1000L);
  }

  @Override
  public void setUserId(String screen) {
    // Before init the screen name is held by DeviceScreenObserver; after init it is registered
    // right away.
    if (!initialized.get()) {
      Logger.logTaggedInfo("UserX", "Screen registration holded, UserX not initialed or no valid activity. Title: " + screen);
      DeviceScreenObserver.holdScreenName(screen);
    } else {
      DeviceScreenObserver.registerScreen(screen);
    }
  }

  @Override
  public void trackEvent(String category, String action, String label) {
    sendClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(RecordingSdk.requireApplication()), 0.0F, null, category, action, label));
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (!initialized.get()) {
      return;
    }
    getInstance().settings.unusedFlag(enabled);
  }

  @Override
  public void trackTime(Object object, long time) {
    if (!initialized.get()) {
      return;
    }
    this.trackScreen(object, time, OverlayRenderer.DEFAULT_FLAG);
  }

  @Override
  public void upload() {
    // RecorderDelegate checks this setting only when it builds a recorder, so the pause takes
    // effect after the current recorder is released.
    settings.setSessionPaused(true);
  }

  @Override
  @Deprecated
  public void trackItem(Object object) {
    this.trackTag(object, null);
  }

  @Override
  public void setAppVersion(String version) {
    // The value is stored as the user id and pushed to the stream; configs are downloaded again
    // only once init has finished.
    getInstance().settings.setUserId(version);
    StreamingService.pushUserId(version);
    if (initialized.get()) {
      downloadConfigs();
    }

  }

  @Override
  public void setCrashReporting(boolean enable) {
    WebViewMasker.selectorEnabled.set(enable);
  }

  @Override
  public String getUserId() {
    // Returns null while no activity id is known.
    if (ActivityTracker.getActivityId() == null) {
      return null;
    }
    // getActivityId is read twice, once for the null check and once for the URL.
    return UrlBuilder.getConsoleUrl() + "console/videosessions/singleSession?activityId="
        + ActivityTracker.getActivityId();
  }

  public void setSessionStart() {
    if (!initialized.get()) {
      return;
    }
    WebViewMasker.reset();
  }

  @Override
  public String getProjectKey() {
    // Builds the console device URL from the stored external id.
    return UrlBuilder.getConsoleUrl() +
        "console/videosessions/byDevice?externalId=" + UserXPrefs.getExternalId();
  }

  @Override
  public void setServer(String server) {
    // Forwards through sendClientParams, so it shares its session and activity checks.
    sendClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(RecordingSdk.requireApplication()), 0.0F, null, server));
  }

  @Override
  public void setAutoStart(boolean autoStart) {
    getInstance().settings.setAutoStart(autoStart);
  }

  @Override
  public void release() {
    Logger.logTaggedInfo("UserX", "manual session stop requested");
    if (!sessionState.canCapture()) {
      Logger.logTaggedInfo("UserX", "stopSession not allowed");
      return;
    }
    // Order matters: the stop event is logged and the stream finalized before the state is paused
    // (a paused manual session drops pushes). Clearing sampled last makes startVideoRecording
    // refuse until a new session starts.
    SystemEventTracker.stopSessionRecording();
    stopRecording(true);
    StreamingService.finalizeStream(requireApplication(), false);
    sessionState.pauseRecording();
    StreamingService.incrementEventCount();
    sessionState.setSampled(false);
  }

  @Override
  public void log(String message) {
    sendClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(RecordingSdk.requireApplication()), 0.0F, null, message));
  }

  @Override
  public void start() {
    // Example: after setTimeout(3000), start posts startScreenRecording to the main Looper to run
    // 3 seconds later. A value of 0 or less starts at once on the calling thread.
    long delayMs = settings.getSessionTimeMs();
    boolean noDelay = delayMs <= 0L;

    if (noDelay) {
      startScreenRecording();
    } else {
      (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
        @Override
        public void run() {
          RecordingSdk.this.startScreenRecording();
        }
      }, delayMs);
    }

  }

  @Override
  public void hideViews(View... views) {
    if (!initialized.get()) {
      return;
    }

    // maskViews first removes existing entries for each view, so a view tracked before is listed
    // once. A view passed twice in one call is still added twice.
    this.maskViews(views);
    for (View view : views) {
      trackedViews.add(new WeakReference<>(view));
    }
  }

  @Override
  public void clear() {
    AnalyticsHelper.initCrashlytics();
  }

  @Override
  public void setDebug(boolean debug) {
    WebViewMasker.maskEnabled.set(debug);
  }

  public ActivityLifecycleTracker getLifecycleTracker() {
    return this.activityListener;
  }

  @Override
  public void trackDuration(Object category, long duration) {
    if (!initialized.get()) {
      return;
    }
    OverlayRenderer.trackDuration(category, duration);
  }

  @Override
  public Bitmap takeScreenshot() {
    // Returns null when capture yields nothing; otherwise it returns a new mutable copy, so the
    // caller owns its bitmap.
    Bitmap screenshot = ScreenshotCapturer.captureScreenshot(null, null, isKeyboardDetectionEnabled(), isWatermarkEnabled(), getVideoQuality(), false, isSecureCheckEnabled());
    return screenshot == null ? null : screenshot.copy(screenshot.getConfig(), true);
  }

  @Override
  @Deprecated
  public void trackTag(Object object, String tagOverride) {
    // A null or empty override falls back to the object's class simple name.
    if (TextUtils.isEmpty(tagOverride)) {
      tagOverride = object.getClass().getSimpleName();
    }

    setUserId(tagOverride);
  }

  @Override
  public void setGestureEnabled(boolean enabled) {
    getInstance().settings.setSecureCheckEnabled(enabled);
  }

  @Override
  public void setAttributes(Attribute... attributes) {
    // Null or empty input is only logged; nothing is pushed.
    if ((attributes != null) && (attributes.length != 0)) {
      Logger.logTaggedInfo("UserX", "received user attributes");
      StreamingService.pushUserAttributes(attributes);
    } else {
      Logger.logTaggedInfo("UserX", "received empty user attributes");
    }
  }

  /**
   * Null before initSdk creates the delegate.
   */
  public RecorderDelegate getRecorderDelegate() {
    return this.recorder;
  }

  @Override
  public void flushEvents() {
    Logger.logTaggedInfo("UserX", "mark session to upload");
    // uploadNow reads this flag in trigger mode to keep the stream rather than delete it.
    sessionState.setMarkedForUpload(true);
  }

  @Override
  public void setSessionName(String apiKey) {
    StreamingService.pushLog("UserX.init start (manual mode)");
    // Manual-mode init with a null application, so the Application is resolved by reflection;
    // trigger mode is always off here.
    initSdk(null, apiKey, true, false);
  }

  @Override
  public boolean isRecording() {
    // Reports the allow-save-video pref, which applyDefaultConfigs can overwrite at init.
    return UserXPrefs.isAllowSaveVideo();
  }

  @Override
  public void setFrameRecording(boolean enabled) {
    getInstance().settings.setFrameRecordingEnabled(enabled);
  }

  @Override
  public void refresh() {
    if (!initialized.get()) {
      return;
    }

    // Drops every tracked view reference at once.
    RecordingSdk.getTrackedViews().clear();
  }

  @Override
  public void setVideoEnabled(boolean enabled) {
    DeviceScreenObserver.setModalTracking(enabled);
  }

  @Override
  @Deprecated
  public void ignoreTransition(Class fromActivity, String fromScreen, Class toActivity, String toScreen) {
    if (fromScreen == null) {
      fromScreen = fromActivity.getSimpleName();
    }

    // Only fromScreen (or fromActivity's simple name) is registered; the target arguments are
    // ignored.
    setUserId(fromScreen);
  }

  @Override
  public void sendCustomEvent(String name, HashMap<String, String> properties) {
    sendClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(RecordingSdk.requireApplication()), 0.0F, null, name, properties));
  }

  @Override
  public void addSurfaceView(SurfaceView surfaceView) {
    if (surfaceView != null) {
      ScreenshotCapturer.addUserSurfaceView(surfaceView);
    }

  }

  @Override
  public void setInputRecording(boolean enabled) {
    DeviceScreenObserver.setScreenTracking(enabled);
  }

  @Override
  public void ignoreActivities(Class... activities) {
    DeviceScreenObserver.ignoreScreenClasses(activities);
  }

  @Override
  public void unmaskView(View view) {
    if (!initialized.get()) {
      return;
    }
    // Removing first and adding afterwards leaves this view listed exactly once.
    excludeView(view);
    if (view != null) {
      trackedViews.add(new WeakReference<>(view));
    }
  }

  @Override
  public void trackTimedAction(int action, Object screen, long duration) {
    if (!initialized.get()) {
      return;
    }
    OverlayRenderer.trackTimedAction(action, screen, duration);
  }

  @Override
  public void maskViews(View... views) {
    if (!initialized.get()) {
      return;
    }

    // Each view only has its existing entries removed here; hideViews adds the fresh ones.
    for (View view : views) {
      this.excludeView(view);
    }
  }

  public SessionState getSessionState() {
    return this.sessionState;
  }

  @Override
  public void setPrivacyMode(boolean enabled) {
    if (!initialized.get()) {
      return;
    }
    getInstance().settings.setPrivacyMode(enabled);
  }

  @Override
  public void setThirdPartyId(ThirdPartyId key, String value) {
    UserXPrefs.addThirdPartyId(key, value);
  }

  public void downloadConfigs() {
    // uploader is set only by initSdk.
    uploader.downloadConfigs();
  }

  @Override
  public void addWebView(WebView webView, String... ignoreList) {
    if (!initialized.get()) {
      return;
    }

    WebViewMasker.setup(webView, ignoreList);
  }

  /**
   * Lazy holder: instance is built the first time this class is initialized, through getApi.
   */
  public static class InstanceHolder {

    static final UserXApi instance = RecordingSdk.createInstance();
  }
}

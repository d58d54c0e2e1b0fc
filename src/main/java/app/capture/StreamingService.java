/*
 * Records session events by turning each one into JSON and appending it through
 * StreamFileUtils.appendMetaLine. The current stream name and event count are kept in static
 * state. The name is created lazily from the wall-clock time the first time a stream path is
 * requested. finalizeStream appends time and device info, then clears the name and count so the
 * next path request starts a new stream. Each push method builds one event type and funnels it
 * through pushEvent. Path helpers derive the streams root, a session directory, and its meta and
 * screens files from the storage root.
 */
package app.capture;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.UrlBuilder;
import pro.userx.server.model.request.DeviceScreenType;
import pro.userx.streaming.events.ActivityStreamEvent;
import pro.userx.streaming.events.BaseStreamEvent;
import pro.userx.streaming.events.CrashStreamEvent;
import pro.userx.streaming.events.DeviceInfoStreamEvent;
import pro.userx.streaming.events.ImageStreamEvent;
import pro.userx.streaming.events.LogStreamEvent;
import pro.userx.streaming.events.ScreenStreamEvent;
import pro.userx.streaming.events.SystemEventStreamEvent;
import pro.userx.streaming.events.TimeInfoStreamEvent;
import pro.userx.streaming.events.TouchStreamEvent;
import pro.userx.streaming.events.UserAttributeAction;
import pro.userx.streaming.events.UserAttributeStreamEvent;
import pro.userx.streaming.events.UserAttributeType;
import pro.userx.streaming.events.UserEventStreamEvent;
import pro.userx.streaming.events.UserIdStreamEvent;
import pro.userx.userattributes.Attribute;

public class StreamingService {
    /**
     * Null means no stream is open; otherwise it holds the wall-clock milliseconds, as a string,
     * of when the stream was opened.
     */
    private static String currentStreamName;
    /**
     * Counts push attempts that got past the recording check, reset whenever a stream is closed,
     * deleted or newly named.
     */
    private static final AtomicInteger eventCount = new AtomicInteger(0);

    public StreamingService() {
    }

    public static void pushTimeInfo() {
        pushEvent(new TimeInfoStreamEvent(TimeUtils.getWallClockTime(),
                TimeUtils.getServerTime(), TimeUtils.getElapsedRealtime()));
    }


    /**
     * Returns null without writing anything when no stream is open. The time and device-info
     * events are pushed while the name is still set, and the name captured before that is what
     * gets returned. context must be non-null here.
     */
    public static String finalizeStream(Context context, boolean syncMetaFileEnabled) {
        if (currentStreamName == null) {
            Logger.logTaggedInfo("StreamingService", "finalize stream with empty stream");
            return null;
        }

        Logger.logTaggedInfo("StreamingService", "finalize stream");
        String currentName = currentStreamName;
        pushTimeInfo();
        DisplaySize ds = DeviceUtils.getDisplaySize(context);
        pushEvent(new DeviceInfoStreamEvent(UserXPrefs.getApiKey(),
                context.getPackageName(),
                "4.1.4",
                223,
                DeviceUtils.getDeviceType(),
                DeviceUtils.getLocale(context),
                DeviceUtils.getTimeZone(),
                Build.MANUFACTURER,
                Build.MODEL,
                DeviceUtils.getNetworkType(context), String.valueOf(DeviceUtils.getBatteryLevel(context)),
                Build.VERSION.RELEASE,
                ds.getWidth(), ds.getHeight(),
                ds.getDensityDpi(), ds.getRotation(), ds.getStatusBarHeight(),
                AnalyticsHelper.getGoogleAdvertisingId(context), RecordingSdk.getStoredUserId(), UserXPrefs.getExternalId(), UserXPrefs.getThirdPartyIds(), syncMetaFileEnabled));
        // Reset happens only after the final events. The next getStreamDirectory or
        // getCurrentStreamPath call then creates a fresh name.
        currentStreamName = null;
        eventCount.set(0);
        return currentName;
    }

    /**
     * Pure path building for any stream name; the current stream state is neither read nor
     * changed. For example, name "1234" gives root + "/streams/1234".
     */
    public static String getSessionDirectory(String streamDirectoryName) {
        return getStreamsRoot() + "/" + streamDirectoryName;

    }

    /**
     * The name and count are cleared before the files are removed, so a path requested afterwards
     * gets a new stream rather than the deleted one.
     */
    public static void deleteCurrentStream() {
        Logger.logTaggedInfo("StreamingService", "deleteCurrentStream requested");
        String message;
        if (currentStreamName == null) {
            message = "deleteCurrentStream exit, no session";
        } else {
            String deletedStream = currentStreamName;
            currentStreamName = null;
            eventCount.set(0);
            StreamFileUtils.deleteRecursively(getSessionDirectory(deletedStream));
            message = "deleteCurrentStream finished, deleted stream name: " + deletedStream;
        }

        Logger.logTaggedInfo("StreamingService", message);
    }

    public static void pushTouch(long tick, GestureType gestureType, List<TouchPoint> positions,
                                 String elementId, String viewTitle, boolean isButton,
                                 boolean isNative, String activityName) {
        pushEvent(new TouchStreamEvent(tick, gestureType, positions, elementId, viewTitle,
                isButton, isNative, activityName));
    }

    public static void pushCrash(String exceptionMessage, String stackTrace, String appVersion) {
        pushEvent(new CrashStreamEvent(exceptionMessage, stackTrace, appVersion));
    }

    public static void pushScreen(String screenName, String title, DeviceScreenType screenType,
                                  boolean changedByController) {
        pushEvent(new ScreenStreamEvent(screenName, title, screenType, changedByController));
    }

    public static void pushCustomEvent(String eventName, Map<String, String> params) {
        pushUserEvent(eventName, params);
    }

    /**
     * getStreamDirectory may itself open a new stream name if none exists.
     */
    public static void pushImage(TimedName image) {
        pushEvent(new ImageStreamEvent(image.getTimestamp(),
                getStreamDirectory()));
    }

    /**
     * The drop applies only when the last init was in manual mode and recording is inactive;
     * otherwise every event is attempted. The count is raised before toJson, so an event whose
     * serialization or write fails still counts.
     */
    private static void pushEvent(BaseStreamEvent event) {
        if (UserXPrefs.isLastInitInManualMode() && !RecordingSdk.getInstance().getSessionState().isRecordingActive()) {
            Logger.logTaggedInfo("StreamingService", "ignore stream push! sessionRecordingInProcess = false");
            return;
        }

        try {
            eventCount.incrementAndGet();
            String eventJson = event.toJson();
            boolean writeResult = StreamFileUtils.appendMetaLine(eventJson);
            if (!writeResult) {
                Logger.logWarning("StreamingService", "pushEvent with writeResult=false! eventJson: " + eventJson);
            }
        } catch (Exception ex) {
            Logger.logErrorTrace("StreamingService", "Unable to pushEvent", ex);
        }

    }

    /**
     * Every attribute in one call shares a single timestamp. An attribute is skipped silently if
     * its name or value fails validation or the value is null. Names and values go through
     * AttributeValidator.truncate with a limit of 100. Attributes whose type or action fails to
     * convert are logged by name and skipped.
     */
    public static void pushUserAttributes(Attribute... attributes) {
        long timestamp = TimeUtils.getElapsedRealtime();

        for (Attribute attribute : attributes) {
            if (AttributeValidator.isValid(attribute.getName()) &&
                    attribute.getValue() != null &&
                    AttributeValidator.isValid(String.valueOf(attribute.getValue()))) {
                String name = AttributeValidator.truncate(attribute.getName(), 100);
                String value = AttributeValidator.truncate(String.valueOf(attribute.getValue()), 100);
                UserAttributeType type = UserAttributeType.convert(attribute.getType());
                if (type == null) {
                    Logger.logTaggedInfo("StreamingService", "user attribute with empty type! Name: " + name);
                } else {
                    UserAttributeAction action = UserAttributeAction.convert(attribute.getAction());
                    if (action == null) {
                        Logger.logTaggedInfo("StreamingService", "user attribute with empty action! Name: " + name);
                    } else {
                        pushEvent(new UserAttributeStreamEvent(timestamp, type, name, value, action));
                    }
                }
            }
        }

    }

    public static String getScreensFilePath(String streamDirectoryName) {
        return getStreamsRoot() + "/" + streamDirectoryName + "/screens.bin";
    }

    /**
     * Only creates a name when none exists; a wall clock of 1234 ms gives the name "1234".
     */
    private static void initStreamName() {
        if (currentStreamName == null) {
            currentStreamName = String.valueOf(TimeUtils.getWallClockTime());

            eventCount.set(0);
        }
    }

    public static void pushSystemEvent(String type, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        pushEvent(new SystemEventStreamEvent(TimeUtils.getElapsedRealtime(), type, params));
    }

    public static void pushSystemEventWithParams(String type, Map<String, String> params) {
        pushEvent(new SystemEventStreamEvent(TimeUtils.getElapsedRealtime(), type, params));
    }

    public static int getEventCount() {
        return eventCount.get();
    }

    public static String getMetaFilePath(String streamDirectoryName) {
        return getStreamsRoot() + "/" + streamDirectoryName + "/meta.stream";
    }

    /**
     * Caps user events at 500 using the UserEvents counter, which is raised even if pushEvent
     * drops the event. When the counter reads 499, the event is pushed, the count reaches 500, and
     * USER_EVENTS_LIMIT is pushed once. From 500 on, calls return at once.
     */
    public static void pushUserEvent(String eventName, Map<String, String> params) {
        int userEventsCount = UserEvents.getCounter();
        if (userEventsCount >= 500) {
            return;
        }

        pushEvent(new UserEventStreamEvent(TimeUtils.getElapsedRealtime(), eventName, params));
        UserEvents.incrementCounter();
        ++userEventsCount;
        if (userEventsCount == 500) {
            pushSimpleSystemEvent("USER_EVENTS_LIMIT");
        }
    }

    /**
     * Same result as getCurrentStreamPath and getSessionDirectory(currentStreamName), but it opens
     * a stream name first if none is set.
     */
    public static String getStreamDirectory() {
        initStreamName();
        return UrlBuilder.getStorageRoot() + "/streams/" + currentStreamName;
    }

    public static void pushActivityResume(String activityName) {
        pushEvent(new ActivityStreamEvent(TimeUtils.getElapsedRealtime(), activityName, LifecycleState.RESUME));
    }

    public static String getCurrentStreamPath() {
        initStreamName();
        return UrlBuilder.getStorageRoot() + "/streams/" + currentStreamName;
    }

    /**
     * Sends a system event with null params.
     */
    public static void pushSimpleSystemEvent(String type) {
        pushEvent(new SystemEventStreamEvent(TimeUtils.getElapsedRealtime(), type, null));
    }

    public static String getStreamsRoot() {
        return UrlBuilder.getStorageRoot() + "/streams";
    }

    public static void pushUserId(String userId) {
        pushEvent(new UserIdStreamEvent(userId));
    }

    public static void pushActivityPause() {
        pushEvent(new ActivityStreamEvent(TimeUtils.getElapsedRealtime(), null, LifecycleState.PAUSE));
    }

    public static void pushLog(String message) {
        pushEvent(new LogStreamEvent(TimeUtils.getElapsedRealtime(), message));
    }

    /**
     * Raises the count without writing an event.
     */
    public static void incrementEventCount() {
        eventCount.incrementAndGet();
    }
}

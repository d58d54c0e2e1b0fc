/*
 * Keeps track of the activity that screen capture works against, in shared static fields.
 * findCurrentActivity reuses a cached holder while it is fresh or its record is unpaused.
 * Otherwise it scans the ActivityThread's activity map by reflection for an unpaused record and
 * caches what it finds. onActivityPaused records the paused activity's label so the scan passes it
 * over for 300 ms, and it drops the cache when the same instance pauses. getRootViewHolder stores
 * window-manager root and params objects in the holder until clearActivityHolder drops them.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public class ActivityTracker {
    /**
     * Cached current activity with a timestamp. Its data is the ActivityThread record when it came
     * from a scan and null when it came from setPendingActivity. Only the pending form has the
     * enabled flag set.
     */
    private static ScreenCaptureState activityHolder;
    /**
     * Only the label and timestamp of the last paused activity are read from this holder.
     */
    private static ScreenCaptureState pausedHolder;
    private static String activityId;


    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. For
     * example, a ContextThemeWrapper around an Activity yields that activity after one step. It
     * returns null for a null context or when the chain ends.
     */
    public static Activity findActivity(Context context) {
        Context baseContext = context;
        while (baseContext != null) {
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
            // An Application is also a ContextWrapper. It ends the walk with null rather than
            // being unwrapped.
            baseContext = baseContext instanceof ContextWrapper && !(baseContext instanceof Application)
                    ? ((ContextWrapper) baseContext).getBaseContext() : null;
        }
        return null;
    }

    public static View getContentView(Activity activity) {
        // getChildAt(0) gives the root view set as content, or null when the content frame has no
        // child.
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        return contentParent.getChildAt(0);
    }

    public static void generateActivityId() {
        // Replaces any earlier id. getActivityId returns the latest one.
        activityId = DeviceUtils.generateId();
        Logger.logTaggedInfo("ActivityService", "new activityId generated: " + activityId);
    }

    /**
     * Retrieves the currently resumed activity.
     *
     * @return the current activity instance or null if no activity is active
     */
    public static Activity findCurrentActivity() {
        try {
            if (activityHolder != null) {
                final Object activityRecord = activityHolder.getData();
                if (activityHolder.isEnabled() || activityRecord != null) {
                    // Fast path with no reflection: the holder is returned while now is within 50
                    // ms of its timestamp, on either side. A pending holder set at t carries
                    // timestamp t+30, so it is returned this way until t+80.
                    if (Math.abs(System.currentTimeMillis() - activityHolder.getTimestamp()) < 50) {
                        TimeUtils.getElapsedRealtime();
                        return activityHolder.getActivity();
                    }

                    // After that window, a pending holder is always kept. A scanned one is kept
                    // only while its record's paused field is false. Refreshing the timestamp
                    // starts a new 50 ms window.
                    if (activityHolder.isEnabled()
                            || !(boolean) ReflectionCache.getFieldValue("paused", activityRecord)) {
                        activityHolder.setTimestamp(System.currentTimeMillis());
                        TimeUtils.getElapsedRealtime();
                        return activityHolder.getActivity();
                    }
                }
                // A stale or paused holder is dropped, and the ActivityThread scan below runs
                // instead.
                activityHolder = null;
            }

        } catch (Throwable er) {
            // fall back to the ActivityThread lookup below
        }


        try {
            // Reads the static currentActivityThread and its mActivities map. The first record in
            // map order that is unpaused and has a non-null activity wins.
            Class<?> activityThread = ReflectionCache.findClass("android.app.ActivityThread");
            Method method = ReflectionCache.findMethodInClass("currentActivityThread", activityThread);
            Object curActivityThread = method.invoke(null);
            Map activities = (Map) ReflectionCache.getFieldValue("mActivities", curActivityThread);
            if (activities != null && !activities.isEmpty()) {
                Collection<Object> activityRecords = activities.values();
                for (Object activityRecord : activityRecords) {
                    boolean paused = (boolean) ReflectionCache.getFieldValue("paused", activityRecord);
                    if (!paused) {
                        Activity activity = (Activity) ReflectionCache.getFieldValue("activity", activityRecord);
                        if (activity != null) {
                            // An activity whose label matches the one paused less than 300 ms ago
                            // is passed over. Paused at t, it is skipped by a scan at t+200 even
                            // if its record still reads unpaused.
                            if (pausedHolder != null
                                    && DeviceUtils.areEqual(pausedHolder.getLabel(), activity.toString())
                                    && System.currentTimeMillis() - pausedHolder.getTimestamp() < 300) {
                                // skip the activity that has just been paused
                            } else {
                                TimeUtils.getElapsedRealtime();
                                // The record is cached with enabled false, so later calls take the
                                // fast path or recheck its paused field.
                                activityHolder = new ScreenCaptureState(System.currentTimeMillis(), activityRecord, activity, activity.toString(), false);
                                Logger.logTaggedInfo("ActivityService", "activity found " + activity);
                                return activity;
                            }

                        }

                    }

                }


            }
        } catch (Throwable ignored) {

        }

        return null;
    }

    public static void onActivityPaused(Activity activity) {

        pausedHolder = new ScreenCaptureState(System.currentTimeMillis(), null, null, activity.toString(), false);
        // The holder is cleared only for the same instance. Pausing another activity only updates
        // pausedHolder.
        if (activityHolder != null)
            if (activityHolder.getActivity() != null && activity == activityHolder.getActivity()) {
                activityHolder = null;
                Logger.logTaggedInfo("ActivityService", "activityHolder cleared");
            }


    }

    public static boolean isIgnored(Context context) {
        // Returns false for every context; the argument is not read.
        return false;
    }

    public static ObjectTriple getRootViewHolder() {
        if (activityHolder != null && activityHolder.getActivity() != null) {
            ObjectTriple viewHolder = null;

            // Builds the triple only when none is cached or the cached one is incomplete. Later
            // calls reuse it until clearActivityHolder.
            if (activityHolder.getTriple() == null || activityHolder.getTriple().isIncomplete()) {
                Object windowManager, rootsFieldValue;
                // Up to API 16 the object holding mRoots and mParams comes from the
                // WindowManager's mWindowManager field; later versions read mGlobal.
                if (Build.VERSION.SDK_INT <= 16) {
                    windowManager = ReflectionCache.getFieldValue("mWindowManager", activityHolder.getActivity().getWindowManager());

                    rootsFieldValue = ReflectionCache.getFieldValue("mRoots", windowManager);

                } else {
                    windowManager = ReflectionCache.getFieldValue("mGlobal", activityHolder.getActivity().getWindowManager());

                    rootsFieldValue = ReflectionCache.getFieldValue("mRoots", windowManager);
                }
                Object paramsFieldValue = ReflectionCache.getFieldValue("mParams", windowManager);

                viewHolder = new ObjectTriple(windowManager, rootsFieldValue, paramsFieldValue);
                activityHolder.setTriple(viewHolder);

            } else {
                viewHolder = activityHolder.getTriple();
            }
            return viewHolder;
        }

        return null;
    }

    public static void setPendingActivity(Activity activity) {
        try {
            // The timestamp is set 30 ms ahead and enabled is true, so findCurrentActivity keeps
            // returning this activity until it is replaced or the same instance pauses. A null
            // activity throws in toString, and the catch leaves the old holder in place.
            activityHolder = new ScreenCaptureState(System.currentTimeMillis() + 30, null, activity, activity.toString(), true);
        } catch (Throwable er) {

        }
    }

    public static String getActivityId() {
        return activityId;
    }

    /**
     * Only the cached window triple is dropped; the activity stays held, and the next
     * getRootViewHolder rebuilds the triple.
     */
    public static void clearActivityHolder() {
        if (activityHolder == null)
            return;
        activityHolder.setTriple(null);
    }
}

/*
 * Estimates whether a fragment switch is still animating, reaching the fragment manager returned
 * by getSupportFragmentManager and fragment internals through ReflectionCache.
 * captureFragmentManager must run for an activity first, or every check returns false.
 * isTransitionRunning then finds the top fragment, records when it first appeared, and compares
 * the elapsed time with a duration computed once per fragment entry. All state is static and
 * shared by callers, and clear resets it.
 */
package app.capture;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.List;

public class FragmentTransitionTracker {
    private static Object fragmentManager = null;
    /**
     * Name and first-seen time of the top fragment. Its duration is worked out lazily whenever it
     * reads -1.
     */
    private static TimedEntry lastFragment = null;
    /**
     * Public and mutable; used when no animation duration can be found for the fragment.
     */
    public static long defaultDuration = 150L;

    /**
     * Prefers the animation attached to the fragment's mView right now. Failing that, it loads the
     * resource id in mAnimationInfo.mNextAnim. A 100 ms margin is added either way, so a 300 ms
     * animation gives 400. It returns -1 when nothing is found, including a null fragment or
     * activity or any reflection error.
     */
    private static long getTransitionDuration(Object fragment, Activity currentActivity) {
        long customAnimDuration = -1L;
        try {
            View view = (View) ReflectionCache.getFieldValue("mView", fragment);
            if (view != null && view.getAnimation() != null) {
                customAnimDuration = view.getAnimation().getDuration();
            }
        } catch (Exception ignored) {
        }

        if (customAnimDuration != -1L) {
            return customAnimDuration + 100L;
        }

        if (fragment == null) {
            return customAnimDuration;
        }

        try {
            Object animationInfo = ReflectionCache.getFieldValue("mAnimationInfo", fragment);
            if (animationInfo == null) {
                return customAnimDuration;
            }

            Object animId = ReflectionCache.getFieldValue("mNextAnim", animationInfo);
            if (animId == null) {
                return customAnimDuration;
            }

            if (currentActivity == null) {
                return customAnimDuration;
            }

            Animation animation = AnimationUtils.loadAnimation(currentActivity, (Integer) animId);
            return animation.getDuration() + 100L;
        } catch (Exception ignored) {
            return customAnimDuration;
        }
    }

    public static void clear() {
        lastFragment = null;
        fragmentManager = null;
        Logger.logTaggedInfo("FragmentsService", "clear fragments data holder");
    }

    /**
     * findLastFragment runs first because it may replace lastFragment with a new entry. The
     * computed duration is stored on the entry, so the reflection cost is paid once per fragment.
     * For example, with the 150 ms default, a switch 120 ms ago gives true and one 200 ms ago
     * gives false.
     */
    public static boolean isTransitionRunning(Activity currentActivity) {
        Object newFragment = findLastFragment();
        if (lastFragment == null) {
            return false;
        }

        long timeFromSwitchFragments = System.currentTimeMillis() - lastFragment.getTimestamp();
        long transitionDuration = lastFragment.getDuration();
        if (transitionDuration == -1L) {
            transitionDuration = getTransitionDuration(newFragment, currentActivity);
            if (transitionDuration == -1L) {
                transitionDuration = defaultDuration;
            }

            lastFragment.setDuration(transitionDuration);
        }

        return timeFromSwitchFragments < transitionDuration;
    }

    static Object getFragmentManager() {
        return fragmentManager;
    }

    /**
     * Clearing first keeps state from the previous activity out. An activity without
     * getSupportFragmentManager yields null from callMethod and leaves the tracker empty.
     */
    public static void captureFragmentManager(Activity activity) {
        clear();
        Object manager = ReflectionCache.callMethod(activity, "getSupportFragmentManager");
        if (manager == null) {
            clear();
            return;
        }

        fragmentManager = manager;
    }

    /**
     * The last entry of getFragments is treated as the current fragment and identified by its
     * toString value. A new timestamp is taken only when that string differs from the stored name.
     * An empty or non-list result returns null and leaves lastFragment untouched.
     */
    private static Object findLastFragment() {
        if (fragmentManager == null) {
            return null;
        }

        Object fragmentsList = ReflectionCache.callMethod(fragmentManager, "getFragments");
        if (!(fragmentsList instanceof List)) {
            return null;
        }

        List<?> fragments = (List) fragmentsList;
        if (fragments.isEmpty()) {
            return null;
        }

        Object lastFragment = fragments.get(fragments.size() - 1);
        String currentName = lastFragment.toString();
        boolean changed = FragmentTransitionTracker.lastFragment == null ||
                !FragmentTransitionTracker.lastFragment.getName().equals(currentName);
        if (changed) {
            FragmentTransitionTracker.lastFragment = new TimedEntry(currentName, System.currentTimeMillis());
        }

        return lastFragment;
    }
}

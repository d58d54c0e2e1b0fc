/*
 * Keeps one current screen in static state and reports each change to StreamingService. An
 * activity resume sets it directly. After each view scan, onViewsScanned checks in this order:
 * popups and dialogs when modal tracking is on, then a modal that has just closed (whose
 * background screen is restored), then an open DrawerLayout, then the visible Navigation or
 * ViewPager fragment, all found by reflection. Modal screens carry the screen beneath them as a
 * background screen so it can be brought back. Manual names are tagged manual, and isSameScreen
 * sets the replace-with-previous flag on new screens.
 */
package app.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.server.model.request.DeviceScreenType;

/**
 * Tracks the currently visible screen across Activities, Fragments,
 * and modal/menu layers. Maintains a stack-like state of foreground/background screens.
 */
public class DeviceScreenObserver {
    /**
     * The screen last set; a MODAL or MENU entry carries the underlying page as its background
     * screen, which is how closing it restores the earlier page.
     */
    private static DeviceScreenHolder currentScreen;
    /**
     * Holds simple class names, so classes with the same simple name in different packages are
     * ignored together.
     */
    private static final Set<String> ignoredClassNames = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Null until a popup window is first seen; set back to null whenever detectPopupOrDialog gets
     * one root view or fewer.
     */
    private static AtomicLong menuFirstSeenTime = null;
    /**
     * Used only so that each ignored class is logged once per run of consecutive hits; it does not
     * affect matching.
     */
    private static String lastIgnoredClass = null;
    /**
     * Off by default: dialogs and menus are not detected, and isModalShowing returns false, until
     * setModalTracking(true).
     */
    private static final AtomicBoolean modalTrackingEnabled = new AtomicBoolean(false);
    private static final AtomicBoolean screenChangesEnabled = new AtomicBoolean(true);
    /**
     * Pending manual name, set by holdScreenName and consumed by flushHeldScreen.
     */
    private static String heldScreenName = null;
    /**
     * Null until refreshDisplaySize succeeds, and null again after a failed refresh.
     */
    private static DisplaySize cachedDisplaySize = null;

    /**
     * Registers any pending screen name held from a recent {@link #holdScreenName} call.
     */
    public static void flushHeldScreen() {
        if (heldScreenName == null) return;
        Logger.logTaggedInfo("DeviceScreenObserverService", "Registering holded screen: " + heldScreenName);
        registerScreen(heldScreenName);
        // Cleared after registering, so a name held while the session is not allowed is dropped
        // rather than kept for later.
        heldScreenName = null;
    }

    public static void onActivityResumed(Activity activity) {
        if (!RecordingSdk.isSessionAllowed()) return;
        String className = activity.getClass().getSimpleName();
        if (isIgnoredClass(className)) return;
        // Replaces the current screen outright, with no identifier or isSameScreen check, so every
        // resume is reported and any background screen is dropped.
        currentScreen = new DeviceScreenHolder(
                activity.toString(),
                activity.getTitle() == null ? null : activity.getTitle().toString(),
                activity.getClass().getSimpleName(),
                DeviceScreenType.ACTIVITY,
                TimeUtils.getElapsedRealtime());
        reportScreen(currentScreen);
    }

    /**
     * Inspects scanned window root views to detect popup windows, dialogs, menus,
     * and {@code DrawerLayout} visibility. Falls back to fragment-based detection
     * when no modal is found.
     */
    public static void onViewsScanned(Activity activity, List<WindowViewInfo> scannedViews) {
        if (!RecordingSdk.isSessionAllowed()) return;
        // Visible root views are appended to the caller's list, so the caller also sees them and
        // detectPopupOrDialog scans the caller's entries plus these.
        List<WindowViewInfo> rootViews = ViewUtils.getVisibleRootViews(activity);
        scannedViews.addAll(rootViews);
        // Taken before detection so that a modal closing during this scan can be found by
        // comparing with the state afterwards.
        boolean wasModalVisible = isModalShowing();
        DeviceScreenHolder prevBackgroundScreen = currentScreen == null
                ? null
                : currentScreen.getBackgroundScreen();
        if (modalTrackingEnabled.get()) {
            // Reflection errors here are swallowed so the closed-modal, drawer and fragment checks
            // still run.
            try {
                detectPopupOrDialog(scannedViews);
            } catch (Exception ignored) {
            }
        }
        boolean isModalVisible = isModalShowing();
        // The restore inside detectPopupOrDialog does not report, so this branch reports the page
        // returned to. Example: a dialog over MainActivity closes, wasModalVisible is true and
        // isModalVisible false, so MainActivity is reported again with a fresh tick.
        if (wasModalVisible && !isModalVisible && prevBackgroundScreen != null) {
            currentScreen = new DeviceScreenHolder(
                    prevBackgroundScreen.getIdentifier(),
                    prevBackgroundScreen.getTitle(),
                    prevBackgroundScreen.getClassName(),
                    prevBackgroundScreen.getType(),
                    TimeUtils.getElapsedRealtime());
            reportScreen(currentScreen);
            return;
        }
        // While a dialog or menu is up, drawer and fragment changes underneath are not reported.
        if (isModalVisible) return;
        // An open drawer takes priority and stops fragment detection for this scan.
        if (screenChangesEnabled.get() && detectDrawerLayout(rootViews)) return;
        if (screenChangesEnabled.get()) {
            detectNavigationFragment();
        }
    }

    public static void refreshDisplaySize(Context context) {
        cachedDisplaySize = DeviceUtils.getDisplaySize(context);
        boolean isValid = cachedDisplaySize != null;
        Logger.logTaggedInfo("DeviceScreenObserverService", "refresh DisplaySize, success: " + isValid);
    }

    public static void holdScreenName(String screenName) {
        heldScreenName = screenName;
    }

    private static void updateScreen(DeviceScreenHolder screen) {
        String prevIdentifier = currentScreen != null ? currentScreen.getIdentifier() : null;
        // Only a new identifier is reported; repeated scans of the same fragment or destination
        // leave the state unchanged.
        if (!screen.getIdentifier().equals(prevIdentifier)) {
            screen.setReplaceWithPrevious(isSameScreen(currentScreen, screen));
            currentScreen = screen;
            reportScreen(currentScreen);
        }
    }

    public static void setModalTracking(boolean enabled) {
        modalTrackingEnabled.set(enabled);
    }

    /** Configures the set of screen class names to ignore. */
    public static void ignoreScreenClasses(Class... classes) {
        // Null or empty clears the whole set; otherwise names are added to those already present,
        // so no call removes a single name.
        if (classes == null || classes.length == 0) {
            ignoredClassNames.clear();
            return;
        }
        for (Class klass : classes) {
            ignoredClassNames.add(klass.getSimpleName());
        }
    }

    /**
     * Uses reflection to check if a {@code DrawerLayout} is visible and records it.
     */
    private static boolean detectDrawerLayout(List<WindowViewInfo> scannedViews) {
        if (scannedViews.isEmpty()) return false;
        // Looked up by name, so without the androidx drawer library on the classpath drawer
        // detection simply returns false.
        Class drawerCls = ReflectionCache.findClass("androidx.drawerlayout.widget.DrawerLayout");
        if (drawerCls == null) return false;
        // Only the first view in the list is searched for a drawer.
        View drawerView = ViewUtils.findViewByClass(scannedViews.get(0).getView(), drawerCls);
        if (drawerView == null) return false;
        Object hasVisibleDrawer = ReflectionCache.callMethod(drawerView, "hasVisibleDrawer");
        if (hasVisibleDrawer == null || (boolean) hasVisibleDrawer == false) return false;
        String className = drawerCls.getSimpleName();
        // Pairs class and view id so that different drawers become different screens.
        String identifier = className + "_" + drawerView.getId();
        DeviceScreenHolder newScreen;
        if (currentScreen == null) {
            newScreen = new DeviceScreenHolder(
                    identifier, null, className,
                    DeviceScreenType.DRAWER_LAYOUT, TimeUtils.getElapsedRealtime());
        } else {
            // A drawer already reported returns true without a new report, which also keeps
            // fragment detection off while it stays open.
            if (currentScreen.getIdentifier().equals(identifier)) return true;
            newScreen = new DeviceScreenHolder(
                    identifier, null, className,
                    DeviceScreenType.DRAWER_LAYOUT, TimeUtils.getElapsedRealtime());
            newScreen.setReplaceWithPrevious(isSameScreen(currentScreen, newScreen));
        }
        currentScreen = newScreen;
        reportScreen(currentScreen);
        return true;
    }

    private static boolean isSameScreen(DeviceScreenHolder prev, DeviceScreenHolder current) {
        if (prev == null || current == null)
            return false;
        // The time rule applies only when the previous screen was detected automatically; a manual
        // previous screen always falls through to class-name equality. Example: an activity
        // detected at 1000 and a manual name at 1300 are 300 apart (≤ 500), and neither is a popup
        // type, so the result is true; at 1600 the class names are compared instead.
        if (!(prev.isManual() && !current.isManual()) &&
                (prev.isManual() != current.isManual() || (!prev.isManual() && !current.isManual())) &&
                Math.abs(current.getSystemTick() - prev.getSystemTick()) <= 500)
            return isPopupType(prev) == isPopupType(current);
        return DeviceUtils.areEqual(prev.getClassName(), current.getClassName());
    }

    /**
     * Detects Navigation Component fragment back stack changes.
     * Resolves the current fragment via private field reflection (mNavController, mContainer)
     * to reflect back stack state including ViewPager usage.
     */
    private static void detectNavigationFragment() {
        Object manager = FragmentTransitionTracker.getFragmentManager();
        if (manager == null) return;
        // The fragment manager is read by reflection, and only a List result is used.
        Object fragmentsList = ReflectionCache.callMethod(manager, "getFragments");
        if (!(fragmentsList instanceof List)) return;
        List fragments = (List) fragmentsList;
        if (fragments.isEmpty()) return;
        // The last fragment is tried first as a navigation host.
        Object lastFragment = fragments.get(fragments.size() - 1);
        boolean resolvedByPager = true;
        Object mNavController = ReflectionCache.getFieldValue("mNavController", lastFragment);
        if (mNavController != null) {
            Object navDestination = ReflectionCache.callMethod(mNavController, "getCurrentDestination");
            if (navDestination != null) {
                Object navFieldObject = ReflectionCache.getFieldValue("mClassName", navDestination);
                if (navFieldObject != null) {
                    String navClassName = (String) navFieldObject;
                    // Example: com.app.HomeFragment gives HomeFragment, and a name without dots is
                    // used as it stands.
                    int dotIndex = navClassName.contains(".") ? navClassName.lastIndexOf('.') : -1;
                    String simpleClassName = dotIndex != -1 ? navClassName.substring(dotIndex + 1) : navClassName;
                    if (!isIgnoredClass(simpleClassName)) {
                        Object mIdField = ReflectionCache.getFieldValue("mId", navDestination);
                        Object mLabelField = ReflectionCache.getFieldValue("mLabel", navDestination);
                        // The destination id goes into the identifier, so destinations sharing a
                        // class stay apart: HomeFragment with id 7 gives
                        // NavHostFragment_HomeFragment7.
                        String idStr = mIdField == null ? "" : String.valueOf((int) mIdField);
                        DeviceScreenHolder navScreen = new DeviceScreenHolder(
                                "NavHostFragment_" + simpleClassName + idStr,
                                mLabelField != null ? (String) mLabelField : null,
                                simpleClassName,
                                DeviceScreenType.FRAGMENT,
                                TimeUtils.getElapsedRealtime());
                        updateScreen(navScreen);
                        // A resolved destination ends the search; an ignored one falls through to
                        // the pager and visibility checks.
                        return;
                    }
                }
            }
        }
        // A container that has an mCurItem field is treated as a pager, and its current page
        // replaces the last fragment.
        Object viewPager = ReflectionCache.getFieldValue("mContainer", lastFragment);
        Object curItemObj = viewPager != null ? ReflectionCache.getFieldValue("mCurItem", viewPager) : null;
        if (curItemObj != null) {
            // With a pager, only the page at the current position counts; no match means no fragment.
            int curItem = (int) curItemObj;
            Object itemsField = ReflectionCache.getFieldValue("mItems", viewPager);
            Object pagerFragment = null;
            if (itemsField != null && itemsField instanceof List) {
                for (Object item : (List) itemsField) {
                    Object itemPosition = ReflectionCache.getFieldValue("position", item);
                    if (itemPosition != null && curItem == (int) itemPosition) {
                        pagerFragment = ReflectionCache.getFieldValue("object", item);
                        break;
                    }
                }
            }
            lastFragment = pagerFragment;
        } else {
            resolvedByPager = false;
        }
        // Without a pager, the first fragment reporting isVisible wins; if none does, the last
        // fragment stays the candidate.
        if (!resolvedByPager && fragments.size() > 0) {
            for (Object fragment : fragments) {
                Object visible = ReflectionCache.callMethod(fragment, "isVisible");
                if (visible != null && (boolean) visible == true) {
                    lastFragment = fragment;
                    break;
                }
            }
        }
        if (lastFragment != null) {
            String fragmentClassName = lastFragment.getClass().getSimpleName();
            if (isIgnoredClass(fragmentClassName)) return;
            // The identifier is the fragment's toString rather than its class name, so
            // updateScreen compares instances, not classes.
            DeviceScreenHolder navScreen = new DeviceScreenHolder(
                    lastFragment.toString(),
                    null,
                    fragmentClassName,
                    DeviceScreenType.FRAGMENT,
                    TimeUtils.getElapsedRealtime());
            updateScreen(navScreen);
        }
    }

    private static void detectPopupOrDialog(List<WindowViewInfo> scannedViews) {
        AtomicInteger searchHash = null;
        String detectedTitle = null;
        DeviceScreenType detectedType = null;
        // Only one root view means no extra window is up; the else branch then drops any modal.
        if (scannedViews.size() > 1) {
            for (WindowViewInfo viewInfo : scannedViews) {
                Rect rect = viewInfo.getBounds();
                // Roots placed at the left or top screen edge are skipped; only windows offset on
                // both axes are examined.
                if (rect.left <= 0 || rect.top <= 0) continue;
                View rootView = viewInfo.getView();
                if (ViewUtils.isPopupWindow(rootView)) {
                    // A popup must have been seen in scans spanning more than 100 ms before it
                    // counts as a menu.
                    if (hasMenuDebounceElapsed()) {
                        detectedType = DeviceScreenType.MENU;
                        searchHash = new AtomicInteger(0);
                        // The identifier comes from a hash of the popup's text, so menus with
                        // different text become different screens.
                        ViewUtils.hashTextContent(rootView, searchHash);
                        detectedTitle = "PopupMenu";
                        break;
                    }
                    // Popup found before the debounce elapsed: stop scanning without a result.
                    break;
                }
                // A root whose mWindow has a TextView in its decor view is taken as a dialog.
                Object windowField = ReflectionCache.getFieldValue("mWindow", rootView);
                if (windowField == null) continue;
                Window window = (Window) windowField;
                View decorView = window.getDecorView();
                if (decorView == null) continue;
                View textView = ViewUtils.findViewByClass(decorView, TextView.class);
                if (textView == null) continue;
                detectedType = DeviceScreenType.MODAL;
                // The first TextView found supplies the dialog title.
                detectedTitle = ((TextView) textView).getText().toString();
                searchHash = new AtomicInteger(0);
                ViewUtils.hashTextContent(decorView, searchHash);
                break;
            }
            // A found window whose text hashes to zero is dropped; when nothing matched,
            // searchHash and detectedTitle are both null and nothing happens.
            if (searchHash == null || searchHash.get() != 0) {
                if (detectedTitle != null) {
                    // Example: dialog text hashing to 42 gives AlertDialog_42; a menu with the
                    // same hash gives Popup_42.
                    String identifier = (DeviceScreenType.MODAL == detectedType ? "AlertDialog" : "Popup") + "_" + searchHash.get();
                    DeviceScreenHolder newScreen;
                    if (currentScreen == null) {
                        newScreen = new DeviceScreenHolder(
                                identifier, detectedTitle, identifier,
                                detectedType, TimeUtils.getElapsedRealtime());
                    } else {
                        // The same dialog or menu seen again is not reported twice.
                        if (currentScreen.getIdentifier().equals(identifier)) return;
                        // A modal over another modal keeps the original page as background, so
                        // closing it restores that page rather than the first modal.
                        DeviceScreenHolder parent = currentScreen.getBackgroundScreen() != null
                                ? currentScreen.getBackgroundScreen()
                                : currentScreen;
                        newScreen = new DeviceScreenHolder(
                                identifier, detectedTitle, identifier,
                                detectedType, parent, TimeUtils.getElapsedRealtime());
                        newScreen.setReplaceWithPrevious(isSameScreen(currentScreen, newScreen));
                    }
                    currentScreen = newScreen;
                    reportScreen(currentScreen);
                }
            }
        } else {
            // The menu debounce restarts here and the page is restored without a report;
            // onViewsScanned does the reporting.
            menuFirstSeenTime = null;
            if (currentScreen != null && currentScreen.getBackgroundScreen() != null) {
                DeviceScreenHolder bg = currentScreen.getBackgroundScreen();
                // A background screen with no type comes back as ACTIVITY.
                currentScreen = new DeviceScreenHolder(
                        bg.getIdentifier(),
                        bg.getTitle(),
                        bg.getClassName(),
                        bg.getType() == null ? DeviceScreenType.ACTIVITY : bg.getType(),
                        TimeUtils.getElapsedRealtime());
            }
        }
    }

    /**
     * Every screen change goes out through here; only class name, title, type and the manual flag
     * are sent, never the identifier.
     */
    private static void reportScreen(DeviceScreenHolder screen) {
        Logger.logTaggedInfo("DeviceScreenObserverService", "screen changed: " + screen.toString());
        StreamingService.pushScreen(
                screen.getClassName(),
                screen.getTitle(),
                screen.getType(),
                screen.isManual());
    }

    /** Enables or disables screen change recording. */
    public static void setScreenTracking(boolean enabled) {
        screenChangesEnabled.set(enabled);
    }

    private static boolean isIgnoredClass(String className) {
        boolean ignored = ignoredClassNames.contains(className);
        if (ignored && !DeviceUtils.areEqual(lastIgnoredClass, className)) {
            lastIgnoredClass = className;
            Logger.logTaggedInfo("DeviceScreenObserverService", "Ignore screen with class: " + className);
        }
        return ignored;
    }

    public static DisplaySize getCachedDisplaySize() {
        Logger.logTaggedInfo("DeviceScreenObserverService", "request cachedDisplaySize");
        return cachedDisplaySize;
    }

    /**
     * Records a manually named screen transition.
     * Manual screens are tagged as {@code isManual} to distinguish from auto-detected ones.
     */
    public static void registerScreen(String screenName) {
        if (!RecordingSdk.isSessionAllowed()) return;
        DeviceScreenHolder newScreen;
        // With no current screen a manual name is typed ACTIVITY; otherwise it takes the current
        // type and background, so a name set while a dialog is up stays a MODAL over the same
        // page.
        if (currentScreen == null) {
            newScreen = new DeviceScreenHolder(screenName, screenName, screenName,
                    DeviceScreenType.ACTIVITY, TimeUtils.getElapsedRealtime());
        } else {
            newScreen = new DeviceScreenHolder(
                    screenName, screenName, screenName,
                    currentScreen.getType(), currentScreen.getBackgroundScreen(), TimeUtils.getElapsedRealtime());
        }
        // Set before isSameScreen so that the comparison sees the new screen as manual.
        newScreen.setManual(true);
        newScreen.setReplaceWithPrevious(isSameScreen(currentScreen, newScreen));
        currentScreen = newScreen;
        reportScreen(currentScreen);
    }

    private static boolean isPopupType(DeviceScreenHolder screen) {
        DeviceScreenType currentType = screen.getType();
        // DRAWER_LAYOUT counts as a popup type here, although isModalShowing treats only MODAL and
        // MENU as modal.
        return DeviceScreenType.DRAWER_LAYOUT == currentType ||
                DeviceScreenType.MENU == currentType ||
                DeviceScreenType.MODAL == currentType;
    }

    public static boolean isDrawerOpen() {
        // Reads the last recorded screen rather than checking the drawer itself.
        return currentScreen != null && DeviceScreenType.DRAWER_LAYOUT == currentScreen.getType();
    }

    private static boolean hasMenuDebounceElapsed() {
        // Uses wall-clock time, unlike the elapsed-realtime ticks used for screens.
        long now = System.currentTimeMillis();
        // The first call only records the time and returns false; later calls return true after
        // more than 100 ms, for example first seen at 5000, then true from 5101.
        if (menuFirstSeenTime == null) {
            menuFirstSeenTime = new AtomicLong(now);
            return false;
        }
        return now - menuFirstSeenTime.get() > 100;
    }

    private static boolean isModalShowing() {
        // Returns false whenever modal tracking is off, even if the current screen is a MODAL or
        // MENU.
        if (!modalTrackingEnabled.get()) return false;
        return currentScreen != null && (
                DeviceScreenType.MODAL == currentScreen.getType() ||
                        DeviceScreenType.MENU == currentScreen.getType()
        );
    }

    /** Clears the cached current screen holder. */
    public static void reset() {
        // Ignored classes, the held name, the flags, the display size and the debounce time all
        // stay as they are.
        currentScreen = null;
    }
}

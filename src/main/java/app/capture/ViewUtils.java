/*
 * Finds which on-screen view lies under a touch point and describes it for recording, working
 * across all window roots the app has attached. collectRootViews reads the roots by reflection
 * from window-manager internals and gives each one screen bounds. getVisibleRootViews shifts those
 * bounds so the smallest left and top become zero and moves base application windows forward.
 * getElementAt then searches the roots from last to first, descends to the deepest shown view
 * containing the point, and buildElementInfo walks that view's parents to build a class path, an
 * index, a scroll-container flag and a text label. Other helpers hash windows or text and collect
 * views by class.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.Bounds;

public class ViewUtils {
  /**
   * A parent counts as a scroll container only when its full class name matches an entry exactly,
   * so subclasses of these classes are not recognised.
   */
  private static final List<String> scrollContainerClasses = new ArrayList<String>() {
    {
      this.add("androidx.recyclerview.widget.RecyclerView");
      this.add("android.widget.AdapterView");
      this.add("androidx.recyclerview.widget.RecyclerView");
    }
  };

  /**
   * Appends the hashCode of each window root to one string and hashes that string, so adding,
   * removing or reordering roots normally changes the value. A null activity or window manager
   * gives 0.
   */
  public static long getWindowsHash(Activity activity) {
    if (activity == null) {
      return 0L;
    } else if (activity.getWindowManager() == null) {
      return 0L;
    } else {
      int sdkInt = Build.VERSION.SDK_INT;
      Object windowManager;
      // On API 16 and below the internal holder field is mWindowManager, and on later versions it
      // is mGlobal. From API 19 mRoots is a List, and before that an array.
      if (sdkInt <= Build.VERSION_CODES.JELLY_BEAN) {
        windowManager = ReflectionCache.getFieldValue("mWindowManager", activity.getWindowManager());
      } else {
        windowManager = ReflectionCache.getFieldValue("mGlobal", activity.getWindowManager());
      }

      Object roots = ReflectionCache.getFieldValue("mRoots", windowManager);
      Object[] rootArray;
      if (sdkInt >= Build.VERSION_CODES.KITKAT) {
        rootArray = ((List)roots).toArray();
      } else {
        rootArray = (Object[])roots;
      }

      StringBuilder builder = new StringBuilder();
      int count = rootArray.length;

      for(int i = 0; i < count; ++i) {
        builder.append(rootArray[i].hashCode());
      }

      return builder.toString().hashCode();
    }
  }

  /**
   * Returns null for a hidden view. A group passes the point to its first shown child whose global
   * visible rect contains it and recurses into that child, falling back to the child itself when
   * nothing deeper is found. A leaf returns itself only if it contains the point, and a group
   * whose children all miss gives null rather than itself.
   */
  private static View findDeepestViewAt(View view, int x, int y) {
    if (view.isShown()) {
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup)view;
        int start = 0;
        // with an open drawer only the last child is searched
        if (view.getClass().getName().equals("androidx.drawerlayout.widget.DrawerLayout") && DeviceScreenObserver.isDrawerOpen()) {
          start = group.getChildCount() - 1;
        }

        // RelativeLayout children are scanned from the highest index down, so the child drawn last
        // wins where children overlap; other groups are scanned in index order.
        if (view instanceof RelativeLayout) {
          for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.isShown()) {
              Rect rect = new Rect();
              child.getGlobalVisibleRect(rect);
              if (rect.contains(x, y)) {
                View found = findDeepestViewAt(child, x, y);
                return found != null && found.isShown() ? found : child;
              }
            }
          }
        } else {
          for (int i = start; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isShown()) {
              Rect rect = new Rect();
              child.getGlobalVisibleRect(rect);
              if (rect.contains(x, y)) {
                View found = findDeepestViewAt(child, x, y);
                return found != null && found.isShown() ? found : child;
              }
            }
          }
        }
      } else {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        if (rect.contains(x, y)) {
          return view;
        }
      }
    }

    return null;
  }

  /**
   * Depth-first search that checks the view itself before its children and returns the first
   * match; it gives null when nothing matches.
   */
  public static View findViewByClass(View view, Class<? extends View> viewClass) {
    if (viewClass.isInstance(view)) {
      return view;
    } else if (!(view instanceof ViewGroup)) {
      return null;
    } else {
      ViewGroup group = (ViewGroup)view;
      int count = group.getChildCount();

      for(int i = 0; i < count; ++i) {
        View found = findViewByClass(group.getChildAt(i), viewClass);
        if (found != null) {
          return found;
        }
      }

      return null;
    }
  }

  /**
   * View.NO_ID means no id. Unknown ids give "" because the lookup throws.
   */
  private static String getResourceName(Activity activity, int id) {
    if (id == View.NO_ID) {
      return "";
    }

    try {
      return activity.getResources().getResourceEntryName(id);
    } catch (Throwable e) {
      return "";
    }
  }

  /**
   * The window state holds roots in the second slot and layout params in the third. These are
   * Lists from API 19 and arrays before, and params index i belongs to root i. Hidden roots and
   * roots with a null mView are skipped.
   */
  private static List<WindowViewInfo> collectRootViews() {
    // No root holder from ActivityTracker means no windows, so the result is an empty list.
    ObjectTriple windowState = ActivityTracker.getRootViewHolder();
    if (windowState == null) {
      return Collections.emptyList();
    } else {
      Object roots = windowState.getSecond();
      Object params = windowState.getThird();
      Object[] rootArray;
      WindowManager.LayoutParams[] layoutParams;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        rootArray = ((List)roots).toArray();
        List paramList = (List)params;
        // Both arrays are indexed alike, so layoutParams[i] describes root i.
        layoutParams = (WindowManager.LayoutParams[])paramList.toArray(new WindowManager.LayoutParams[paramList.size()]);
      } else {
        rootArray = (Object[])roots;
        layoutParams = (WindowManager.LayoutParams[])params;
      }

      List<WindowViewInfo> result = new ArrayList<>();

      for(int i = 0; i < rootArray.length; ++i) {
        Object root = rootArray[i];
        // Roots with a null mView are logged and skipped, and hidden roots are skipped without a
        // log.
        View rootView = (View)ReflectionCache.getFieldValue("mView", root);
        if (rootView == null) {
          Logger.logErrorDebug("ViewsUtils", "null View stored as root in Global window manager, skipping");
        } else if (rootView.isShown()) {
          // Position comes from the attach info's mWindowTop and mWindowLeft when present,
          // otherwise from the view's own top and left. Size comes from mWinFrame when present,
          // otherwise from the view.
          Object attachInfo = ReflectionCache.getFieldValue("mAttachInfo", root);
          Object windowTop = ReflectionCache.getFieldValue("mWindowTop", attachInfo);
          int top;
          if (windowTop == null) {
            top = rootView.getTop();
          } else {
            top = (Integer)windowTop;
          }

          Object windowLeft = ReflectionCache.getFieldValue("mWindowLeft", attachInfo);
          int left;
          if (windowLeft == null) {
            left = rootView.getLeft();
          } else {
            left = (Integer)windowLeft;
          }

          Rect frame = (Rect)ReflectionCache.getFieldValue("mWinFrame", root);
          int width;
          if (frame == null) {
            width = rootView.getWidth();
          } else {
            width = frame.width();
          }

          int height;
          if (frame == null) {
            height = rootView.getHeight();
          } else {
            height = frame.height();
          }

          Rect bounds = new Rect(left, top, width + left, height + top);
          // Without mWindowTop the bounds are rebuilt from the view's on-screen location and size,
          // which also drops any mWindowLeft value. For example, with mWindowLeft 10 and no
          // mWindowTop, the left edge comes from getLocationOnScreen.
          if (windowTop == null) {
            int[] location = new int[2];
            rootView.getLocationOnScreen(location);
            bounds = new Rect(location[0], location[1], location[0] + rootView.getWidth(), location[1] + rootView.getHeight());
          }

          result.add(new WindowViewInfo(rootView, bounds, layoutParams[i]));
        }
      }

      return result;
    }
  }

  /**
   * With no view given, the visible roots of the current activity are searched from last to first,
   * and the point is converted into each root's frame by subtracting that root's left and top. For
   * a root at left 0, top 100, a touch at (50, 300) is searched at (50, 200). The first hit wins,
   * and its info is shifted back by the root's bounds. With a view given, a zero offset is used.
   * Any exception gives an empty info.
   */
  public static NativeViewInfo getElementAt(View view, int x, int y, boolean skipText) {
    try {
      if (view == null) {
        List<WindowViewInfo> roots = getVisibleRootViews(ActivityTracker.findCurrentActivity());

        for(int i = roots.size() - 1; i >= 0; --i) {
          WindowViewInfo root = roots.get(i);
          Rect bounds = root.getBounds();
          View found = findDeepestViewAt(root.getView(), x - bounds.left, y - bounds.top);
          if (found != null) {
            return buildElementInfo(found, bounds, skipText);
          }
        }

        return NativeViewInfo.createEmpty();
      } else {
        Rect offset = new Rect(0, 0, 0, 0);
        return buildElementInfo(findDeepestViewAt(view, x - offset.left, y - offset.top), offset, skipText);
      }
    } catch (Exception e) {
      Logger.logException("ViewsUtils", e);
      return NativeViewInfo.createEmpty();
    }
  }

  private static NativeViewInfo buildElementInfo(View view, Rect offset, boolean skipText) {
    try {
      View current = view;
      if (view == null) {
        return NativeViewInfo.createEmpty();
      }

      StringBuilder path = new StringBuilder();
      StringBuilder clickablePath = new StringBuilder();
      String simpleName = view.getClass().getSimpleName();
      // notClickable starts from the view itself but is cleared once any ancestor is clickable,
      // which switches the reported path and index to their clickable forms.
      boolean notClickable = !view.isClickable();
      if (!notClickable) {
        clickablePath.append(simpleName);
      }

      Rect visibleRect = new Rect();
      view.getGlobalVisibleRect(visibleRect);
      int left = offset.left;
      int top = offset.top;
      Bounds bounds = new Bounds(visibleRect.left + left, visibleRect.top + top, visibleRect.right + left, visibleRect.bottom + top);
      boolean inClickable = !notClickable;
      View clickableParent = null;
      boolean inScrollContainer = false;
      boolean tracked = false;
      int clickableIndex = -1;
      int viewIndex = -1;
      boolean firstParent = true;

      // Climbs while the parent is a ViewGroup and prepends each parent's simple name to path. For
      // a Button in a LinearLayout in a FrameLayout, path becomes "FrameLayout.LinearLayout", and
      // if the Button is clickable, clickablePath becomes "FrameLayout.LinearLayout.Button".
      while (true) {
        ViewParent parent = current.getParent();
        if (!(parent instanceof ViewGroup)) {
          break;
        }

        ViewGroup group = (ViewGroup)parent;
        current = group;
        if (isTrackedView(current)) {
          tracked = true;
        }

        String className = parent.getClass().getName();
        String parentSimpleName = parent.getClass().getSimpleName();
        path.insert(0, new StringBuilder().append(parentSimpleName).append(path.length() == 0 ? "" : ".").toString());
        if (isScrollableContainer(className)) {
          inScrollContainer = true;
        }

        // viewIndex is the view's index in its direct parent, and clickableIndex takes it only
        // when the view itself is clickable.
        if (firstParent) {
          viewIndex = group.indexOfChild(view);
          if (!notClickable) {
            clickableIndex = viewIndex;
          }
        }

        if (group.isClickable()) {
          clickableParent = current;
          inClickable = true;
          notClickable = false;
        }

        // From the first clickable level upward, every ancestor is prepended to clickablePath, so
        // that path starts at the nearest clickable level. If the view is not clickable,
        // clickableIndex becomes the index of the first clickable ancestor within its own parent.
        if (inClickable) {
          clickablePath.insert(0, new StringBuilder().append(parentSimpleName).append(clickablePath.length() == 0 ? "" : ".").toString());
          if (clickableIndex == -1) {
            ViewParent grandParent = group.getParent();
            if (grandParent instanceof ViewGroup) {
              clickableIndex = ((ViewGroup)grandParent).indexOfChild(current);
            }
          }
        }

        firstParent = false;
      }

      String text = "";
      // Text is read only when skipText is false and neither the view, any ancestor, nor the
      // clickable parent is in the SDK's tracked-view list.
      if (!tracked && !isTrackedView(view) && !isTrackedView(clickableParent) && !skipText) {
        // the content of edit fields is never taken
        if (view instanceof EditText) {
          ((EditText)view).getInputType();
        } else if (view instanceof TextView) {
          CharSequence viewText = ((TextView)view).getText();
          if (viewText != null) {
            text = viewText.toString();
          }
        }

        // When no text was found, the resource entry name of the view's id is used, or failing
        // that the clickable parent's id.
        if (TextUtils.isEmpty(text)) {
          if (view.getId() != View.NO_ID) {
            text = getResourceName(ActivityTracker.findCurrentActivity(), view.getId());
          } else if (clickableParent != null && clickableParent.getId() != View.NO_ID) {
            text = getResourceName(ActivityTracker.findCurrentActivity(), clickableParent.getId());
          }
        }
      }

      // The index reported is viewIndex for a non-clickable result and clickableIndex otherwise,
      // either of which may stay -1.
      return new NativeViewInfo(notClickable ? path.toString() : clickablePath.toString(), simpleName, text, notClickable, inScrollContainer, bounds, notClickable ? viewIndex : clickableIndex);
    } catch (Exception e) {
      Logger.logException("ViewsUtils", e);
      return NativeViewInfo.createEmpty();
    }
  }

  /**
   * Adds the view itself on a match. Otherwise it adds every match in each direct child's
   * subtree.
   */
  public static <T extends View> void collectViewsByClass(View view, Class<T> viewClass, List<T> result) {
    if (viewClass.isInstance(view)) {
      result.add(viewClass.cast(view));
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      int count = group.getChildCount();

      for(int i = 0; i < count; ++i) {
        collectViewsByClass(group.getChildAt(i), viewClass, result);
      }

    }
  }

  /**
   * Adds the String hash of each non-empty TextView text in the subtree below the given view (not
   * the view itself) to the shared counter. The sum wraps on int overflow and ignores order, so
   * swapping two texts keeps the same value.
   */
  public static void hashTextContent(View view, AtomicInteger hash) {
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      int count = group.getChildCount();

      for(int i = 0; i < count; ++i) {
        View child = group.getChildAt(i);
        CharSequence text;
        if (child instanceof TextView) {
          text = ((TextView)child).getText();
          if (!TextUtils.isEmpty(text)) {
            hash.addAndGet(text.toString().hashCode());
          }
        }

        hashTextContent(child, hash);
      }

    }
  }

  /**
   * For each application window before the last one, the first base application window after it is
   * moved into its slot, pushing it back by one; for example, [A, P, B] with A an application
   * window and B a base one becomes [B, A, P]. Reordering stops as soon as an application window's
   * context maps to no activity.
   */
  private static void prioritizeRoots(List<WindowViewInfo> roots) {
    if (roots.size() <= 1) {
      return;
    }

    for (int i = 0; i < roots.size() - 1; i++) {
      WindowViewInfo root = roots.get(i);
      if (root.isApplicationWindow()) {
        if (ActivityTracker.findActivity(root.getContext()) == null) {
          return;
        }

        // move the next base application window in front of this one
        for (int j = i + 1; j < roots.size(); j++) {
          WindowViewInfo other = roots.get(j);
          if (other.isBaseApplicationWindow()) {
            roots.remove(other);
            roots.add(i, other);
            break;
          }
        }
      }
    }
  }

  /**
   * Case-insensitive substring match on the full class name, so any class whose name contains
   * "popupwindow" counts.
   */
  public static boolean isPopupWindow(View view) {
    return view.getClass().getName().toLowerCase().contains("PopupWindow".toLowerCase());
  }

  private static boolean isScrollableContainer(String className) {
    return scrollContainerClasses.contains(className);
  }

  public static List<WindowViewInfo> getVisibleRootViews(Activity activity) {
    if (activity == null) {
      return Collections.emptyList();
    } else if (activity.getWindowManager() == null) {
      return Collections.emptyList();
    } else {
      List<WindowViewInfo> roots = collectRootViews();
      if (roots.isEmpty()) {
        return Collections.emptyList();
      } else {
        normalizeRootOffsets(roots);
        prioritizeRoots(roots);
        return roots;
      }
    }
  }

  /**
   * Offsets the Rect that each root's getBounds returns by the smallest left and the smallest top
   * over all roots, which may come from different roots. For example, tops of 63 and 200 become 0
   * and 137. Callers pass a non-empty list, because an empty one would leave both minimums at
   * Integer.MAX_VALUE.
   */
  private static void normalizeRootOffsets(List<WindowViewInfo> roots) {
    int minTop = Integer.MAX_VALUE;
    int minLeft = Integer.MAX_VALUE;
    Iterator<WindowViewInfo> iterator = roots.iterator();

    while(iterator.hasNext()) {
      WindowViewInfo root = iterator.next();
      if (root.getBounds().top < minTop) {
        minTop = root.getBounds().top;
      }

      if (root.getBounds().left < minLeft) {
        minLeft = root.getBounds().left;
      }
    }

    iterator = roots.iterator();

    while(iterator.hasNext()) {
      iterator.next().getBounds().offset(-minLeft, -minTop);
    }

  }

  /**
   * Compares the view by identity with each weak reference's referent, so a cleared reference
   * never matches, and a null view is never tracked.
   */
  private static boolean isTrackedView(View view) {
    if (view == null) {
      return false;
    } else {
      Iterator iterator = RecordingSdk.getTrackedViews().iterator();

      WeakReference reference;
      do {
        if (!iterator.hasNext()) {
          return false;
        }

        reference = (WeakReference)iterator.next();
      } while(reference.get() != view);

      return true;
    }
  }
}

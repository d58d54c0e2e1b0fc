/*
 * Consumer loop that sends recorded touches to the streaming service. It blocks on a shared queue,
 * ignores states whose mode is not TOUCH, and for each touch takes its time, strips data when auto
 * start is off, thins long swipes and pushes the gesture with its element details and the top
 * activity name. It runs until the thread is interrupted; a failure on one item is logged and the
 * loop goes on.
 */
package app.capture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import pro.userx.RecordingMode;
import pro.userx.RecordingState;

public class TouchSaveTask implements Runnable {
    /**
     * Shared with the producers that enqueue states; this task only takes from it.
     */
    private final BlockingQueue<RecordingState> touchQueue;

    public TouchSaveTask(BlockingQueue<RecordingState> touchQueue) {
        Logger.logTaggedInfo("SaveTask", "SaveTouchesTask initialized");
        this.touchQueue = touchQueue;
    }

    /**
     * When auto start is off, removes the view title and all path points before sending, so only
     * the gesture type, element id and flags remain.
     */
    private void releaseTouchData(RecordingState state) {
        if (!RecordingSdk.isAutoStart()) {
            if (state.getElementInfo() != null) {
                state.getElementInfo().setViewTitle(null);
            }
            if (state.getTouchPath() != null) {
                state.getTouchPath().setPoints(null);
            }
        }
    }

    /**
     * Uses the tick of the first path point, or the state's own timestamp when there is no path or
     * it has no points.
     */
    private long getTouchTime(RecordingState state) {
        if (state.getTouchPath() != null && state.getTouchPath().hasPoints()) {
            TouchPath path = state.getTouchPath();
            return path.getPoints().get(0).getTick();
        }
        return state.getTimestamp();
    }

    /**
     * Thins a swipe with more than 40 points to indexes 0, step, 2*step and so on up to 40
     * entries, plus the last index. For 100 points, step 2 keeps indexes 0 to 78 and then 99,
     * giving 41 points.
     */
    private void downsampleSwipe(RecordingState state) {
        if (GestureType.SWIPE == state.getGestureType() && state.getTouchPath().hasPoints()
                && state.getTouchPath().getPoints().size() > 40) {
            // Keep 40 evenly spaced points
            int srcCount = state.getTouchPath().getPoints().size();
            List<Integer> desiredIndexes = new ArrayList<>();
            // srcCount is above 40 here, so step is at least 1 and the largest index 39*step stays
            // below srcCount.
            int step = srcCount / 40;
            int index = 0;
            while (desiredIndexes.size() < 40) {
                desiredIndexes.add(index);
                index += step;
            }
            // The final point is always kept so the swipe ends where it really ended.
            desiredIndexes.add(srcCount - 1);

            List<TouchPoint> sampledPoints = new ArrayList<>();
            for (Integer i : desiredIndexes) {
                TouchPoint src = state.getTouchPath().getPoints().get(i);
                sampledPoints.add(src);
            }
            state.getTouchPath().setPoints(sampledPoints);
        }
    }

    @Override
    public void run() {
        Logger.logTaggedInfo("SaveTask", "SaveTouchesTask started");
        try {
            while (true) {
                // take blocks until a state arrives; interrupting the thread here ends the loop.
                RecordingState state = touchQueue.take();

                try {
                    // States with any other mode are taken off the queue and dropped.
                    if (state.getMode() == RecordingMode.TOUCH) {
                        // The time is read before releaseTouchData, which may clear the points it
                        // is taken from.
                        long touchTime = getTouchTime(state);

                        // Release runs before downsampling, so with auto start off a swipe has no
                        // points left to thin.
                        releaseTouchData(state);
                        downsampleSwipe(state);

                        NativeViewInfo elementInfo = state.getElementInfo();
                        GestureType gestureType = state.getGestureType();
                        List<TouchPoint> points = state.getTouchPath().getPoints();

                        String elId = elementInfo == null ? null : elementInfo.getElementId();
                        String viewTitle = elementInfo == null ? null : elementInfo.getViewTitle();
                        boolean isButton = elementInfo != null && elementInfo.isButton();
                        boolean isNative = elementInfo != null && elementInfo.isNative();

                        // The top activity is looked up when the item is sent, not when the touch
                        // happened.
                        String topActivityName = DeviceUtils.getTopActivityName(RecordingSdk.requireApplication());

                        StreamingService.pushTouch(touchTime, gestureType, points, elId, viewTitle, isButton, isNative, topActivityName);
                    }
                } catch (Throwable t) {
                    // Catching per item keeps one bad state from stopping the loop.
                    Logger.logException("SaveTask", t);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is the normal way to stop this task; the finished message is logged
            // after it.
            Logger.logTaggedInfo("SaveTask", "SaveTouchesTask interrupted");
        } catch (Throwable t) {
            Logger.logException("SaveTask", t);
        }

        Logger.logTaggedInfo("SaveTask", "SaveTouchesTask finished");
    }
}

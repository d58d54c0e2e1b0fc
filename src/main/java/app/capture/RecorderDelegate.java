package app.capture;

import android.os.Build;

/**
 * Picks one AbstractRecorder on first use and keeps it until release() drops it, so the choice
 * below is made again after each release.
 */
public class RecorderDelegate {

  private AbstractRecorder recorder;

  private AbstractRecorder getRecorder() {
    if (recorder == null) {
      // When RecordingSdk.isSessionPaused() is true a NoOpTracker is used; otherwise API 24 and
      // above get ObserverRecorder and older devices FrameCaptureWorker.
      recorder = RecordingSdk.isSessionPaused() ? new NoOpTracker() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new ObserverRecorder() : new FrameCaptureWorker();
    }
    return recorder;
  }

  private void reset() {
    recorder = null;
  }

  public void delayUntil(long time) {
    this.getRecorder().delayUntil(time);
  }

  public void onWindowCallbacksInstalled() {
    this.getRecorder().requestCapture();
  }

  public void onFrameDuration(long duration) {
    this.getRecorder().setLastFrameDuration(duration);
  }

  public void onFrameRendered() {
    this.getRecorder().onFrameRendered();
  }

  public void startCapture() {
    this.getRecorder().start();
  }

  public void prepareRecorder() {
    this.getRecorder();
  }

  boolean isPrepared() {
    return recorder != null;
  }

  public void release() {
    this.getRecorder().release();
    // Clearing the field after release() makes the next call build a new recorder.
    this.reset();
  }
}

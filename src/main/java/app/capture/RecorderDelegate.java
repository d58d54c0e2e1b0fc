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
      // When RecordingSdk.isRecordingEnabled() is true a NoOpTracker is used; otherwise API 24 and
      // above get ObserverRecorder and older devices FrameCaptureWorker.
      recorder = RecordingSdk.isRecordingEnabled() ? new NoOpTracker() : Build.VERSION.SDK_INT >= 24 ? new ObserverRecorder() : new FrameCaptureWorker();
    }
    return recorder;
  }

  private void reset() {
    recorder = null;
  }

  public void delayUntil(long interval) {
    this.getRecorder().setFrameDuration(interval);
  }

  public void onWindowCallbacksInstalled() {
    this.getRecorder().stop();
  }

  public void onFrameDuration(long duration) {
    this.getRecorder().setNextCaptureTime(duration);
  }

  public void onFrameRendered() {
    this.getRecorder().start3();
  }

  public void finishCapture() {
    this.getRecorder().pause();
  }

  public void prepareRecorder() {
    this.getRecorder();
  }

  boolean isPrepared() {
    return recorder != null;
  }

  public void release() {
    this.getRecorder().finish();
    // Clearing the field after finish() makes the next call build a new recorder.
    this.reset();
  }
}

/*
 * Holds a recording session's flags in atomic booleans and combines them with preferences and the
 * SDK's recording and manual-stop flags to decide whether video is recorded, whether capture is
 * allowed and whether trigger recording may start. startRecording and pauseRecording always set
 * recording and paused to opposite values.
 */
package app.capture;

import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.UrlBuilder;

public class SessionState {
  private final AtomicBoolean manualMode = new AtomicBoolean(false);
  private final AtomicBoolean recording = new AtomicBoolean(false);
  private final AtomicBoolean paused = new AtomicBoolean(false);
  private final AtomicBoolean sampled = new AtomicBoolean(false);
  private final AtomicBoolean triggerMode = new AtomicBoolean(false);
  private final AtomicBoolean markedForUpload = new AtomicBoolean(false);

  public boolean shouldRecord() {
    AtomicBoolean recordingFlag = RecordingSdk.getRecordingFlag();
    // A missing recording flag counts as unset.
    boolean flagSet = recordingFlag != null && recordingFlag.get();
    boolean allowSaveVideo = UserXPrefs.isAllowSaveVideo();
    boolean manualRecordEnabled = UserXPrefs.isManualVideoRecordEnabled();
    boolean manualFlag = RecordingSdk.getManualStopFlag().get();
    boolean result = true;
    // In recording-flag mode the result is true only when the flag is set and no manual stop is
    // flagged.
    if (UrlBuilder.isRecordingFlagMode()) {
      if (!flagSet || manualFlag) {
        result = false;
      }

      return result;
    } else if (manualRecordEnabled && manualFlag) {
      return false;
    } else if (allowSaveVideo && !flagSet) {
      return true;
    } else {
      if (allowSaveVideo && !manualRecordEnabled) {
        return true;
      } else {
        if (!manualRecordEnabled) {
          result = false;
        }

        return result && flagSet;
      }
    }
  }

  public void setMarkedForUpload(boolean value) {
    this.markedForUpload.set(value);
  }

  /**
   * Capture needs both the session preference and manual mode.
   */
  public boolean canCapture() {
    return UserXPrefs.isAllowRecordSession() && this.isManualMode();
  }

  public void setSampled(boolean value) {
    this.sampled.set(value);
  }

  public boolean isMarkedForUpload() {
    return this.markedForUpload.get();
  }

  public void setTriggerMode(boolean value) {
    this.triggerMode.set(value);
  }

  public void setManualMode(boolean value) {
    this.manualMode.set(value);
  }

  public boolean isManualMode() {
    return this.manualMode.get();
  }

  public boolean isRecordingActive() {
    // Active needs manual mode plus a started recording, so a paused session is never active.
    return this.manualMode.get() && this.recording.get();
  }

  public boolean isTriggerMode() {
    return this.triggerMode.get();
  }

  public boolean isRecorderPrepared() {
    return RecordingSdk.getInstance().getRecorderDelegate().isPrepared();
  }

  public boolean isSampled() {
    return this.sampled.get();
  }

  public void startRecording() {
    this.recording.set(true);
    this.paused.set(false);
  }

  public void pauseRecording() {
    this.recording.set(false);
    this.paused.set(true);
  }

  /**
   * Trigger recording can start only outside manual mode, in trigger mode, and when
   * preferences allow trigger mode.
   */
  public boolean canStartTriggerRecording() {
    if (this.isManualMode()) {
      return false;
    } else if (!this.triggerMode.get()) {
      return false;
    } else if (!UserXPrefs.isTriggerModeAllowed()) {
      Logger.logTaggedInfo("RecordRuleService", "sdk initialized in trigger mode but server does not allow");
      return false;
    } else {
      return true;
    }
  }
}

package app.capture;

import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.UrlBuilder;

public class SessionState {
  private final AtomicBoolean sdkInitialized = new AtomicBoolean(false);
  private final AtomicBoolean recording = new AtomicBoolean(false);
  private final AtomicBoolean paused = new AtomicBoolean(false);
  private final AtomicBoolean sampled = new AtomicBoolean(false);
  private final AtomicBoolean triggerMode = new AtomicBoolean(false);
  private final AtomicBoolean enabled = new AtomicBoolean(false);

  /**
   * Decides video recording. In flag mode only the server flag decides, and a set manual flag
   * overrides it. Otherwise an enabled manual record with the manual flag set always blocks, and
   * save-video without manual record always allows.
   */
  public boolean shouldRecord() {
    AtomicBoolean recordingFlag = RecordingSdk.getRecordingFlag();
    // A missing flag counts as unset.
    boolean flagSet = recordingFlag != null && recordingFlag.get();
    boolean allowSaveVideo = UserXPrefs.isAllowSaveVideo();
    boolean manualRecordEnabled = UserXPrefs.isManualVideoRecordEnabled();
    boolean manualFlag = RecordingSdk.getManualFlag().get();
    boolean result = true;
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

        // Here manual record is enabled and its flag is clear, so the server flag alone decides.
        return result && flagSet;
      }
    }
  }

  public void setEnabled(boolean value) {
    this.enabled.set(value);
  }

  public boolean canCapture() {
    boolean result;
    if (UserXPrefs.isAllowRecordSession() && this.isSdkInitialized()) {
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  public void setSampled(boolean value) {
    this.sampled.set(value);
  }

  public boolean isEnabled() {
    return this.enabled.get();
  }

  public void setTriggerMode(boolean value) {
    this.triggerMode.set(value);
  }

  public void setSdkInitialized(boolean value) {
    this.sdkInitialized.set(value);
  }

  public boolean isSdkInitialized() {
    return this.sdkInitialized.get();
  }

  /**
   * Pausing clears only the recording flag, so a paused session reports inactive.
   */
  public boolean isRecordingActive() {
    boolean result;
    if (this.sdkInitialized.get() && this.recording.get()) {
      result = true;
    } else {
      result = false;
    }

    return result;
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
   * Trigger recording can start only before the SDK is initialized, in trigger mode, and when
   * preferences allow trigger mode.
   */
  public boolean canStartTriggerRecording() {
    if (this.isSdkInitialized()) {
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

package app.capture;

import pro.userx.RecordingState;

/**
 * Every override does nothing and getScreenAt returns null, so callers must accept a null state.
 */
public class NoOpTracker extends AbstractRecorder
{
    public NoOpTracker()
    {
        super(false);
    }

    @Override
    public void setFrameDuration(long duration)
    {

    }

    @Override
    public RecordingState getScreenAt(long interactionTime)
    {
        return null;
    }

    @Override
    public void start3()
    {

    }


    @Override
    public void stop()
    {

    }

    @Override
    public void pause()
    {

    }

    @Override
    public void finish()
    {

    }

}

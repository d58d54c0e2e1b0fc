/*
 * A recorder that does nothing: each lifecycle and capture method returns at once, getScreenAt
 * returns null, and false is passed to the base constructor.
 */
package app.capture;

import pro.userx.RecordingState;

public class NoOpTracker extends AbstractRecorder
{
    public NoOpTracker()
    {
        super(false);
    }

    @Override
    public void delayUntil(long time)
    {

    }

    @Override
    public RecordingState getScreenAt(long now)
    {
        // Callers get null rather than a state and must cope with having no screen.
        return null;
    }

    @Override
    public void onFrameRendered()
    {

    }


    @Override
    public void requestCapture()
    {

    }

    @Override
    public void start()
    {

    }

    @Override
    public void release()
    {

    }

}

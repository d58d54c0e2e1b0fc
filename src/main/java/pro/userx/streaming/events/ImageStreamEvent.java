package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

/** A frame written to screens.bin at its tick, with the stream directory holding it. */
public class ImageStreamEvent extends BaseStreamEvent {
    private final String directory;

    public ImageStreamEvent(long tick, String directory) {
        super("IMAGE", tick);
        this.directory = directory;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("directory", directory);
    }
}

/*
 * Holds one touch position in integer coordinates plus a tick, and turns it into a JSON object
 * with keys x, y and tick. The no-argument and two-argument constructors leave tick at 0 until
 * setTick is called.
 */
package app.capture;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchPoint {
    private int posX;
    private int posY;
    private long tick;

    public TouchPoint() {
    }

    public TouchPoint(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public TouchPoint(int x, int y, long tick) {
        this.posX = x;
        this.posY = y;
        this.tick = tick;
    }

    public long getTick() {
        return this.tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public int getX() {
        return this.posX;
    }

    public int getY() {
        return this.posY;
    }

    /**
     * tick is always written, as 0 when it was never set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", this.posX);
        json.put("y", this.posY);
        json.put("tick", this.tick);
        return json;
    }
}

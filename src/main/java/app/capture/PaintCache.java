/*
 * Holds shared Paint objects, each created on its getter's first call and returned on every later
 * call, so changes made by one caller are seen by all. The clear paint uses PorterDuff CLEAR,
 * which erases drawn pixels to transparent. The two black fill paints are configured alike but are
 * separate objects. The text paint is white at 50 pixels.
 */
package app.capture;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class PaintCache {

    private static Paint clearXfermodePaint;
    private static Paint blackPaint;
    private static Paint blackFillPaint;
    private static Paint textPaint;

    public static Paint getClearXfermodePaint() {
        if (clearXfermodePaint == null) {
            clearXfermodePaint = new Paint();
            clearXfermodePaint.setStyle(Paint.Style.FILL);
            clearXfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return clearXfermodePaint;
    }

    public static Paint getBlackPaint() {
        if (blackPaint == null) {
            blackPaint = new Paint();
            blackPaint.setStyle(Paint.Style.FILL);
            blackPaint.setColor(Color.BLACK);
        }
        return blackPaint;
    }

    public static Paint getBlackFillPaint() {
        if (blackFillPaint == null) {
            blackFillPaint = new Paint();
            blackFillPaint.setStyle(Paint.Style.FILL);
            blackFillPaint.setColor(Color.BLACK);
        }
        return blackFillPaint;
    }

    public static Paint getTextPaint() {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(50);
        }
        return textPaint;
    }
}

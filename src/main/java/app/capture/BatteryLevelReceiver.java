/*
 * One-shot battery reader. On its first broadcast it unregisters itself and reports the level as a
 * whole percentage. For example, level 45 at scale 50 gives 90, and 2 at scale 3 truncates to 66.
 * Missing or non-positive extras report -1, and if unregistering throws, nothing is reported.
 */
package app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryLevelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.unregisterReceiver(this);

            int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int level = -1;
            if (rawLevel >= 0 && scale > 0) {
                level = (rawLevel * 100) / scale;
            }
            SystemEventTracker.onBatteryLevel(level);
        } catch (Throwable e) {
            Logger.logException("BatteryReceiver", e);
        }
    }
}

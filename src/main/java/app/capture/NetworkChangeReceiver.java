/*
 * On each connectivity broadcast, reads the active network's type name and reports it as a
 * NetworkType. With no active network, null is passed to fromValue. If no ConnectivityManager is
 * available, nothing is reported.
 */
package app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pro.userx.server.model.request.NetworkType;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            String infoType = info == null ? null : info.getTypeName();
            SystemEventTracker.onNetworkType(NetworkType.fromValue(infoType));
        }
    }
}

/*
 * Turns each connectivity broadcast into one callback on the listener given at construction,
 * choosing onConnected or onDisconnected from the network state read at that moment.
 */
package team.anterra.player.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the listener whether the network is up on each connectivity change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }

    private ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent itself is not read; the state is queried afresh, so successive broadcasts can
        // report the same state twice in a row.
        if (DeviceInfo.isNetworkConnected(context)) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }
}

/*
 * Handles a broadcast by taking the backend's active tunnel down, if one exists. Any exception
 * from the state change is caught and only printed, so the receiver itself never throws.
 */
package com.ixbetia.simplvpn.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbetia.simplvpn.android.backend.GoBackend;
import com.ixbetia.simplvpn.android.backend.BackendTunnel;

public class DisconnectActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final GoBackend backend = GoBackend.getInstance(context);
        var tunnel = backend.getActiveTunnel();
        // With no active tunnel, the broadcast is ignored.
        if (tunnel != null) {
            try {
                backend.setState(tunnel, BackendTunnel.TunnelState.DOWN, null);
            }catch (Exception e){
                System.out.println("Error while handling disconnect action button click");
            }
        }
    }
}

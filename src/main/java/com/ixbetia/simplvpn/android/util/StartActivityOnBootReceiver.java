/*
 * On boot completion, reads a stored config, parses it into a tunnel and schedules a repeating
 * timer task. The task asks that tunnel to come up through the shared backend. The fields carry
 * the backend, tunnel, timer and failure count from onReceive to the task.
 */
package com.ixbetia.simplvpn.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbetia.simplvpn.android.backend.GoBackend;
import com.ixbetia.simplvpn.android.backend.BackendTunnel;
import com.ixbetia.simplvpn.config.Config;
import com.ixbetia.simplvpn.model.Tunnel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivityOnBootReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive and read by RetryTask, which runs on the Timer's background thread.
     */
    GoBackend backend;
    Tunnel tunnel;
    Timer bootTimer;
    int retryCount = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            backend = GoBackend.getInstance(context);
            try {

                // A null config means nothing is parsed and no timer is scheduled.
                var config = backend.getConfigStore().get("payg_conf_ir");
                if(config != null){
                    var wgConf = Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
                    tunnel = new Tunnel("PaygVPN",wgConf,BackendTunnel.TunnelState.DOWN);
                    bootTimer = new Timer();
                    // try to bring the tunnel up every 15 seconds until it works or the retries run out
                    bootTimer.schedule(new RetryTask(),15_000L,15_000L);
                }
            }catch (Exception ex){
                System.out.println("Error while taking on boot action");
            }
        }
    }

    class RetryTask extends TimerTask {
        @Override
        public void run() {
            try {
                if(retryCount < 4){
                    tunnel.setState(BackendTunnel.TunnelState.UP,backend);
                }else{
                    System.out.println("Tried 4 times in 60 seconds. Giving up.");
                }
                // Reached after setState returns without throwing, or once retries are used up;
                // cancelling the Timer stops all further runs.
                bootTimer.cancel();
            }
            catch (Exception e) {
                // A failed attempt skips the cancel above, so the task runs again 15 seconds
                // later. With failures at 15, 30, 45 and 60 seconds, the count reaches 4 and the
                // 75-second run gives up.
                retryCount++;
            }
        }
    }
}

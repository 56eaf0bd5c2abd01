/*
 * Checks that a boot broadcast starts no timer while no config is stored, that a retry after
 * storing one brings up the PaygVPN tunnel, and that the disconnect receiver takes it down.
 */
package com.ixbetia.simplvpn.android.util

import android.content.Intent
import com.ixbetia.simplvpn.android.backend.BackendTunnel.TunnelState.DOWN
import com.ixbetia.simplvpn.android.backend.GoBackend
import com.ixbetia.simplvpn.config.configText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
  @Test
  fun bootReconnectsAndTheActionDisconnects() {
    val app = RuntimeEnvironment.getApplication()
    val backend = GoBackend(app)
    val booted = Intent(Intent.ACTION_BOOT_COMPLETED)
    val boot = StartActivityOnBootReceiver().apply { onReceive(app, booted) }
    assertNull(boot.bootTimer)
    backend.configStore.put("payg_conf_ir", configText)
    // Completes the service future, so bringing the tunnel up does not time out.
    Robolectric.buildService(GoBackend.VpnService::class.java).create()
    boot.onReceive(app, booted)
    boot.RetryTask().run()
    assertEquals("PaygVPN", backend.activeTunnel!!.name)
    DisconnectActionReceiver().onReceive(app, null)
    assertEquals(null to DOWN, backend.activeTunnel to boot.tunnel.state)
  }
}

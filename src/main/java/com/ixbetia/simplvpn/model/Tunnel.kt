/*
 * Tunnel is the BackendTunnel that the backend drives. setState asks GoBackend (by default
 * VpnModule's) to apply this config, and the backend reports the outcome back through
 * onStateChange into state.
 */
package com.ixbetia.simplvpn.model

import com.ixbetia.simplvpn.VpnModule
import com.ixbetia.simplvpn.android.backend.*
import com.ixbetia.simplvpn.android.backend.BackendTunnel.TunnelState
import com.ixbetia.simplvpn.config.Config

data class PeerConfig(val endpoint: String, val serverPublicKey: String, val internalIp: String, val dns: String)

class Tunnel(override val name: String, val config: Config, var state: TunnelState) : BackendTunnel {
  override fun onStateChange(newState: TunnelState) { state = newState }

  fun setState(state: TunnelState, backend: GoBackend = VpnModule.backend!!) = backend.setState(this, state, config)
}

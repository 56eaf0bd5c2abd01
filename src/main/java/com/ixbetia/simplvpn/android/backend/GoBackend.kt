/*
 * Runs at most one tunnel at a time, through an Android VpnService and the native wg-go engine,
 * which is loaded when the companion initializes. All state lives in the companion and changes
 * only under its lock: the future that the service completes in onCreate, the current tunnel, its
 * TUN descriptor and the engine handle. Bringing a tunnel up first takes the current one down,
 * then builds the interface from the config and hands its descriptor and wg-quick text to the
 * engine.
 */
package com.ixbetia.simplvpn.android.backend

import android.content.*
import android.os.ParcelFileDescriptor
import com.ixbetia.simplvpn.android.backend.BackendTunnel.TunnelState
import com.ixbetia.simplvpn.config.Config
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

interface BackendTunnel {
  val name: String
  fun onStateChange(newState: TunnelState)
  enum class TunnelState { DOWN, UP }
}

/** Configs' wg-quick text by name. */
class ConfigStore(context: Context) {
  private val preferences = context.getSharedPreferences("configs", Context.MODE_PRIVATE)
  fun get(name: String) = preferences.getString(name, null)
  fun put(name: String, text: String) = preferences.edit().putString(name, text).commit()
}

/** Runs one tunnel at a time, through [VpnService] and the engine libwg-go. */
class GoBackend(context: Context?) {
  private val context = context!!.applicationContext
  val configStore = ConfigStore(this.context)
  val activeTunnel get() = current

  init {
    instance = this
  }

  /**
   * Every path that does not throw ends by reporting the requested state to the tunnel. This
   * includes a DOWN for a tunnel that is not current, which leaves the engine untouched.
   */
  fun setState(tunnel: BackendTunnel, state: TunnelState, config: Config?): Unit = synchronized(GoBackend) {
    if (state == TunnelState.UP) {
      current?.let { setState(it, TunnelState.DOWN, null) }
      context.startService(Intent(context, VpnService::class.java))
      // The future is completed once and never reset, so only calls made before the service's
      // first onCreate wait, for at most two seconds.
      val builder = service.get(2, SECONDS).Builder().setSession(tunnel.name).setMtu(1280)
      config!!.`interface`.addresses.forEach { builder.addAddress(it.address, it.mask) }
      config.`interface`.dnsServers.forEach { builder.addDnsServer(it) }
      config.peers.flatMap { it.allowedIps }.forEach { builder.addRoute(it.address, it.mask) }
      val tun = builder.establish() ?: error("No VPN consent")
      val text = config.toWgQuickString()
      handle = wgTurnOn(tunnel.name, tun.fd, text)
      if (handle < 0) { tun.close(); error("The engine refused ${tunnel.name}") }
      configStore.put("payg_conf_ir", text)
      tunFd = tun
      current = tunnel
    } else if (tunnel === current) {
      wgTurnOff(handle)
      tunFd!!.close()
      current = null
    }
    tunnel.onStateChange(state)
  }

  private external fun wgTurnOn(name: String, tunFd: Int, settings: String): Int
  private external fun wgTurnOff(handle: Int)

  /** Hands itself to the backend. */
  class VpnService : android.net.VpnService() {
    override fun onCreate() {
      super.onCreate()
      service.complete(this)
    }
  }

  companion object {
    private var instance: GoBackend? = null
    private val service = CompletableFuture<VpnService>()
    private var current: BackendTunnel? = null
    private var tunFd: ParcelFileDescriptor? = null
    private var handle = -1

    init {
      System.loadLibrary("wg-go")
    }

    /**
     * Construction sets instance, so this returns the most recently built GoBackend.
     */
    @JvmStatic
    fun getInstance(context: Context) = instance ?: GoBackend(context)
  }
}

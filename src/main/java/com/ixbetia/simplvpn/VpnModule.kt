/*
 * Exposes VPN control to React Native as the "VpnModule" native module. connectToVpn builds a
 * config with one interface and one peer from a JavaScript map, stores it in the shared companion
 * tunnel and brings it up, asking for VPN permission first if the system needs it.
 * disconnectFromVpn stops that same tunnel. Each bridge method works on a coroutine and answers
 * through its Promise.
 */
package com.ixbetia.simplvpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.ixbetia.simplvpn.android.backend.BackendTunnel.TunnelState
import com.ixbetia.simplvpn.android.backend.GoBackend
import com.ixbetia.simplvpn.config.Config
import com.ixbetia.simplvpn.config.InetAddresses
import com.ixbetia.simplvpn.config.Interface
import com.ixbetia.simplvpn.config.Ips
import com.ixbetia.simplvpn.config.Peer
import com.ixbetia.simplvpn.crypto.KeyPair
import com.ixbetia.simplvpn.model.PeerConfig
import com.ixbetia.simplvpn.model.Tunnel
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class VpnModule(reactContext: ReactApplicationContext?) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    /**
     * Shared by all instances and settable only here, so each newly built module replaces it.
     */
    var backend: GoBackend? = null
      private set
    /**
     * Holds the tunnel from the latest connectToVpn call so disconnectFromVpn can reach it.
     */
    var tunnel: Tunnel? = null
  }
  var reactContext: ReactApplicationContext? = reactContext

  init {
    backend = GoBackend(reactContext)
  }

  override fun getName(): String {
    return "VpnModule"
  }

  private fun createConfig(peerConfig: PeerConfig, clientPrivateKey: String, preSharedKey: String): Config {
    val interfaceConfig = Interface.Builder().apply {
      addAddress(Ips.parse(peerConfig.internalIp))
      addDnsServer(InetAddresses.parse(peerConfig.dns))
      parseListenPort("5555")
      parsePrivateKey(clientPrivateKey)
    }.build()

    val peer = Peer.Builder().apply {
      addAllowedIp(Ips.parse("0.0.0.0/0"))
      parseEndpoint(peerConfig.endpoint)
      parsePersistentKeepalive("21")
      parsePublicKey(peerConfig.serverPublicKey)
      parsePreSharedKey(preSharedKey)
    }.build()

    return Config.Builder().apply {
      setInterface(interfaceConfig)
      addPeer(peer)
    }.build()
  }

  @ReactMethod
  fun connectToVpn(param: ReadableMap?, promise: Promise) {
    GlobalScope.launch(Dispatchers.Default) {
      try {
        param ?: return@launch
        // Every key is required, and a missing one fails its !! check, which rejects with "Failed
        // to connect".
        val peerConfig = PeerConfig(
          param.getString("endpoint")!!,
          param.getString("serverPublicKey")!!,
          param.getString("internalIp")!!,
          param.getString("dns")!!
        )
        val wgConfig = createConfig(
          peerConfig,
          param.getString("privateKey")!!,
          param.getString("preSharedKey")!!
        )
        val regionCode = param.getString("regionCode")!!

        // Replaces any earlier tunnel reference, starting DOWN, before permission is checked.
        tunnel = Tunnel(regionCode, wgConfig, TunnelState.DOWN)
        // Returns null when the app already holds VPN permission, and otherwise an Intent for the
        // system consent screen.
        val intent = VpnService.prepare(reactContext)

        // 어플이 VPN사용 권한을 부여 받지 않았을 경우
        if (intent != null) {
          val listener = object : BaseActivityEventListener() {
            override fun onActivityResult(
              activity: Activity,
              requestCode: Int,
              resultCode: Int,
              data: Intent?
            ) {
              // Request code 0 matches the startActivityForResult call below, and a cancelled or
              // denied dialog rejects with "Failed to prepare".
              if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                GlobalScope.launch {
                  try {
                    tunnel!!.setState(TunnelState.UP)
                    promise.resolve(true)
                  } catch (e: Exception) {
                    promise.reject("PrepareError", "Failed to connect")
                  }
                }
              } else {
                promise.reject("PrepareError", "Failed to prepare")
              }
            }
          }
          reactContext!!.addActivityEventListener(listener)
          // The promise stays pending until the listener above receives this activity's result.
          currentActivity!!.startActivityForResult(intent, 0)
        }
        // 어플이 VPN사용 권한을 부여 받았을 경우
        else {
          tunnel!!.setState(TunnelState.UP)
          promise.resolve(true)
        }
      } catch (e: Exception) {
        promise.reject("PrepareError", "Failed to connect")
      }
    }

  }

  @ReactMethod
  fun disconnectFromVpn(promise: Promise) {
    GlobalScope.launch(Dispatchers.Default) {
      // If no tunnel was ever created, there is nothing to stop, so it resolves true.
      if (tunnel == null) return@launch promise.resolve(true)
      try {
        tunnel!!.setState(TunnelState.DOWN)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("PrepareError", "Failed to connect")
      }
    }
  }

  /**
   * Resolves a map holding a fresh key pair as Base64 strings under "privateKey" and "publicKey",
   * generated on the IO dispatcher.
   */
  @ReactMethod
  fun getKeyPair(promise: Promise) {
    try {
      GlobalScope.launch(Dispatchers.IO) {
        val keyPair = KeyPair()
        val privateKey: String = keyPair.privateKey.toBase64()
        val publicKey: String = keyPair.publicKey.toBase64()

        val vpnKeys = WritableNativeMap().apply {
          putString("privateKey", privateKey)
          putString("publicKey", publicKey)
        }

        promise.resolve(vpnKeys)
      }
    } catch (e: Exception) {
      promise.reject("KeyGenerationError", "Failed to key generation")
    }
  }
}

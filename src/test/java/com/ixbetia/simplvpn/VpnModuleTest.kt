/*
 * Drives VpnModule through the stub React bridge under Robolectric, using a Promise that completes
 * a future so each call can be awaited and printed. It covers the module's name, the key pair,
 * connecting with consent given, refused and not needed, a bad DNS server, the stored config,
 * disconnecting and the device ID hash.
 */
package com.ixbetia.simplvpn

import android.app.Activity
import android.provider.Settings.Secure
import com.facebook.react.bridge.*
import com.ixbetia.simplvpn.android.backend.GoBackend
import com.ixbetia.simplvpn.config.Config
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowVpnService
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

/** Plays React Native; prints what each call returns. */
@RunWith(RobolectricTestRunner::class)
class VpnModuleTest {
  private val react = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val module = VpnPackage().createNativeModules(react).single() as VpnModule
  /**
   * Names without "=" get 43 K's plus "=", which is Base64 for 32 bytes, so every key passes
   * Key.fromBase64.
   */
  private val params = WritableNativeMap().apply {
    "endpoint=198.51.100.7:51820 internalIp=10.8.0.2/32 dns=10.8.0.1 regionCode=kr serverPublicKey privateKey preSharedKey"
      .split(' ').forEach { putString(it.substringBefore('='), it.substringAfter('=', "K".repeat(43) + "=")) }
  }

  private fun call(name: String, method: (Promise) -> Unit) = object : CompletableFuture<Any?>(), Promise {
    override fun resolve(value: Any?) { complete(value) }
    // A rejection completes the future with "code: message", so failures are compared as strings
    // against the expected settled values.
    override fun reject(code: String, message: String) { complete("$code: $message") }
  }.also(method).get(5, SECONDS).also { println("$name -> $it") }

  @Test
  fun registersAndMakesKeyPairs() {
    assertEquals("VpnModule", module.getName().also { println("name -> $it") })
    val pair = call("getKeyPair") { module.getKeyPair(it) } as ReadableMap
    val (privateKey, publicKey) = listOf("privateKey", "publicKey").map { Base64.getDecoder().decode(pair.getString(it)) }
    assertArrayEquals(ByteArray(32).also { X25519.generatePublicKey(privateKey, 0, it, 0) }, publicKey)
  }

  @Test
  fun connectsAndDisconnects() {
    // Creating the service completes GoBackend's service future before any connect waits on it.
    Robolectric.buildService(GoBackend.VpnService::class.java).create()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { react.currentActivity = it }
    val failed = "PrepareError: Failed to connect"
    // Each round answers the consent request with a result and expects a settled value; the third
    // round also sets a loopback DNS server, which is expected to fail.
    for ((result, settled) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to "PrepareError: Failed to prepare", Activity.RESULT_OK to failed)) {
      if (settled == failed) params.putString("dns", "127.0.0.1")
      assertEquals(settled, call("connectToVpn, consent result $result") {
        module.connectToVpn(params, it)
        // Polls up to 99 times, 50 ms apart, for the activity the module starts for a result, then
        // answers it through the bridge.
        val asked = (1..99).firstNotNullOf { Shadows.shadowOf(activity).nextStartedActivityForResult ?: run { Thread.sleep(50); null } }
        react.onActivityResult(activity, asked.requestCode, result, null)
      })
    }
    // With a null prepare result no consent screen is requested, so the following calls settle
    // without one.
    ShadowVpnService.setPrepareResult(null)
    assertEquals(failed, call("connectToVpn, loopback DNS") { module.connectToVpn(params, it) })
    params.putString("dns", "10.8.0.1")
    assertEquals(true, call("connectToVpn, consent given") { module.connectToVpn(params, it) })
    val backend = VpnModule.backend!!
    assertEquals("kr", backend.activeTunnel!!.name)
    val stored = backend.configStore.get("payg_conf_ir")!!
    assertTrue("10.8.0.2/32\nDNS = 10.8.0.1" in stored && "198.51.100.7:51820" in stored)
    // The stored text is already canonical, so parsing and rewriting it must reproduce it exactly.
    assertEquals(stored, Config.parse(stored.byteInputStream()).toWgQuickString())
    assertEquals(true, call("disconnectFromVpn") { module.disconnectFromVpn(it) })
    assertNull(backend.activeTunnel)
    assertEquals(failed, call("connectToVpn, no params") { module.connectToVpn(WritableNativeMap(), it) })
  }

  @Test
  fun hashesTheAndroidId() {
    // With no ANDROID_ID set, no ID is derived; once one is set, the ID is the SHA-256 of its
    // string bytes.
    assertNull(DeviceIdHasher.deriveDeviceId(react))
    Secure.putString(react.contentResolver, Secure.ANDROID_ID, "9c")
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("9c".toByteArray()), DeviceIdHasher.deriveDeviceId(react))
  }
}

/*
 * Produces a SHA-256 digest identifying the device. It first hashes the unique device ID that a
 * MediaDrm for a fixed key system reports, then falls back to hashing the ANDROID_ID string, and
 * returns null if both fail.
 */
package com.ixbetia.simplvpn

import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import java.security.MessageDigest
import java.util.UUID

/**
 * WideVine 모듈을 사용하여 디바이스 아이디를 사용
 * Widevine을 사용할 수 없는 경우 ANDROID_ID로 대체
 */
object DeviceIdHasher {
  fun deriveDeviceId(context: ReactApplicationContext?): ByteArray? {
    var drm: MediaDrm? = null
    val keySystemUUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
    try {
      drm = MediaDrm(keySystemUUID)
      val id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
      val messageDigest = MessageDigest.getInstance("SHA-256")
      messageDigest.update(id)
      return messageDigest.digest()
    } catch (ignored: Exception) {
      try {
        // A null context throws here, so the fallback's catch returns null.
        val id: String = Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(id.toByteArray())
        return messageDigest.digest()
      } catch (fallbackIgnored: Exception) {
        return null
      }
    } finally {
      // Runs after every return path, so the DRM is released even when construction failed and drm
      // is still null.
      releaseDrm(drm)
    }
  }

  private fun releaseDrm(drm: MediaDrm?) {
    // From API 28 on, close() is used, and release() below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) drm?.close() else drm?.release()
  }
}

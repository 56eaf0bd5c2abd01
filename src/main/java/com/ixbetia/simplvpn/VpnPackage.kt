package com.ixbetia.simplvpn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.*

/** What React Native lists: it creates [VpnModule], and no views. */
class VpnPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf<NativeModule>(VpnModule(reactContext))
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}

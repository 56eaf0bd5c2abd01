/*
 * Registers one VpnModule with React Native for each application context and supplies no view
 * managers.
 */
package com.ixbetia.simplvpn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.*

class VpnPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf<NativeModule>(VpnModule(reactContext))
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}

// Stand-in for the device's TUN interface: Robolectric's VpnService.Builder.establish() returns null,
// so this shadow opens a temporary file in its place.
package com.ixbetia.simplvpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.*
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  @Implementation
  fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

// Stand-in for the device's TUN interface: Robolectric's establish() returns null; this opens a file.
package com.ixbetia.simplvpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.*
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  /**
   * Opens a temporary file and never returns null; Android's establish creates a real TUN
   * interface.
   */
  @Implementation
  fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

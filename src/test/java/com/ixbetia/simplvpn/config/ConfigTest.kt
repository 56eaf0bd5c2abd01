/*
 * Holds a valid wg-quick sample shared with other tests, and checks that corruptions of it make
 * parsing throw.
 */
package com.ixbetia.simplvpn.config

import org.junit.Assert.assertThrows
import org.junit.Test

internal val configText = """
  [Interface]
  Address = 10.8.0.2/32, 10.9.0.2
  DNS = 10.8.0.1
  ListenPort = 5555
  PrivateKey = ${"P".repeat(43)}=
  [Peer]
  AllowedIPs = 0.0.0.0/0
  Endpoint = 198.51.100.7:51820
  PublicKey = ${"Q".repeat(43)}=
"""

class ConfigTest {
  @Test
  fun refusesMistakes() {
    // Each item is "from=to". For example, 5555=70000 puts ListenPort out of range, and
    // PrivateKey=# turns that line into a comment, which loses the required key.
    for (mistake in "PPP=P* PPPP= 10.8.0.1=dns.example .0.1=.0.256 /32=/33 5555=70000 :51820= [Peer]=[Server] ListenPort=MTU PrivateKey=#".split(' ')) {
      val (from, to) = mistake.split('=')
      assertThrows(mistake, Exception::class.java) { Config.parse(configText.replace(from, to).byteInputStream()) }
    }
  }
}

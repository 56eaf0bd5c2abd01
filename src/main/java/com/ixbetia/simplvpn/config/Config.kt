/*
 * Parses wg-quick text into a Config. Its typed addresses, DNS servers and allowed IPs feed
 * GoBackend's VPN builder, while each section also keeps its entries as normalized "Name = value"
 * lines. Section builders check every value as it is added and require one key at build time;
 * anything unknown or malformed throws. toWgQuickString joins the kept lines, so its output parses
 * back to the same text.
 */
package com.ixbetia.simplvpn.config

import com.ixbetia.simplvpn.crypto.Key
import java.io.InputStream
import java.net.InetAddress

data class Config(val `interface`: Interface, val peers: List<Peer>) {
  /**
   * Each section's lines end in a newline, so the "\n" before each [Peer] leaves one blank line
   * between sections.
   */
  fun toWgQuickString() = "[Interface]\n${`interface`.lines}" + peers.joinToString("") { "\n[Peer]\n${it.lines}" }

  class Builder {
    private var `interface`: Interface? = null
    private val peers = ArrayList<Peer>()
    fun setInterface(value: Interface) { `interface` = value }
    fun addPeer(peer: Peer) = peers.add(peer)
    fun build() = Config(`interface`!!, peers)
  }

  companion object {
    /** Reads wg-quick text; anything unknown throws. */
    @JvmStatic
    fun parse(input: InputStream): Config {
      var section = ""
      lateinit var iface: Interface.Builder
      val peers = ArrayList<Peer.Builder>()
      // Text after # is dropped before trimming, so comment lines and blank lines vanish, and a #
      // inside a value cuts the value short.
      for (line in input.reader().readLines().map { it.substringBefore('#').trim() }.filter { it != "" }) {
        val value = line.substringAfter('=', "").trim()
        val values = value.split(',').map { it.trim() }
        // A header sets the lowercased section. Any other line matches as section plus its
        // lowercased name, so "ListenPort = 5555" under [Interface] becomes
        // "[interface]listenport". A key that comes before any header, or that sits under another
        // section, falls to else.
        when (if (line.startsWith('[')) line.lowercase().also { section = it } else section + line.substringBefore('=').trim().lowercase()) {
          "[interface]" -> iface = Interface.Builder()
          "[peer]" -> peers += Peer.Builder()
          "[interface]address" -> values.forEach { iface.addAddress(Ips.parse(it)) }
          "[interface]dns" -> values.forEach { iface.addDnsServer(InetAddresses.parse(it)) }
          "[interface]listenport" -> iface.parseListenPort(value)
          "[interface]privatekey" -> iface.parsePrivateKey(value)
          "[peer]allowedips" -> values.forEach { peers.last().addAllowedIp(Ips.parse(it)) }
          "[peer]endpoint" -> peers.last().parseEndpoint(value)
          "[peer]persistentkeepalive" -> peers.last().parsePersistentKeepalive(value)
          "[peer]publickey" -> peers.last().parsePublicKey(value)
          "[peer]presharedkey" -> peers.last().parsePreSharedKey(value)
          else -> throw IllegalArgumentException(line)
        }
      }
      // iface is lateinit, so text with no [Interface] section throws here; having no peers is
      // allowed.
      return Config(iface.build(), peers.map { it.build() })
    }
  }
}

data class Interface(val addresses: List<Ips>, val dnsServers: List<InetAddress>, val lines: String) {
  class Builder : Lines("PrivateKey") {
    private val addresses = ArrayList<Ips>()
    private val dnsServers = ArrayList<InetAddress>()
    fun addAddress(address: Ips) = add("Address", address.also { addresses += it })
    fun addDnsServer(server: InetAddress) = add("DNS", server.hostAddress.also { dnsServers += server })
    fun parseListenPort(port: String) = add("ListenPort", parsePort(port))
    /**
     * Decoding only checks that the key is Base64 for 32 bytes; the text exactly as given is what
     * gets written.
     */
    fun parsePrivateKey(key: String) = add("PrivateKey", key.also { Key.fromBase64(it) })
    fun build() = Interface(addresses, dnsServers, text())
  }
}

data class Peer(val allowedIps: List<Ips>, val lines: String) {
  class Builder : Lines("PublicKey") {
    private val allowedIps = ArrayList<Ips>()
    fun addAllowedIp(ip: Ips) = add("AllowedIPs", ip.also { allowedIps += it })
    /**
     * Only the part after the last colon is checked, as a port; the host part is written
     * unchecked.
     */
    fun parseEndpoint(text: String) = add("Endpoint", text.also { parsePort(it.substringAfterLast(':', "")) })
    fun parsePersistentKeepalive(seconds: String) = add("PersistentKeepalive", parsePort(seconds))
    fun parsePublicKey(key: String) = add("PublicKey", key.also { Key.fromBase64(it) })
    fun parsePreSharedKey(key: String) = add("PresharedKey", key.also { Key.fromBase64(it) })
    fun build() = Peer(allowedIps, text())
  }
}

/** A section's wg-quick lines; [required] must be among them. */
abstract class Lines(private val required: String) {
  private val lines = StringBuilder()
  protected fun add(name: String, value: Any) = lines.append("$name = $value\n")
  /**
   * Both sides get a leading newline and the needle a trailing " =", so the name counts only as a
   * whole name at the start of a line.
   */
  protected fun text() = "$lines".also { require("\n$required =" in "\n$it") }
}

/** An address and prefix length, "10.8.0.2/32"; without one, /32. */
data class Ips(val address: InetAddress, val mask: Int) {
  override fun toString() = "${address.hostAddress}/$mask"

  companion object {
    fun parse(text: String) = Ips(InetAddresses.parse(text.substringBefore('/')), text.substringAfter('/', "32").toInt().also { require(it in 0..32) })
  }
}

object InetAddresses {
  /** Numeric IPv4 only; no name is looked up. */
  fun parse(text: String): InetAddress {
    // Anything but four decimal parts, each in 0..255, throws, so "dns.example" and ".0.1" are
    // both refused.
    val parts = text.split('.').map { it.toInt() }
    require(parts.size == 4 && parts.all { it in 0..255 })
    return InetAddress.getByAddress(ByteArray(4) { parts[it].toByte() })
  }
}

private fun parsePort(text: String) = text.toInt().also { require(it in 0..65535) }

/*
 * Holds 32-byte X25519 keys with Base64 conversion. KeyPair makes a random private key on
 * construction and derives its public key with Bouncy Castle.
 */
package com.ixbetia.simplvpn.crypto

import org.bouncycastle.math.ec.rfc7748.X25519
import java.security.SecureRandom
import java.util.Base64

/** A 32-byte X25519 key. */
class Key(val bytes: ByteArray) {
  fun toBase64() = Base64.getEncoder().encodeToString(bytes)

  companion object {
    // Throws unless decoding gives exactly 32 bytes.
    fun fromBase64(text: String) = Key(Base64.getDecoder().decode(text).also { require(it.size == 32) })
  }
}

class KeyPair {
  val privateKey = Key(ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) })
  val publicKey = Key(ByteArray(32).also { X25519.generatePublicKey(privateKey.bytes, 0, it, 0) })
}

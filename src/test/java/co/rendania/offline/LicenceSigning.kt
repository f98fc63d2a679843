package co.rendania.offline

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The HMAC-SHA256 that a licence issuer puts in "signature", over the licence less that member. */
fun hmacSha256(secret: String, text: String): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal(text.toByteArray())
    }

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

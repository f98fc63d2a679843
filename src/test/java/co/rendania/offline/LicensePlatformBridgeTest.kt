package co.rendania.offline

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.keystore.AndroidKeyStoreProvider
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * No test here calls TmkOfflineSdk.initialize, and surefire forks a JVM per class, so the state
 * before initialize holds in every test of this class.
 */
@RunWith(RobolectricTestRunner::class)
class LicensePlatformBridgeTest {

    @Before
    fun installKeystore() {
        AndroidKeyStoreProvider.install()
    }

    @Test
    fun authorizationCallsNeedInitializeFirst() {
        // The device binding and both licence entry points are refused alike, with
        // IllegalStateException, until initialize has run.
        assertThrows(IllegalStateException::class.java) { TmkOfflineSdk.getDeviceBinding() }
        assertThrows(IllegalStateException::class.java) { TmkOfflineSdk.applyLicense("licence.json") }
        assertThrows(IllegalStateException::class.java) { TmkOfflineSdk.applyLicenseRawJson("{}", "secret") }
    }

    @Test
    fun signatureCoversTheLicenceLessItsSignatureMember() {
        val secret = "client-secret"
        // The MAC is taken over the licence text without its signature member. The loop places
        // that member first, in the middle and last, with varied spacing, and each placement must
        // verify, so neither its position nor the comma next to it may change the result.
        val signature = hmacSha256(secret, """{"a":1,"b":"x"}""")
        val hex = signature.hex()
        for (licence in listOf(
            """{"signature":"$hex", "a":1,"b":"x"}""",
            """{"a":1,"signature":"$hex","b":"x"}""",
            """{"a":1,"b":"x","signature":"$hex"}""",
        )) {
            assertTrue(licence, LicensePlatformBridge.verifySignature(licence, hex, secret))
        }

        // The MAC covers plain slashes while the licence holds the JSON-escaped form \/, so
        // verification must treat the two as the same text.
        val slashed = hmacSha256(secret, """{"url":"https://models.example/mt"}""").hex()
        val withEscapedSlashes = """{"url":"https:\/\/models.example\/mt","signature":"$slashed"}"""
        assertTrue(LicensePlatformBridge.verifySignature(withEscapedSlashes, slashed, secret))

        val licence = """{"a":1,"b":"x","signature":"$hex"}"""
        // Hex is accepted in either case, and the same MAC bytes in Base64 verify too.
        assertTrue(LicensePlatformBridge.verifySignature(licence, hex.uppercase(), secret))
        val base64 = Base64.getEncoder().encodeToString(signature)
        assertTrue(LicensePlatformBridge.verifySignature(licence, base64, secret))
        // A wrong secret and a blank signature both give false rather than an exception.
        assertFalse(LicensePlatformBridge.verifySignature(licence, hex, " "))
        assertFalse(LicensePlatformBridge.verifySignature(licence, " ", secret))
    }

    @Test
    fun unwrapDekOpensAKeyWrappedWithTheDevicePublicKey() {
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(LicensePlatformBridge.deviceBinding().publicKeyBase64)),
        )
        // OAEP with SHA-256 as the main digest and MGF1 over SHA-1 is the parameter set that
        // unwrapDek has to open.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            publicKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT),
        )
        // 32 bytes with the values 0 to 31, a key whose round trip is easy to compare.
        val dek = ByteArray(32) { it.toByte() }
        val wrapped = Base64.getEncoder().encodeToString(cipher.doFinal(dek))

        assertArrayEquals(dek, LicensePlatformBridge.unwrapDek(wrapped))
        // Empty input and a Base64 value that the device key cannot open both give an empty array,
        // not an exception.
        assertEquals(0, LicensePlatformBridge.unwrapDek("").size)
        assertEquals(0, LicensePlatformBridge.unwrapDek("bm90IGEgd3JhcHBlZCBrZXk=").size)
    }

    @Test
    fun identityIsTheAppPackageAndTheDeviceThumbprint() {
        // The licence identity is the running app's package name plus the thumbprint that
        // deviceBinding reports.
        assertEquals(RuntimeEnvironment.getApplication().packageName, LicensePlatformBridge.bundleIdentifier())
        assertEquals(LicensePlatformBridge.deviceBinding().thumbprint, LicensePlatformBridge.deviceThumbprint())
    }
}

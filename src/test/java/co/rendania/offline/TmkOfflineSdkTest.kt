package co.rendania.offline

import co.rendania.offline.TmkOfflineSdk.AuthStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.keystore.AndroidKeyStoreProvider
import java.io.File
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TmkOfflineSdkTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun initialize() {
        AndroidKeyStoreProvider.install()
        TmkOfflineSdk.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun deviceBindingIsTheKeystoreKeyAndItsThumbprint() {
        val binding = TmkOfflineSdk.getDeviceBinding()
        val publicKey = Base64.getDecoder().decode(binding.publicKeyBase64)
        // The thumbprint is the lowercase hex SHA-256 of the encoded public key. A second call
        // must return an equal binding, so the same key is reused rather than a new one made.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(publicKey).hex(), binding.thumbprint)
        assertEquals(binding, TmkOfflineSdk.getDeviceBinding())
    }

    @Test
    fun aSignedLicenceIsCheckedButNotGranted() {
        val unsigned = """{"licenseId":"L-1","bundleId":"org.robolectric.default","notAfter":"2027-12-31"}"""
        // dropLast removes the closing brace so that signature becomes the last member, and the
        // MAC covers exactly the unsigned text. The bundleId is the package of Robolectric's
        // default application.
        val licence = unsigned.dropLast(1) + ""","signature":"${hmacSha256(SECRET, unsigned).hex()}"}"""
        val file = folder.newFile("licence.json").apply { writeText(licence) }

        // A good signature still ends in UNSUPPORTED, both from the text and from the file.
        assertEquals(AuthStatus.UNSUPPORTED, TmkOfflineSdk.applyLicenseRawJson(licence, SECRET))
        assertEquals(AuthStatus.UNSUPPORTED, TmkOfflineSdk.applyLicense(file.path, SECRET))
        // Editing the signed text after signing gives SIGNATURE_INVALID.
        assertEquals(
            AuthStatus.SIGNATURE_INVALID,
            TmkOfflineSdk.applyLicenseRawJson(licence.replace("2027", "2099"), SECRET),
        )
        // A missing file gives EMPTY_CONTENT instead of throwing.
        assertEquals(
            AuthStatus.EMPTY_CONTENT,
            TmkOfflineSdk.applyLicense(File(folder.root, "missing.json").path, SECRET),
        )
        // None of these calls leaves a valid licence, and clearAuthState keeps it that way.
        assertFalse(TmkOfflineSdk.hasValidLicense())
        TmkOfflineSdk.clearAuthState()
        assertFalse(TmkOfflineSdk.hasValidLicense())
        assertEquals(
            AuthStatus.UNAUTHORIZED_SCOPE_OR_MODEL,
            TmkOfflineSdk.checkModelAllowed(TmkOfflineSdk.AuthModule.MT, "/models/mt"),
        )
    }

    @Test
    fun enginesNeedALicenceAndAModelDir() {
        val creates = mapOf<String, (String) -> Any>(
            "createAsr" to { dir -> TmkOfflineSdk.createAsr(TmkOfflineSdk.AsrConfig(dir)) },
            "createMt" to { dir -> TmkOfflineSdk.createMt(TmkOfflineSdk.MtConfig(dir)) },
            "createTts" to { dir -> TmkOfflineSdk.createTts(TmkOfflineSdk.TtsConfig(dir)) },
        )
        for ((name, create) in creates) {
            // With no licence, each create throws IllegalStateException naming the call and the
            // status with code 1008. A blank directory throws IllegalArgumentException instead, so
            // the directory check comes before the licence check.
            val refused = assertThrows(IllegalStateException::class.java) { create("/models") }
            assertEquals("$name failed: UNAUTHORIZED_SCOPE_OR_MODEL(1008)", refused.message)
            assertThrows(IllegalArgumentException::class.java) { create(" ") }
        }
    }

    private companion object {
        const val SECRET = "client-secret"
    }
}

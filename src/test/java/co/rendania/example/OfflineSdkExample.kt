/*
 * The example: an app's part under Robolectric, as the README's command runs it. It installs the
 * Android Keystore stand-in (the device's part), then uses only the SDK's public API, printing one
 * "name: value" line a step, and reports each step to the statistics service. Its input comes
 * from system properties; it asserts nothing, and its name keeps it out of the plain test run.
 */
package co.rendania.example

import co.rendania.offline.TmkOfflineSdk
import co.rendania.stat.FTStatManager
import co.rendania.stat.StatServiceFactory
import co.rendania.stat.StatTracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stub.keystore.AndroidKeyStoreProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineSdkExample {
    /**
     * This map keeps insertion order, so the events later sent follow the order of the printed
     * lines. A repeated step name would overwrite its value but keep its first position.
     */
    private val steps = linkedMapOf<String, String>()

    @Test
    fun run() {
        val license = property("license")
        // Unlike the other inputs, clientSecret may be absent. Without it, both licence calls use
        // their one-argument forms.
        val clientSecret: String? = System.getProperty("clientSecret")
        val modelDir = property("modelDir")
        val text = property("text")
        // Sends android.util.Log output, which Robolectric captures, to the console so that SDK
        // log lines appear among the step lines.
        ShadowLog.stream = System.out

        // install adds the provider only when none named AndroidKeyStore is registered yet, so
        // calling it again does nothing.
        AndroidKeyStoreProvider.install()
        TmkOfflineSdk.initialize(RuntimeEnvironment.getApplication())
        val binding = TmkOfflineSdk.getDeviceBinding()
        step("thumbprint", binding.thumbprint)
        step("publicKey", binding.publicKeyBase64)

        // The timing covers both licence calls, including reading the file, and is turned into
        // milliseconds below; for example, 250,000,000 ns gives 250. It is reported as the long
        // task "license".
        val licenseStarted = System.nanoTime()
        val fileStatus = if (clientSecret == null) {
            TmkOfflineSdk.applyLicense(license)
        } else {
            TmkOfflineSdk.applyLicense(license, clientSecret)
        }
        step("applyLicense", fileStatus)
        // The same licence goes in once by path and once as text, so the two results can be
        // compared. A missing file throws here and ends the run.
        val licenseJson = File(license).readText()
        step("applyLicenseRawJson", if (clientSecret == null) {
            TmkOfflineSdk.applyLicenseRawJson(licenseJson)
        } else {
            TmkOfflineSdk.applyLicenseRawJson(licenseJson, clientSecret)
        })
        val licenseMillis = (System.nanoTime() - licenseStarted) / 1_000_000
        step("hasValidLicense", TmkOfflineSdk.hasValidLicense())
        // Prints one line per module, in declaration order, under names such as
        // "checkModelAllowed(MT)".
        for (module in TmkOfflineSdk.AuthModule.entries) {
            step("checkModelAllowed($module)", TmkOfflineSdk.checkModelAllowed(module, modelDir))
        }

        // attempt turns a refused engine into its message, so the run still reaches the statistics
        // steps. use closes each engine even when its work throws.
        step("createAsr", attempt {
            TmkOfflineSdk.createAsr(TmkOfflineSdk.AsrConfig(modelDir)).use { asr ->
                asr.start()
                "state ${asr.state()}".also { asr.stop() }
            }
        })
        step("createMt", attempt {
            TmkOfflineSdk.createMt(TmkOfflineSdk.MtConfig(modelDir)).use { it.translate(text) }
        })
        step("createTts", attempt {
            // generate may return null, and the step then records the text "null".
            TmkOfflineSdk.createTts(TmkOfflineSdk.TtsConfig(modelDir)).use { tts ->
                tts.generate(text)?.let { "${it.samples.size} samples at ${it.sampleRate} Hz" }
            }
        })

        // Only license, clientSecret, modelDir and text are read at the start. dataway and user
        // are read here, so a missing -Ddataway fails after the SDK steps have printed.
        FTStatManager.sdkInit(false, property("dataway"), "example-client-token", "example-app", false, false)
        StatServiceFactory.set(FTStatManager)
        FTStatManager.bindUser(property("user"), null, null)
        for ((name, result) in steps) {
            StatTracker.trackEvent(name, "example_step", hashMapOf("result" to result))
        }
        // fileStatus.name is the enum constant's name, for example "UNSUPPORTED".
        StatTracker.trackLongTask("license", licenseMillis, hashMapOf("result" to fileStatus.name))
        FTStatManager.sendStat()
        println("sendStat: done")
        FTStatManager.unbindUser()

        // clearAuthState runs last, and the printed line shows the licence state it leaves behind.
        TmkOfflineSdk.clearAuthState()
        println("hasValidLicense after clearAuthState: ${TmkOfflineSdk.hasValidLicense()}")
    }

    private fun property(name: String): String =
        System.getProperty(name) ?: throw IllegalArgumentException("-D$name is required")

    private fun step(name: String, value: Any?) {
        println("$name: $value")
        // A null value is recorded as the text "null".
        steps[name] = value.toString()
    }

    /**
     * Only RuntimeException is caught, so other throwables end the run. An exception without a
     * message is reported through toString, which includes its class name.
     */
    private fun attempt(block: () -> Any?): String =
        try {
            block().toString()
        } catch (e: RuntimeException) {
            e.message ?: e.toString()
        }
}

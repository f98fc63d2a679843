/*
 * Wraps a native library for offline speech recognition, machine translation and speech synthesis
 * behind a license check. Callers must call initialize with a Context before the device-binding
 * and license-apply calls. After applying a license, createAsr, createMt and createTts each ask
 * native code for a handle and wrap it in a session object. Each session keeps its handle in an
 * AtomicLong: close swaps it to zero once and frees the native instance, and any later call fails
 * through requireHandle. A zero handle from a create call becomes an exception carrying the
 * AuthStatus read from nativeLastCreateError.
 */
package co.rendania.offline

import android.content.Context
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong

object TmkOfflineSdk {
    const val DEVICE_KEY_TAG = "co.rendania.saas.sdk.device_key"

    /**
     * The library loads when the object is first touched, so every NativeBridge call below runs
     * after it; if the library is missing, that first access fails with an UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("tmk-offline")
    }

    /**
     * nativeValue is the integer handed to nativeAuthCheckModelAllowed; it is internal so callers
     * pass the enum rather than raw numbers.
     */
    enum class AuthModule(internal val nativeValue: Int) {
        ASR(0),
        MT(1),
        TTS(2),
    }

    /**
     * Maps integer results from the native auth and create-error calls; any code not listed falls
     * back to UNKNOWN.
     */
    enum class AuthStatus(val code: Int) {
        SUCCESS(0),
        EMPTY_CONTENT(1001),
        DECRYPT_OR_PARSE_FAILED(1002),
        SIGNATURE_INVALID(1003),
        CLIENT_PACKAGE_OR_DEVICE_MISMATCH(1004),
        MODEL_KEY_EMPTY(1005),
        EXPIRED_OR_NOT_YET_VALID(1006),
        UNSUPPORTED(1007),
        UNAUTHORIZED_SCOPE_OR_MODEL(1008),
        INTERNAL_ERROR(1099),
        UNKNOWN(-1);

        val isSuccess: Boolean
            get() = this == SUCCESS

        companion object {
            /**
             * Linear search over entries: 1006 gives EXPIRED_OR_NOT_YET_VALID, while 42 matches
             * nothing and gives UNKNOWN, whose own code is -1.
             */
            fun fromCode(code: Int): AuthStatus {
                return entries.firstOrNull { it.code == code } ?: UNKNOWN
            }
        }
    }

    /**
     * Volatile so that a flag set by initialize on one thread is seen by requireApplicationContext
     * on another; nothing here resets it to false.
     */
    @Volatile
    private var initialized = false

    data class DeviceBinding(
        val publicKeyBase64: String,
        val thumbprint: String,
    )

    /**
     * Every method except close throws IllegalStateException once the session has been closed.
     */
    interface AsrSession : Closeable {
        fun start()
        fun stop()
        fun cancel()
        fun state(): Int
        fun write(samples: FloatArray)
    }

    private class NativeAsrSession(handle: Long) : AsrSession {
        /**
         * Zero marks a closed session; the AtomicLong lets close race with other threads while
         * destroying the native instance only once.
         */
        private val nativeHandle = AtomicLong(handle)

        override fun start() {
            NativeBridge.nativeAsrStart(requireHandle())
        }

        override fun stop() {
            NativeBridge.nativeAsrStop(requireHandle())
        }

        override fun cancel() {
            NativeBridge.nativeAsrCancel(requireHandle())
        }

        override fun state(): Int {
            return NativeBridge.nativeAsrState(requireHandle())
        }

        override fun write(samples: FloatArray) {
            // Empty buffers return before the handle check, so writing an empty array to a closed
            // session does not throw.
            if (samples.isEmpty()) {
                return
            }
            NativeBridge.nativeAsrWrite(requireHandle(), samples)
        }

        override fun close() {
            // getAndSet makes close idempotent: the first call gets the real handle and destroys
            // it, and later calls get 0 and do nothing.
            val handle = nativeHandle.getAndSet(0L)
            if (handle != 0L) {
                NativeBridge.nativeDestroyAsr(handle)
            }
        }

        private fun requireHandle(): Long {
            val handle = nativeHandle.get()
            check(handle != 0L) { "ASR instance already closed" }
            return handle
        }
    }

    private class NativeMtSession(handle: Long) : MtSession {
        private val nativeHandle = AtomicLong(handle)

        override fun translate(
            text: String,
            multilingual: Boolean,
            srcLang: String?,
            tgtLang: String?
        ): String? {
            // Blank text, including whitespace only, returns null without touching native code,
            // even on a closed session.
            if (text.isBlank()) {
                return null
            }
            return NativeBridge.nativeMtTranslate(
                requireHandle(),
                text,
                multilingual,
                srcLang,
                tgtLang,
            )
        }

        override fun close() {
            val handle = nativeHandle.getAndSet(0L)
            if (handle != 0L) {
                NativeBridge.nativeDestroyMt(handle)
            }
        }

        private fun requireHandle(): Long {
            val handle = nativeHandle.get()
            check(handle != 0L) { "MT instance already closed" }
            return handle
        }
    }

    private class NativeTtsSession(handle: Long) : TtsSession {
        private val nativeHandle = AtomicLong(handle)

        override fun sampleRate(): Int {
            return NativeBridge.nativeTtsSampleRate(requireHandle())
        }

        override fun numSpeakers(): Int {
            return NativeBridge.nativeTtsNumSpeakers(requireHandle())
        }

        /**
         * Returns null for blank text or when native generation yields no sample array.
         */
        override fun generate(text: String, speakerId: Int, speed: Float): TtsAudio? {
            if (text.isBlank()) {
                return null
            }
            // The handle is read once and reused for both native calls, so the reported sample
            // rate comes from the same instance that produced the samples.
            val handle = requireHandle()
            val samples = NativeBridge.nativeTtsGenerate(handle, text, speakerId, speed)
                ?: return null
            return TtsAudio(
                samples = samples,
                sampleRate = NativeBridge.nativeTtsSampleRate(handle),
            )
        }

        override fun close() {
            val handle = nativeHandle.getAndSet(0L)
            if (handle != 0L) {
                NativeBridge.nativeDestroyTts(handle)
            }
        }

        private fun requireHandle(): Long {
            val handle = nativeHandle.get()
            check(handle != 0L) { "TTS instance already closed" }
            return handle
        }
    }

    /**
     * Only the application context is handed on; the flag is set afterwards, so if that call
     * throws, initialized stays false.
     */
    fun initialize(context: Context) {
        LicensePlatformBridge.setApplicationContext(context.applicationContext)
        initialized = true
    }

    fun getDeviceBinding(): DeviceBinding {
        requireApplicationContext()
        return LicensePlatformBridge.deviceBinding()
    }

    /**
     * All four apply overloads throw IllegalStateException before initialize and turn the native
     * integer result into an AuthStatus through fromCode.
     */
    fun applyLicense(licenseFilePath: String): AuthStatus {
        requireApplicationContext()
        return AuthStatus.fromCode(NativeBridge.nativeAuthApply(licenseFilePath, ""))
    }

    fun applyLicense(licenseFilePath: String, clientSecret: String): AuthStatus {
        requireApplicationContext()
        return AuthStatus.fromCode(NativeBridge.nativeAuthApply(licenseFilePath, clientSecret))
    }

    fun applyLicenseRawJson(licenseRawJson: String): AuthStatus {
        requireApplicationContext()
        return AuthStatus.fromCode(NativeBridge.nativeAuthApplyRawJson(licenseRawJson, ""))
    }

    fun applyLicenseRawJson(licenseRawJson: String, clientSecret: String): AuthStatus {
        requireApplicationContext()
        return AuthStatus.fromCode(
            NativeBridge.nativeAuthApplyRawJson(licenseRawJson, clientSecret),
        )
    }

    /**
     * hasValidLicense, clearAuthState and checkModelAllowed call native code directly, without the
     * initialize check the apply methods make.
     */
    fun hasValidLicense(): Boolean {
        return NativeBridge.nativeAuthHasValidLicense()
    }

    fun clearAuthState() {
        NativeBridge.nativeAuthClearState()
    }

    fun checkModelAllowed(module: AuthModule, modelDir: String): AuthStatus {
        return AuthStatus.fromCode(
            NativeBridge.nativeAuthCheckModelAllowed(module.nativeValue, modelDir),
        )
    }

    /**
     * modelDir is rejected with IllegalArgumentException when blank; the optional listener is
     * passed straight to the native create call.
     */
    fun createAsr(config: AsrConfig, listener: AsrListener? = null): AsrSession {
        require(config.modelDir.isNotBlank()) { "modelDir must not be blank" }
        val handle = NativeBridge.nativeCreateAsr(
            config.modelDir,
            config.provider,
            config.debug,
            listener,
        )
        // A zero handle means creation failed and the reason is read back separately, so code 1008
        // yields "createAsr failed: UNAUTHORIZED_SCOPE_OR_MODEL(1008)".
        if (handle == 0L) {
            val status = AuthStatus.fromCode(NativeBridge.nativeLastCreateError())
            throw IllegalStateException("createAsr failed: ${status.name}(${status.code})")
        }
        return NativeAsrSession(handle)
    }

    fun createMt(config: MtConfig): MtSession {
        require(config.modelDir.isNotBlank()) { "modelDir must not be blank" }
        // Arguments are positional, so reordering them here would silently swap same-typed values
        // such as intraThreads and interThreads.
        val handle = NativeBridge.nativeCreateMt(
            config.modelDir,
            config.intraThreads,
            config.interThreads,
            config.executionMode,
            config.provider,
            config.debug,
        )
        if (handle == 0L) {
            val status = AuthStatus.fromCode(NativeBridge.nativeLastCreateError())
            throw IllegalStateException("createMt failed: ${status.name}(${status.code})")
        }
        return NativeMtSession(handle)
    }

    fun createTts(config: TtsConfig): TtsSession {
        require(config.modelDir.isNotBlank()) { "modelDir must not be blank" }
        val handle = NativeBridge.nativeCreateTts(
            config.modelDir,
            config.dataDir,
            config.noiseScale,
            config.noiseScaleW,
            config.lengthScale,
            config.stream,
            config.intraThreads,
            config.interThreads,
            config.executionMode,
            config.debug,
            config.provider,
            config.maxNumSentences,
        )
        if (handle == 0L) {
            val status = AuthStatus.fromCode(NativeBridge.nativeLastCreateError())
            throw IllegalStateException("createTts failed: ${status.name}(${status.code})")
        }
        return NativeTtsSession(handle)
    }

    data class AsrConfig(
        val modelDir: String,
        val provider: String? = null,
        val debug: Boolean = false,
    )

    interface AsrListener {
        fun onResult(state: Int, textJson: String?)
        fun onLog(message: String)
    }

    data class MtConfig(
        val modelDir: String,
        val intraThreads: Int = 2,
        val interThreads: Int = 1,
        val executionMode: Int = 0,
        val provider: String? = null,
        val debug: Boolean = false,
    )

    data class TtsConfig(
        val modelDir: String,
        val dataDir: String? = null,
        val noiseScale: Float = 0.667f,
        val noiseScaleW: Float = 0.8f,
        val lengthScale: Float = 1.0f,
        val stream: Boolean = false,
        val intraThreads: Int = 2,
        val interThreads: Int = 1,
        val executionMode: Int = 0,
        val debug: Boolean = false,
        val provider: String? = null,
        val maxNumSentences: Int = 1,
    )

    /**
     * As a data class holding a FloatArray, its generated equals and hashCode compare samples by
     * array reference, not by content.
     */
    data class TtsAudio(
        val samples: FloatArray,
        val sampleRate: Int,
    )

    /**
     * The defaults let callers write translate(text); null srcLang and tgtLang are passed to
     * native code unchanged.
     */
    interface MtSession : Closeable {
        fun translate(
            text: String,
            multilingual: Boolean = false,
            srcLang: String? = null,
            tgtLang: String? = null
        ): String?
    }

    interface TtsSession : Closeable {
        fun sampleRate(): Int
        fun numSpeakers(): Int
        fun generate(text: String, speakerId: Int = 0, speed: Float = 1.0f): TtsAudio?
    }

    /**
     * The flag is checked first, so a missing initialize call fails with a message naming the call
     * to make before the bridge is consulted.
     */
    private fun requireApplicationContext(): Context {
        check(initialized) {
            "TmkOfflineSdk.initialize(context) must be called before using authorization APIs"
        }
        return LicensePlatformBridge.requireApplicationContext()
    }
}

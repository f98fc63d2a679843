/*
 * Declares the JNI entry points for native speech recognition, speech synthesis and translation
 * engines, plus native license handling. Each engine follows a create, use, destroy sequence: the
 * create call returns a native handle as a long, every later call for that engine takes that
 * handle, and the matching destroy call releases it. A failed create can be explained through
 * nativeLastCreateError.
 */
package co.rendania.offline;

/**
 * JNI bridge to the native offline engines.
 */
final class NativeBridge {

    private NativeBridge() {}

    // -------------------- ASR --------------------

    static native long nativeCreateAsr(String modelDir, String provider, boolean debug, TmkOfflineSdk.AsrListener listener);
    static native void nativeAsrStart(long ptr);
    static native void nativeAsrStop(long ptr);
    static native void nativeAsrCancel(long ptr);
    static native int nativeAsrState(long ptr);
    /**
     * Audio goes in as float samples; recognition state is read back as an int through
     * nativeAsrState.
     */
    static native void nativeAsrWrite(long ptr, float[] samples);
    static native void nativeDestroyAsr(long ptr);

    // -------------------- TTS --------------------

    static native long nativeCreateTts(
            String modelDir,
            String dataDir,
            float noiseScale,
            float noiseScaleW,
            float lengthScale,
            boolean stream,
            int intraThreads,
            int interThreads,
            int executionMode,
            boolean debug,
            String provider,
            int maxNumSentences
    );
    static native int nativeTtsSampleRate(long synthPtr);
    static native int nativeTtsNumSpeakers(long synthPtr);
    static native float[] nativeTtsGenerate(long synthPtr, String text, int speakerId, float speed);
    static native void nativeDestroyTts(long synthPtr);

    // -------------------- MT --------------------

    static native long nativeCreateMt(
            String modelDir,
            int intraThreads,
            int interThreads,
            int executionMode,
            String provider,
            boolean debug
    );
    static native String nativeMtTranslate(
            long ptr,
            String text,
            boolean multilingual,
            String sourceLanguageIso,
            String targetLanguageIso
    );
    static native void nativeDestroyMt(long ptr);

    // Error code of the last nativeCreateAsr / nativeCreateTts / nativeCreateMt call
    static native int nativeLastCreateError();

    /**
     * License state lives in native code: it is applied from a file path or raw JSON with a hex
     * transform, queried, cleared, and checked per model id.
     */
    static native int nativeAuthApply(String licensePath, String transformHex);

    /** Apply license from JSON string. */
    static native int nativeAuthApplyRawJson(String payloadJson, String transformHex);

    static native boolean nativeAuthHasValidLicense();

    static native void nativeAuthClearState();

    static native int nativeAuthCheckModelAllowed(int modelId, String clientTypeBase);
}

/*
 * Stand-in for libtmk-offline, the vendor's native engines and licence layer, which can't be had.
 * It holds no engine, no vendor key and no issued binding, so it grants no licence: it checks a
 * licence's form, calls back LicensePlatformBridge.verifySignature as the vendor's library does,
 * and answers UNSUPPORTED to a licence whose signature holds. Every engine create fails with
 * UNAUTHORIZED_SCOPE_OR_MODEL, so the entry points that take an engine handle are not written.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum {
    EMPTY_CONTENT = 1001,
    DECRYPT_OR_PARSE_FAILED = 1002,
    SIGNATURE_INVALID = 1003,
    UNSUPPORTED = 1007,
    UNAUTHORIZED_SCOPE_OR_MODEL = 1008,
    INTERNAL_ERROR = 1099,
};

static volatile jint last_create_error = 0;

/* Index just past the JSON string that opens at text[start], or -1 when it never closes. */
static long skip_string(const char *text, long start) {
    for (long i = start + 1; text[i]; i++) {
        if (text[i] == '\\') {
            if (!text[++i]) return -1;
        } else if (text[i] == '"') {
            return i + 1;
        }
    }
    return -1;
}

/* A copy of the top-level "signature" member's string value, a backslash keeping the character
 * after it; NULL when there is no such member. */
static char *find_signature(const char *text) {
    int depth = 0;
    long i = 0;
    while (text[i]) {
        char ch = text[i];
        if (ch == '"') {
            long end = skip_string(text, i);
            if (end < 0) return NULL;
            long next = end;
            while (isspace((unsigned char) text[next])) next++;
            if (depth == 1 && text[next] == ':' && end - i == 11 && strncmp(text + i, "\"signature\"", 11) == 0) {
                next++;
                while (isspace((unsigned char) text[next])) next++;
                long value_end = text[next] == '"' ? skip_string(text, next) : -1;
                if (value_end < 0) return NULL;
                char *value = malloc(value_end - next);
                if (!value) return NULL;
                long n = 0;
                for (long j = next + 1; j < value_end - 1; j++) {
                    if (text[j] == '\\') j++;
                    value[n++] = text[j];
                }
                value[n] = '\0';
                return value;
            }
            i = end;
            continue;
        }
        if (ch == '{' || ch == '[') depth++;
        if (ch == '}' || ch == ']') depth--;
        i++;
    }
    return NULL;
}

static jint apply_json(JNIEnv *env, jstring json, const char *text, jstring transformHex) {
    if (!text[0]) return EMPTY_CONTENT;
    char *signature = find_signature(text);
    if (!signature) return DECRYPT_OR_PARSE_FAILED;
    jstring jsignature = (*env)->NewStringUTF(env, signature);
    free(signature);
    jclass bridge = (*env)->FindClass(env, "co/rendania/offline/LicensePlatformBridge");
    jmethodID verify = bridge == NULL ? NULL : (*env)->GetStaticMethodID(env, bridge, "verifySignature",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
    if (jsignature == NULL || verify == NULL) {
        (*env)->ExceptionClear(env);
        return INTERNAL_ERROR;
    }
    jboolean valid = (*env)->CallStaticBooleanMethod(env, bridge, verify, json, jsignature, transformHex);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return INTERNAL_ERROR;
    }
    return valid ? UNSUPPORTED : SIGNATURE_INVALID;
}

JNIEXPORT jint JNICALL Java_co_rendania_offline_NativeBridge_nativeAuthApplyRawJson(
        JNIEnv *env, jclass clazz, jstring payloadJson, jstring transformHex) {
    const char *text = (*env)->GetStringUTFChars(env, payloadJson, NULL);
    if (!text) return INTERNAL_ERROR;
    jint status = apply_json(env, payloadJson, text, transformHex);
    (*env)->ReleaseStringUTFChars(env, payloadJson, text);
    return status;
}

JNIEXPORT jint JNICALL Java_co_rendania_offline_NativeBridge_nativeAuthApply(
        JNIEnv *env, jclass clazz, jstring licensePath, jstring transformHex) {
    const char *path = (*env)->GetStringUTFChars(env, licensePath, NULL);
    if (!path) return INTERNAL_ERROR;
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, licensePath, path);
    if (!file) return EMPTY_CONTENT;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    char *text = size > 0 ? malloc(size + 1) : NULL;
    size_t read = text ? fread(text, 1, size, file) : 0;
    fclose(file);
    jint status = EMPTY_CONTENT;
    if (read > 0) {
        text[read] = '\0';
        jstring json = (*env)->NewStringUTF(env, text);
        if (json) status = apply_json(env, json, text, transformHex);
    }
    free(text);
    return status;
}

JNIEXPORT jboolean JNICALL Java_co_rendania_offline_NativeBridge_nativeAuthHasValidLicense(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_co_rendania_offline_NativeBridge_nativeAuthClearState(JNIEnv *env, jclass clazz) {
    /* no licence is ever held, so there is nothing to clear */
}

JNIEXPORT jint JNICALL Java_co_rendania_offline_NativeBridge_nativeAuthCheckModelAllowed(
        JNIEnv *env, jclass clazz, jint modelId, jstring clientTypeBase) {
    return UNAUTHORIZED_SCOPE_OR_MODEL;
}

JNIEXPORT jlong JNICALL Java_co_rendania_offline_NativeBridge_nativeCreateAsr(
        JNIEnv *env, jclass clazz, jstring modelDir, jstring patchFile, jboolean enableLowLevelLog, jobject listener) {
    last_create_error = UNAUTHORIZED_SCOPE_OR_MODEL;
    return 0;
}

JNIEXPORT jlong JNICALL Java_co_rendania_offline_NativeBridge_nativeCreateMt(
        JNIEnv *env, jclass clazz, jstring modelPath, jint threadCount, jint psrcLang, jint ptgtLang,
        jstring clientId, jboolean debug) {
    last_create_error = UNAUTHORIZED_SCOPE_OR_MODEL;
    return 0;
}

JNIEXPORT jlong JNICALL Java_co_rendania_offline_NativeBridge_nativeCreateTts(
        JNIEnv *env, jclass clazz, jstring cfgPath, jstring textFile, jfloat lengthScale, jfloat weight,
        jfloat resistance, jboolean forceTrad, jint pinyinMode, jint batch, jint sampleOutFile,
        jboolean writeSysFile, jstring clientId, jint maxMinute) {
    last_create_error = UNAUTHORIZED_SCOPE_OR_MODEL;
    return 0;
}

JNIEXPORT jint JNICALL Java_co_rendania_offline_NativeBridge_nativeLastCreateError(JNIEnv *env, jclass clazz) {
    return last_create_error;
}

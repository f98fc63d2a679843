/*
 * Verifies a license's HMAC-SHA256 signature, unwraps a data-encryption key with an RSA key held
 * in the Android Keystore, and reports app and device identity to the authorization layer. The
 * application context is stored by setApplicationContext and read by the other methods;
 * bundleIdentifier can also fall back to ActivityThread when nothing was stored. Signature
 * checking removes the top-level "signature" member from the raw license text with a small
 * scanner, so the HMAC covers the exact remaining characters rather than a re-serialized object.
 * The nested DeviceKeyManager loads the keystore and creates its key pair the first time any of
 * its methods runs.
 */
package co.rendania.offline;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared platform helpers used by the authorization layer.
 */
final class LicensePlatformBridge {

    private static final String TAG = "LicensePlatformBridge";

    /**
     * Marked volatile so a context stored on one thread is visible to readers on other threads
     * without locking.
     */
    private static volatile Context applicationContext;

    private LicensePlatformBridge() {}

    static void setApplicationContext(Context context) {
        // Keeps the application-level context, so a short-lived component such as an Activity
        // passed here is not held by this static field; a null argument throws
        // NullPointerException.
        applicationContext = context.getApplicationContext();
    }

    /**
     * Throws when setApplicationContext has not run yet; unlike resolveApplicationContext it never
     * falls back to reflection.
     */
    static Context requireApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("TmkOfflineSdk.initialize(context) must be called before using authorization APIs");
        }
        return context;
    }

    // ── License signature ─────────────────────────────────────────────────────

    static boolean verifySignature(String licenseJson, String signatureBase64, String clientSecret) {
        // A blank signature or secret fails before any HMAC work is done.
        if (signatureBase64 == null || signatureBase64.trim().isEmpty()) return false;
        if (clientSecret == null || clientSecret.trim().isEmpty()) return false;
        // Null when licenseJson is empty, is not an object, is malformed in the scanned part, or
        // has no top-level signature member; all of these reject the license.
        String payload = unsignedLicensePayload(licenseJson);
        if (payload == null) return false;
        try {
            byte[] expected = hmacSha256(clientSecret, payload);
            String signatureHex = signatureBase64.trim();
            // First accepted form is the lowercase hex of the 32-byte HMAC, which is 64
            // characters. The incoming text is lowercased first, so uppercase hex also matches.
            if (MessageDigest.isEqual(
                    hex(expected).getBytes(StandardCharsets.UTF_8),
                    signatureHex.toLowerCase(java.util.Locale.US).getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
            try {
                // Second accepted form is the same 32 raw bytes in Base64. Text that is not valid
                // Base64 throws IllegalArgumentException and is rejected.
                byte[] legacyActual = Base64.decode(signatureHex, Base64.NO_WRAP);
                return MessageDigest.isEqual(expected, legacyActual);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] hmacSha256(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the UTF-8 bytes of the secret exactly as given. Trimming is used only for the
        // emptiness check, so leading or trailing spaces are part of the key.
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255. For example, byte -1 prints
            // "ff" instead of the sign-extended "ffffffff".
            s.append(String.format(java.util.Locale.US, "%02x", b & 0xff));
        }
        return s.toString();
    }

    // ── DEK decryption ────────────────────────────────────────────────────────

    static byte[] unwrapDek(String wrappedDekBase64) throws Exception {
        // A null or empty input, like any unwrap failure below, returns a zero-length array
        // instead of throwing. Callers must treat an empty result as "no key".
        if (wrappedDekBase64 == null || wrappedDekBase64.isEmpty()) {
            Log.w(TAG, "unwrapDek: wrapped DEK is empty");
            return new byte[0];
        }
        try {
            return DeviceKeyManager.unwrapDek(wrappedDekBase64);
        } catch (Exception e) {
            // Only the exception class and message are logged, never key bytes.
            String message = e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage());
            Log.w(TAG, "unwrapDek failed: " + message);
            return new byte[0];
        }
    }

    // ── App / device identity ─────────────────────────────────────────────────

    static String bundleIdentifier() {
        // Returns an empty string when no context can be found at all.
        Context ctx = resolveApplicationContext();
        return ctx == null ? "" : ctx.getPackageName();
    }

    static String deviceThumbprint() throws Exception {
        return DeviceKeyManager.getThumbprint();
    }

    /**
     * Both values come from the same keystore entry, so the thumbprint is the SHA-256 of exactly
     * the encoded public key sent with it.
     */
    static TmkOfflineSdk.DeviceBinding deviceBinding() throws Exception {
        return new TmkOfflineSdk.DeviceBinding(
                DeviceKeyManager.getPublicKeyBase64(),
                DeviceKeyManager.getThumbprint()
        );
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private static Context resolveApplicationContext() {
        // Prefers the stored context. Otherwise it calls ActivityThread.currentApplication through
        // reflection and returns null on any reflection failure or non-Context result.
        Context ctx = applicationContext;
        if (ctx != null) return ctx;
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            if (!(app instanceof Context)) return null;
            return ((Context) app).getApplicationContext();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String unsignedLicensePayload(String licenseJson) {
        if (licenseJson == null || licenseJson.isEmpty()) {
            return null;
        }
        // Example: {"a":1,"signature":"x"} becomes {"a":1}.
        String unsigned = removeTopLevelJsonField(licenseJson, "signature");
        if (unsigned == null) {
            return null;
        }
        // Every "\/" in the remaining text, including inside string values, becomes "/" before
        // hashing. A signer must compute its HMAC over that same form.
        return unsigned.replace("\\/", "/");
    }

    /**
     * Walks the members of the outer object. It deletes the first one whose decoded key equals
     * fieldName, together with one adjoining comma, and keeps every other character, including
     * whitespace. Returns null for non-objects, for "{}", for malformed text before a match, or
     * when the field is absent.
     */
    private static String removeTopLevelJsonField(String json, String fieldName) {
        StringBuilder builder = new StringBuilder(json);
        int index = skipWhitespace(builder, 0);
        if (index >= builder.length() || builder.charAt(index) != '{') {
            return null;
        }
        index = skipWhitespace(builder, index + 1);
        if (index < builder.length() && builder.charAt(index) == '}') {
            return null;
        }

        boolean first = true;
        while (index < builder.length()) {
            int previousComma = -1;
            if (!first) {
                index = skipWhitespace(builder, index);
                // Every member after the first must start with a comma. previousComma records its
                // position so a later match can remove it.
                if (index >= builder.length() || builder.charAt(index) != ',') {
                    return null;
                }
                previousComma = index;
                index = skipWhitespace(builder, index + 1);
            } else {
                index = skipWhitespace(builder, index);
            }

            int fieldStart = index;
            JsonString key = readJsonString(builder, index);
            if (key == null) {
                return null;
            }
            // key.value is the decoded key, so an escaped spelling of the field name still
            // matches.
            index = skipWhitespace(builder, key.endIndex);
            if (index >= builder.length() || builder.charAt(index) != ':') {
                return null;
            }
            index = skipWhitespace(builder, index + 1);
            int valueEnd = skipJsonValue(builder, index);
            if (valueEnd < 0) {
                return null;
            }

            int cursorAfter = skipWhitespace(builder, valueEnd);
            if (fieldName.equals(key.value)) {
                int deleteStart;
                int deleteEnd;
                // The comma is chosen so the object stays well-formed. A later member is cut from
                // its leading comma: {"a":1, "signature":"x"} gives {"a":1}. A leading member is
                // cut through the following comma and its whitespace: {"signature":"x", "a":1}
                // gives {"a":1}. A lone member leaves {}.
                if (previousComma >= 0) {
                    deleteStart = previousComma;
                    deleteEnd = valueEnd;
                } else if (cursorAfter < builder.length() && builder.charAt(cursorAfter) == ',') {
                    deleteStart = fieldStart;
                    deleteEnd = skipWhitespace(builder, cursorAfter + 1);
                } else {
                    deleteStart = fieldStart;
                    deleteEnd = valueEnd;
                }
                builder.delete(deleteStart, deleteEnd);
                return builder.toString();
            }

            index = cursorAfter;
            // Reaching the closing brace means the field is absent, which is reported as null, the
            // same as malformed input.
            if (index < builder.length() && builder.charAt(index) == '}') {
                return null;
            }
            first = false;
        }
        return null;
    }

    private static JsonString readJsonString(CharSequence json, int start) {
        if (start >= json.length() || json.charAt(start) != '"') {
            return null;
        }
        StringBuilder value = new StringBuilder();
        for (int index = start + 1; index < json.length(); index++) {
            char ch = json.charAt(index);
            if (ch == '"') {
                return new JsonString(value.toString(), index + 1);
            }
            if (ch == '\\') {
                index++;
                if (index >= json.length()) {
                    return null;
                }
                char escaped = json.charAt(index);
                switch (escaped) {
                    case '"':
                    case '\\':
                    case '/':
                        value.append(escaped);
                        break;
                    case 'b':
                        value.append('\b');
                        break;
                    case 'f':
                        value.append('\f');
                        break;
                    case 'n':
                        value.append('\n');
                        break;
                    case 'r':
                        value.append('\r');
                        break;
                    case 't':
                        value.append('\t');
                        break;
                    default:
                        return null;
                }
            } else {
                value.append(ch);
            }
        }
        return null;
    }

    private static int skipJsonValue(CharSequence json, int start) {
        if (start >= json.length()) {
            return -1;
        }
        char ch = json.charAt(start);
        if (ch == '"') {
            return skipJsonString(json, start);
        }
        if (ch == '{') {
            return skipBalancedJson(json, start, '{', '}');
        }
        if (ch == '[') {
            return skipBalancedJson(json, start, '[', ']');
        }

        // Numbers, true, false and null end at the first comma, closing bracket or whitespace;
        // their spelling is not checked here.
        int index = start;
        while (index < json.length()) {
            ch = json.charAt(index);
            if (ch == ',' || ch == '}' || ch == ']' || Character.isWhitespace(ch)) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Only the given open/close pair changes depth, and quoted strings are jumped over whole, so
     * brackets inside text are ignored. Returns the index after the matching close, or -1 if input
     * ends first.
     */
    private static int skipBalancedJson(CharSequence json, int start, char open, char close) {
        int depth = 0;
        int index = start;
        while (index < json.length()) {
            char ch = json.charAt(index);
            if (ch == '"') {
                // skipJsonString already returns the index just past the closing quote
                index = skipJsonString(json, index);
                if (index < 0) {
                    return -1;
                }
                continue;
            }
            if (ch == open) {
                depth++;
            } else if (ch == close) {
                depth--;
                if (depth == 0) {
                    return index + 1;
                }
            }
            index++;
        }
        return -1;
    }

    /**
     * Escapes are skipped as two characters without decoding, so \" never ends the string. Returns
     * the index after the closing quote, or -1.
     */
    private static int skipJsonString(CharSequence json, int start) {
        if (start >= json.length() || json.charAt(start) != '"') {
            return -1;
        }
        for (int index = start + 1; index < json.length(); index++) {
            char ch = json.charAt(index);
            if (ch == '"') {
                return index + 1;
            }
            if (ch == '\\') {
                index++;
                if (index >= json.length()) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private static int skipWhitespace(CharSequence text, int index) {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Holds a decoded string and the index just past its closing quote, so the caller can continue
     * scanning.
     */
    private static final class JsonString {
        final String value;
        final int endIndex;

        JsonString(String value, int endIndex) {
            this.value = value;
            this.endIndex = endIndex;
        }
    }

    // ── Device key manager (Android Keystore) ─────────────────────────────────

    private static final class DeviceKeyManager {

        /**
         * Names one persistent keystore entry. Keys wrapped for the pair under this alias can only
         * be unwrapped while it keeps that alias.
         */
        private static final String KEY_ALIAS = "co.rendania.saas.sdk.device_key";
        private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
        private static final String RSA_OAEP_TRANSFORM = "RSA/ECB/OAEPPadding";
        /**
         * Uses SHA-256 as the main digest and SHA-1 inside MGF1. The side that wraps the key must
         * use the same digests, or doFinal fails.
         */
        private static final OAEPParameterSpec OAEP_PARAMS = new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

        /**
         * Loaded once by getOrCreateKeyPair and reused; every method below calls that first, so
         * the field is set before it is read.
         */
        private static KeyStore keyStore;

        static String getThumbprint() throws Exception {
            getOrCreateKeyPair();
            byte[] pub = keyStore.getCertificate(KEY_ALIAS).getPublicKey().getEncoded();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pub);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // %02x on a Byte argument prints the unsigned two-digit form, so this gives 64
            // lowercase hex characters, just like hex().
            for (byte b : digest) sb.append(String.format(java.util.Locale.US, "%02x", b));
            return sb.toString();
        }

        static String getPublicKeyBase64() throws Exception {
            getOrCreateKeyPair();
            byte[] pub = keyStore.getCertificate(KEY_ALIAS).getPublicKey().getEncoded();
            return Base64.encodeToString(pub, Base64.NO_WRAP);
        }

        static byte[] unwrapDek(String wrappedBase64) throws Exception {
            getOrCreateKeyPair();
            // Android Keystore entries take no password, hence null.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
            Cipher cipher = Cipher.getInstance(RSA_OAEP_TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey, OAEP_PARAMS);
            byte[] ciphertext = Base64.decode(wrappedBase64, Base64.DEFAULT);
            return cipher.doFinal(ciphertext);
        }

        /**
         * Synchronized so two first callers cannot both generate a pair. The pair is 2048-bit RSA,
         * limited to OAEP padding with a SHA-256 digest.
         */
        private static synchronized void getOrCreateKeyPair() throws Exception {
            if (keyStore == null) {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
            }
            // An existing pair is reused, so the thumbprint and public key stay the same from call
            // to call.
            if (keyStore.containsAlias(KEY_ALIAS)) return;
            android.security.keystore.KeyGenParameterSpec spec =
                    new android.security.keystore.KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setKeySize(2048)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .setDigests(
                                    KeyProperties.DIGEST_SHA256)
                            .build();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
            kpg.initialize(spec);
            kpg.generateKeyPair();
        }
    }
}

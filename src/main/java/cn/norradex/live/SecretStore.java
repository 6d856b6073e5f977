/*
 * Keeps per-field secrets in a private preferences file, each value encrypted with AES-GCM under a
 * key held in the Android Keystore and bound to its field name as associated data. save, load and
 * clear are synchronized on the instance. Each encryption or decryption gets its key through
 * key(), which creates the key on first use. Stored values have the form base64(iv) + ":" +
 * base64(ciphertext with tag).
 */
package cn.norradex.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores local secrets in app-private preferences, encrypted with an Android Keystore key. */
final class SecretStore {
    private static final String ALIAS = "norradex-local-secrets";
    private final SharedPreferences prefs;

    SecretStore(Context context) {
        prefs = context.getSharedPreferences("local-secrets", Context.MODE_PRIVATE);
    }

    /**
     * Loads the keystore with no stream. It returns the key already stored under ALIAS, or else
     * generates an AES key limited to GCM without padding, so every later call reuses that same
     * key.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    synchronized void save(String field, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a fresh IV for each save. The code reads it
            // back with getIV and stores it beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // Binding the field name as associated data means a value copied under another field
            // name fails authentication in load and comes back as "".
            cipher.updateAAD(field.getBytes(StandardCharsets.UTF_8));
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            String data = Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // commit writes synchronously and reports failure. That failure and any crypto
            // exception all become the single user-facing exception below, with no cause attached.
            if (!prefs.edit().putString(field, iv + ":" + data).commit()) throw new IllegalStateException();
        } catch (Exception e) {
            throw new IllegalStateException("无法加密保存，请检查手机存储后重试");
        }
    }

    synchronized String load(String field) {
        // A missing field and a stored empty string both return "" without opening the keystore.
        String value = prefs.getString(field, "");
        if (value.isEmpty()) return "";
        try {
            // Base64 never contains a colon, so the first colon separates IV from data. With no
            // colon, parts[1] throws and the catch returns "", as it also does for a tag mismatch,
            // a different field name or a missing key.
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(field.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    synchronized void clear(String field) {
        // Removal is committed synchronously, and a failed write raises an exception with a
        // user-facing message rather than passing silently.
        if (!prefs.edit().remove(field).commit()) throw new IllegalStateException("无法清除已保存的密钥，请重试");
    }
}

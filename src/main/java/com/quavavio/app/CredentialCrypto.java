package com.quavavio.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts the passwords of password cards with AES-256-GCM under a key that never leaves the
 * device's AndroidKeyStore, so no Context is needed. A payload is "xc1:" followed by the Base64
 * of a 12-byte IV and the ciphertext with its 16-byte tag.
 */
final class CredentialCrypto {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "xnotes_credentials_v1";
    private static final String PREFIX = "xc1:";
    private static final String TRANSFORM = "AES/GCM/NoPadding";

    private CredentialCrypto() {}

    /** Returns the payload; throws IllegalStateException when the device key can't be used. */
    static String encrypt(Context context, String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            if (iv == null || iv.length != 12) throw new java.security.GeneralSecurityException("IV size");
            ByteBuffer out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed);
            return PREFIX + Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt the password", e);
        }
    }

    /** Returns the text, or "" for a payload that is empty, damaged, foreign or under another key. */
    static String decrypt(Context context, String payload) {
        if (payload == null || !payload.startsWith(PREFIX)) return "";
        try {
            byte[] raw = Base64.decode(payload.substring(PREFIX.length()), Base64.NO_WRAP);
            if (raw.length < 12 + 16) return "";
            SecretKey key = key(false);
            if (key == null) return "";
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, raw, 0, 12));
            return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static synchronized SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}

/*
 * Stand-in for the maker's library class com.zalvono.sylib.security.KeyStoreHelper (not served by
 * any registry): encrypts strings with AES-GCM under a key made once and kept in the app's private
 * storage, since Android's key store isn't there under Robolectric.
 */
package com.zalvono.sylib.security;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreHelper {

    private static final String KEY_FILE = "keystore_helper.key";
    private static final int IV_SIZE = 12;

    private static KeyStoreHelper sDefault;

    private final SecretKey key;

    public static synchronized void initDefaultSingleton(Context context) {
        sDefault = new KeyStoreHelper(context);
    }

    public static synchronized KeyStoreHelper getDefaultSingleton() {
        return sDefault;
    }

    private KeyStoreHelper(Context context) {
        File file = new File(context.getFilesDir(), KEY_FILE);
        try {
            if (!file.exists()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(generator.generateKey().getEncoded());
                }
            }
            key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the key", e);
        }
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ByteBuffer.allocate(IV_SIZE + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fails with an exception on text this helper didn't make.
     */
    public String decrypt(String cipherText) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(cipherText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        if (data.length <= IV_SIZE) {
            throw new GeneralSecurityException("Not encrypted by this helper");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_SIZE));
        return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
    }
}

/*
 * Encrypts and decrypts text with AES-256 in GCM mode. getSecretKeyBase64 makes a random key.
 * Encryption draws a fresh 12-byte nonce and stores it in front of the cipher text as one Base64
 * string, and decryption splits that string at the same nonce length. Both directions go through
 * crypt, which turns security exceptions into IllegalArgumentException.
 */
package com.aliyun.migration.teleport.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * AES-256 (GCM) encryption of secrets kept at rest. Keys and cipher texts are Base64; a cipher text carries its
 * random nonce in front.
 */
public class PasswordUtil {

    /**
     * This is the 96-bit nonce length GCM is usually used with, and decryptWithAes256 relies on it
     * to find where the cipher text starts.
     */
    private static final int NONCE_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new random 256-bit key, Base64.
     */
    public static String getSecretKeyBase64() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static EncryptEntity encryptWithAes256(String text, String keyBase64) {
        byte[] nonce = new byte[NONCE_LENGTH];
        // Each call draws a new nonce, so encrypting the same text twice gives different output.
        RANDOM.nextBytes(nonce);
        byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, keyBase64, nonce, text.getBytes(StandardCharsets.UTF_8));
        // The stored bytes are the nonce, then the cipher text with the 16-byte tag that GCM
        // appends. For example, a 5-byte text gives 12 + 5 + 16 = 33 bytes before Base64.
        return new EncryptEntity(Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(NONCE_LENGTH + cipherText.length).put(nonce).put(cipherText).array()));
    }

    /**
     * The text back; IllegalArgumentException for a wrong key or a changed cipher text.
     */
    public static String decryptWithAes256(String encryptContent, String keyBase64) {
        byte[] content = Base64.getDecoder().decode(encryptContent);
        // The first 12 bytes are the nonce, and the rest, tag included, goes to the cipher, which
        // checks the tag. A value shorter than 12 bytes makes copyOfRange throw
        // IllegalArgumentException.
        return new String(crypt(Cipher.DECRYPT_MODE, keyBase64, Arrays.copyOf(content, NONCE_LENGTH),
                Arrays.copyOfRange(content, NONCE_LENGTH, content.length)), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, String keyBase64, byte[] nonce, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key must decode to 16, 24 or 32 bytes for AES, or init fails with a
            // GeneralSecurityException. The 128-bit tag length matches what encryption appended.
            cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(keyBase64), "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The result of an encryption.
     */
    @Data
    @AllArgsConstructor
    public static class EncryptEntity {

        private String encryptContent;
    }
}

/*
 * Wraps a random 32-byte AES photo key under a key derived from a password with
 * PBKDF2-HMAC-SHA256, and encrypts or decrypts photo bytes under that photo key with AES-GCM.
 * create makes and wraps a new key, unlock re-derives the password key to unwrap it, and rewrap
 * stores an existing key under a new password. Every encryption draws a fresh 12-byte nonce from
 * one shared SecureRandom, so callers must keep each nonce alongside its ciphertext.
 */
package com.seltalia.pondy;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Password-wrapped photo keys for the Private album. */
public final class PhotoVault {
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes.
     */
    public static final int MAX_IMAGE_BYTES = 25 * 1024 * 1024;
    /**
     * 700 KiB, which is 716,800 bytes per chunk.
     */
    public static final int CHUNK_BYTES = 700 * 1024;

    /**
     * derive uses this count both when wrapping and when unwrapping, and VaultData does not record
     * it, so changing it stops existing wrapped keys from unlocking.
     */
    private static final int ITERATIONS = 310000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PhotoVault() {
    }

    /**
     * Returns the plaintext key in dataKey as well as its wrapped form, so the caller can use it
     * at once; the derived password key is zeroed once wrapping is done.
     */
    public static VaultData create(String password) throws Exception {
        byte[] salt = random(16);
        byte[] key = random(32);
        byte[] nonce = random(12);
        byte[] derived = derive(password, salt);
        byte[] wrapped = crypt(Cipher.ENCRYPT_MODE, derived, nonce, key);
        Arrays.fill(derived, (byte) 0);
        return new VaultData(salt, nonce, wrapped, key);
    }

    /**
     * A wrong password yields a different derived key, so the GCM tag check in doFinal throws
     * instead of returning bytes; the finally block zeroes the derived key on both paths.
     */
    public static byte[] unlock(String password, VaultData vault) throws Exception {
        byte[] derived = derive(password, vault.salt);
        try {
            return crypt(Cipher.DECRYPT_MODE, derived, vault.nonce, vault.wrappedKey);
        } finally {
            Arrays.fill(derived, (byte) 0);
        }
    }

    /**
     * Fresh salt and nonce keep the new wrap independent of the old one, and dataKey is a clone,
     * so the caller may zero photoKey afterwards.
     */
    public static VaultData rewrap(String newPassword, byte[] photoKey) throws Exception {
        byte[] salt = random(16);
        byte[] nonce = random(12);
        byte[] derived = derive(newPassword, salt);
        byte[] wrapped = crypt(Cipher.ENCRYPT_MODE, derived, nonce, photoKey);
        Arrays.fill(derived, (byte) 0);
        return new VaultData(salt, nonce, wrapped, photoKey.clone());
    }

    /**
     * The ciphertext is the photo length plus a 16-byte GCM tag.
     */
    public static EncryptedPhoto encryptPhoto(byte[] key, byte[] photo) throws Exception {
        byte[] nonce = random(12);
        return new EncryptedPhoto(nonce, crypt(Cipher.ENCRYPT_MODE, key, nonce, photo));
    }

    public static byte[] decryptPhoto(byte[] key, byte[] nonce, byte[] encrypted) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, key, nonce, encrypted);
    }

    /**
     * Rejects null or passwords under 10 characters before any crypto runs; 256 bits gives a
     * 32-byte AES-256 key.
     */
    private static byte[] derive(String password, byte[] salt) throws Exception {
        if (password == null || password.length() < 10) {
            throw new IllegalArgumentException("Use at least 10 characters for the private album password.");
        }
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // Clears the password copy held inside the spec, even when derivation throws.
            spec.clearPassword();
        }
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        RANDOM.nextBytes(data);
        return data;
    }

    private static byte[] crypt(int mode, byte[] key, byte[] nonce, byte[] data) throws Exception {
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, secretKey, new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }

    /**
     * salt, nonce and wrappedKey are what unlock needs; dataKey is null when built with the
     * three-argument constructor.
     */
    public static final class VaultData {
        public final byte[] salt;
        public final byte[] nonce;
        public final byte[] wrappedKey;
        public final byte[] dataKey;

        public VaultData(byte[] salt, byte[] nonce, byte[] wrappedKey) {
            this(salt, nonce, wrappedKey, null);
        }

        public VaultData(byte[] salt, byte[] nonce, byte[] wrappedKey, byte[] dataKey) {
            this.salt = salt;
            this.nonce = nonce;
            this.wrappedKey = wrappedKey;
            this.dataKey = dataKey;
        }
    }

    public static final class EncryptedPhoto {
        public final byte[] nonce;
        public final byte[] bytes;

        public EncryptedPhoto(byte[] nonce, byte[] bytes) {
            this.nonce = nonce;
            this.bytes = bytes;
        }
    }
}

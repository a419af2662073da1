/*
 * Plain JUnit checks of PhotoVault, with no Android runtime: a data key that unlocks only with the
 * password it was made or rewrapped with, a refused short password, and photo encryption that
 * round-trips but rejects altered bytes.
 */
package com.seltalia.pondy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PhotoVaultTest {
    @Test
    public void passwordCreatesUnlocksAndChanges() throws Exception {
        PhotoVault.VaultData vault = PhotoVault.create("first password");
        // Rebuilt from salt, nonce and wrapped key only, so unlocking cannot use the dataKey
        // field.
        byte[] key = PhotoVault.unlock("first password", new PhotoVault.VaultData(vault.salt, vault.nonce, vault.wrappedKey));
        assertArrayEquals(vault.dataKey, key);
        assertThrows(Exception.class, () -> PhotoVault.unlock("other password", vault));

        PhotoVault.VaultData changed = PhotoVault.rewrap("second password", key);
        assertArrayEquals(key, PhotoVault.unlock("second password", changed));
        assertThrows(Exception.class, () -> PhotoVault.unlock("first password", changed));
        // A nine-character password is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PhotoVault.create("nine char"));
    }

    @Test
    public void photosDecryptAndAlteredBytesAreRefused() throws Exception {
        byte[] key = PhotoVault.create("album password").dataKey;
        byte[] photo = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        PhotoVault.EncryptedPhoto sealed = PhotoVault.encryptPhoto(key, photo);
        assertArrayEquals(photo, PhotoVault.decryptPhoto(key, sealed.nonce, sealed.bytes));
        // Flipping one bit of the first byte makes decryption throw instead of returning altered
        // data.
        sealed.bytes[0] ^= 1;
        assertThrows(Exception.class, () -> PhotoVault.decryptPhoto(key, sealed.nonce, sealed.bytes));
    }
}

package talvator.DMRTAK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM for radio payloads. The key is the SHA-256 of the passphrase. Output is a random
 * 12-byte nonce, then the ciphertext with its 16-byte tag: 28 bytes more than the input, the
 * overhead the encoder budgets for. A wrong passphrase or altered data fails the tag check and
 * decrypt throws.
 */
public class AesDecryptor {
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static byte[] encrypt(byte[] data, String passphrase) throws Exception {
        byte[] nonce = new byte[NONCE_LENGTH];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, passphrase, nonce).doFinal(data);
        byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
        return out;
    }

    public static byte[] decrypt(byte[] data, String passphrase) throws Exception {
        byte[] nonce = Arrays.copyOf(data, NONCE_LENGTH);
        return cipher(Cipher.DECRYPT_MODE, passphrase, nonce)
                .doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
    }

    private static Cipher cipher(int mode, String passphrase, byte[] nonce) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(passphrase.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        return cipher;
    }
}

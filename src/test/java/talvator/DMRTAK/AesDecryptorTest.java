/*
 * Checks that AesDecryptor.encrypt and decrypt round-trip a short UTF-8 text under one passphrase,
 * and that a different passphrase or a flipped bit in the sealed bytes makes decrypt throw.
 */
package talvator.DMRTAK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AesDecryptorTest {
    private static final byte[] PLAIN = "a TAK packet".getBytes(StandardCharsets.UTF_8);

    @Test
    public void decryptGivesBackWhatEncryptMadeWithTheSamePassphrase() throws Exception {
        byte[] sealed = AesDecryptor.encrypt(PLAIN, "radio pass");
        // The sealed output is 28 bytes longer than its input, so the 12 bytes of "a TAK packet"
        // become 40.
        assertEquals(PLAIN.length + 28, sealed.length);
        assertArrayEquals(PLAIN, AesDecryptor.decrypt(sealed, "radio pass"));
    }

    @Test
    public void anotherPassphraseOrAlteredDataFails() throws Exception {
        byte[] sealed = AesDecryptor.encrypt(PLAIN, "radio pass");
        assertThrows(Exception.class, () -> AesDecryptor.decrypt(sealed, "other pass"));
        // Flipping the low bit of the last sealed byte is enough to make decrypt throw.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(Exception.class, () -> AesDecryptor.decrypt(sealed, "radio pass"));
    }
}

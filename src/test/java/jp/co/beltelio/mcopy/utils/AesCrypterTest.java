package jp.co.beltelio.mcopy.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native AES library against AESUtils' Java path. Run under Robolectric like the print tests,
 * so that the library is loaded by one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class AesCrypterTest {
    @Test
    public void nativeCipherIsAesCbcPkcs5() {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        byte[] plain = "a zipped page, longer than one AES block".getBytes(StandardCharsets.UTF_8);

        byte[] sealed = AESUtils.AesCrypter.EncryptNative(key, iv, plain);
        assertArrayEquals(plain, AESUtils.decryptBytes(sealed, key, iv));
        assertArrayEquals(plain, AESUtils.AesCrypter.DecryptNative(key, iv, sealed));

        assertNull(AESUtils.AesCrypter.DecryptNative(key, iv, Arrays.copyOf(sealed, sealed.length - 1)));
        assertNull(AESUtils.AesCrypter.EncryptNative(new byte[5], iv, plain));
    }
}

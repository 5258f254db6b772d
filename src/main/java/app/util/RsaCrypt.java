/*
 * Creates RSA key pairs and decrypts RSA data with a private key. Failures are logged and returned
 * as null instead of thrown.
 */
package app.util;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA暗号化・復号を行うクラス
 */
public class RsaCrypt {
    public static final String TAG = AppLog.formatTag("RSACryptUtils");

    /**
     * Generate Key Pair RSA
     * 
     * @return 生成した鍵ペア。失敗した場合はnull。
     */
    public static KeyPair generateKeyPair() {
        // Generate Key Pair RSA
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            SecureRandom sr = new SecureRandom();
            // 2048-bit keys seeded from a new SecureRandom. null is returned only if no provider
            // offers RSA.
            int keySize = 2048;
            kpg.initialize(keySize, sr);
            return kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            AppLog.logWarnWithError(TAG, "" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 秘密鍵で復号した結果を返す
     * 
     * @param data 秘密鍵で復号する対象のデータ。
     * @param privateKey 秘密鍵情報
     * @return  復号データ。何か失敗した場合はnull。
     */
    public static byte[] decryptWithPrivateKey(byte[] data, PrivateKey privateKey) {
        try {
            // PKCS#1 v1.5 padding. The input must be one RSA block, 256 bytes for a 2048-bit key;
            // other input or a mismatched key ends in a catch. All these failures return null, so
            // a caller cannot tell which step failed.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            AppLog.logWarnWithError(TAG, "" + e.getMessage(), e);
        } catch (BadPaddingException e) {
            AppLog.logWarnWithError(TAG, "" + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            AppLog.logWarnWithError(TAG, "" + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logWarnWithError(TAG, "" + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            AppLog.logWarnWithError(TAG, "" + e.getMessage(), e);
        }
        return null;
    }
}

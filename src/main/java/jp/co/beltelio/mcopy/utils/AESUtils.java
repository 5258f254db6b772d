/*
 * Encrypts and decrypts data with AES, either through a bundled native library or through the Java
 * Cipher API in CBC mode with PKCS5 padding. The native file methods read the whole source into
 * memory, pass it to native code and write the result, turning an OutOfMemoryError into
 * FileTooLargeException and a null native result into false. decryptStreamFile instead streams
 * through a CipherInputStream and polls a ResultProvider between blocks so a running process can
 * stop early. The byte-array methods log checked crypto failures and return null; callers always
 * supply the key and IV, and no state is kept between calls.
 */
package jp.co.beltelio.mcopy.utils;

import app.util.AppLog;
import app.util.FileHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.exception.FileTooLargeException;

public class AESUtils {

    public static final String TAG = AppLog.formatTag(AESUtils.class.getSimpleName());

    /**
     * Lets a long-running decrypt ask its owner whether the process flag is set, which is read as
     * a cancel request.
     */
    public interface ResultProvider {

        DFEProcessResultsType getResult();
    }

    /**
     * The static initializer runs on the first use of this class, so a missing "aescrypter"
     * library surfaces as an UnsatisfiedLinkError at that first call rather than at app start.
     */
    public static class AesCrypter {
        static {
            System.loadLibrary("aescrypter");
        }

        public native static byte[] EncryptNative(byte[] pKeyBytes ,
                                                  byte[] pIvParameterBytes ,
                                                  byte[] pPlainBytes);


        public native static byte[] DecryptNative(byte[] pKeyBytes ,
                                                  byte[] pIvParameterBytes ,
                                                  byte[] pCipherBytes);
    }


    /**
     * Returns false when the native code yields null, otherwise whatever writeBytes reports; the
     * whole file must fit in memory together with its encrypted copy.
     */
    public static boolean encryptFileNative(String pSrc , String pDst ,
                                            byte[] pKey , byte[] pIVPara) throws FileTooLargeException {
        byte[] buf;
        try {
            buf = FileHelper.readFileBytes(pSrc);
        } catch (OutOfMemoryError e) {
            AppLog.logWarnWithError(TAG, "" , e);
            // Wraps the memory failure so callers can report the file as too large instead of
            // crashing.
            throw new FileTooLargeException(e);
        }

        byte[] ret = AesCrypter.EncryptNative(pKey,pIVPara,buf);
        if(ret==null)
        {
            return false;
        }
        else
        {
            return FileHelper.writeBytes(pDst,ret);
        }
    }

    /**
     * Same flow as encryptFileNative, with an extra null check on the bytes read before they reach
     * native code.
     */
    public static boolean decryptFileNative(String pSrc , String pDst ,
                                            byte[] pKey , byte[] pIVPara) throws FileTooLargeException {
        byte[] buf;
        try {
            buf = FileHelper.readFileBytes(pSrc);
        } catch (OutOfMemoryError e) {
            AppLog.logWarnWithError(TAG ,"" , e);
            throw new FileTooLargeException(e);
        }
        if(buf==null)
        {
            return false;
        }
        byte[] ret= AesCrypter.DecryptNative(pKey,pIVPara,buf);
        if(ret==null)
        {
            return false;
        }
        else
        {
            return FileHelper.writeBytes(pDst,ret);
        }
    }
    /**
     * A null provider means the caller never cancels.
     */
    public static boolean isCancelled(ResultProvider provider) {
        return provider != null && provider.getResult().isProcessFlag();
    }

    /**
     * Returns true when the loop ends, including when it stopped early on cancellation, so the
     * destination may then hold only part of the plaintext; any listed exception is logged and
     * gives false.
     */
    public static boolean decryptStreamFile(ResultProvider provider,
                                      String srcFile,
                                      String dstFile,
                                      byte[] key,
                                      byte[] iv) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParam);

            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);

            CipherInputStream cis = new CipherInputStream(fis, cipher);

            // Reads in 8-byte chunks, so the cancel flag is checked after every chunk written.
            int size = 8;
            byte[] buff = new byte[size];
            int readSize;
            // stops early once the provider reports the process as cancelled
            while ((readSize = cis.read(buff)) != -1 && !isCancelled(provider)) {
                fos.write(buff, 0, readSize);
            }
            fos.flush();
            fos.close();
            cis.close();
            return true;

        } catch (NoSuchAlgorithmException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (InvalidKeyException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (FileNotFoundException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (IOException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } finally {
            // Closing again after a normal close does nothing; on an error path this releases
            // whichever of the two files was opened.
            try {
                if (fos != null) fos.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                AppLog.logWarnWithError(TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * With PKCS5 padding the output is always the next multiple of 16 above the input length, e.g.
     * 20 bytes give 32 and 16 bytes give 32.
     */
    public static byte[] encryptBytes(byte[] src, byte[] key, byte[] iv) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParam);
            // A key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, fails in init
            // and ends in the null return below.
            return cipher.doFinal(src);
        } catch (InvalidKeyException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (BadPaddingException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Unlike encryptBytes, the key and IV specs are built outside the try, though in both methods
     * unchecked exceptions from them reach the caller.
     */
    public static byte[] decryptBytes(byte[] src, byte[] key, byte[] iv) {
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParam = new IvParameterSpec(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParam);
            // A wrong key or IV usually shows up here as BadPaddingException, and ciphertext whose
            // length is not a multiple of 16 as IllegalBlockSizeException; both give null.
            return cipher.doFinal(src);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (InvalidKeyException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        } catch (BadPaddingException e) {
            AppLog.logWarnWithError(TAG, e.getMessage(), e);
        }
        return null;
    }

}

/*
 * Supplies SHA-256 digests and fixed-size zero padding to the DFE frame builder and response
 * parser.
 */
package app.dfe.protocol;

import app.util.AppLog;
import app.util.BinUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DFEパラメータ作成用ヘルパー
 * 
 */
public class DfeParameterHelper {

	/** ZERO_BYTE(Byte[]) */
	public static final byte[] ZERO_BYTE = BinUtil.hexToBytes("00");

	public static final String TAG = AppLog.formatTag("DFEParameterHelper");

	/**
	 * SHA-256 algorithm apply
	 * 
	 * @param target
	 *            算出対象
	 * @return 結果
	 */
	public static byte[] sha256(byte[] target) {
		// The do/while(false) lets the catch break out with sha256 still null, so a missing
		// SHA-256 provider returns null instead of throwing.
		byte[] sha256 = null;
		do {
			try {
				MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
				md.reset();
				sha256 = md.digest(target);
			} catch (NoSuchAlgorithmException e) {
				AppLog.logWarnWithError(TAG, e.getMessage(), e);
				break;
			}
		} while (false);
		return sha256;
	}

	/**
	 * パディング(ZERO_BYTE)
	 * 
	 * @param source
	 *            設定していく値
	 * 
	 * @param size
	 *            全体のサイズ
	 * 
	 * @return パディングされた値
	 */
	public static byte[] padBytes(byte[] source, int size) {
		// The result is always exactly size bytes: shorter input is zero-filled, e.g. 308 bytes
		// into 512 leaves 204 zero bytes, and input beyond size is dropped.
		byte[] bResult = new byte[size];

		for (int i = 0, length = source.length; i < bResult.length; i++) {
			if (i < length) {
				bResult[i] = source[i];
			} else {
				bResult[i] = ZERO_BYTE[0];
			}
		}
		return bResult;
	}
}

/*
 * Reads hex responses from the DFE service and maps each to a DFEProcessResultsType. parseAesParam
 * takes a response carrying an RSA-encrypted AES key and IV, decrypts it with the private key,
 * checks it against a SHA-256 from computeKeyChecksum and returns the key/IV pair in a
 * DfeAesResult. checkConnectOk validates the FE00 initialization reply and records its service
 * type and scan flag in the AppBean singleton, while checkWriteAvailableResult checks an FE20
 * connection result. Each check returns at the first field that fails, so later fields are not
 * read.
 */
package app.dfe.protocol;

import android.text.TextUtils;

import app.util.AppLog;
import app.util.BinUtil;
import app.util.BytePair;
import app.util.ByteUtils;
import app.util.DebugHelper;
import app.util.RsaCrypt;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;

/**
 * DFEレスポンス解析クラス
 * 
 */
public class DfeResponseParser {

	/**
	 * 暗号化されたレスポンスパラメータから、共通鍵を取得する
	 * 
	 * @param responseData
	 *            サービスから受け取ったレスポンスパラメータ (暗号化された状態)
	 * @param privateKey
	 *            復号化するための秘密鍵
	 * @return AES鍵パラメータと処理結果
	 */
	public static DfeAesResult parseAesParam(String responseData,
			PrivateKey privateKey) {
		// Response layout in hex characters: the first three bytes are not read, 6–10 hold the
		// two-byte encrypted-key length n, then come 2n characters of RSA ciphertext and 64
		// characters of SHA-256. With n = 256 the key spans 10–522 and the hash 522–586. Every
		// failure returns a null pair with an error type.
		AppLog.logInfo(DFEConnectionService.TAG, "=====getAESParam START=====");
		String responceHex;
		String encKeyLenHex;
		int encKeyLen = 0;
		String encKeyHex;
		String sha256HashString;
		byte[] aesKey = {};
		byte[] aesIv = {};

		if (TextUtils.isEmpty(responseData)) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:responceが空");
			return new DfeAesResult(null,
					DFEProcessResultsType.RESULT_ERROR_DECTYPT_AES_KEY);
		}

		AppLog.logInfo(DFEConnectionService.TAG, "responce=>" + responseData);

		// Decoding and re-encoding puts the text in bytesToHex's form, so the received hash later
		// compared as a string has the same letter case as the computed one.
		responceHex = BinUtil.bytesToHex(BinUtil.hexToBytes(responseData));
		AppLog.logInfo(DFEConnectionService.TAG, responceHex);

		encKeyLenHex = responceHex.substring(6, 10);
		AppLog.logInfo(DFEConnectionService.TAG, "hexEncKeyLen=>" + encKeyLenHex);
		encKeyLen = Integer.parseInt(encKeyLenHex, 16);
		AppLog.logInfo(DFEConnectionService.TAG, "encKeyLen=>" + encKeyLen);
		// A response shorter than its stated key length and hash is a key that cannot be read.
		if (responceHex.length() < 74 + encKeyLen * 2) {
			return new DfeAesResult(null,
					DFEProcessResultsType.RESULT_ERROR_DECTYPT_AES_KEY);
		}

		encKeyHex = responceHex.substring(10, 10 + encKeyLen * 2);
		AppLog.logInfo(DFEConnectionService.TAG, "encKey=>" + encKeyHex);
		sha256HashString = responceHex.substring(10 + encKeyLen * 2, 74 + encKeyLen * 2);
		AppLog.logInfo(DFEConnectionService.TAG, "sha256Hash=>" + sha256HashString);

		// AES暗号鍵とIV
		byte[] encryptedKeyWithIv = BinUtil.hexToBytes(encKeyHex);

		// 秘密鍵で復号化
		byte[] decryptedKeyWithIv = RsaCrypt.decryptWithPrivateKey(
				encryptedKeyWithIv, privateKey);
		// A null from RSA decryption is reported with the same result type as a short response.
		if (decryptedKeyWithIv == null) {
			AppLog.logWarn(DFEConnectionService.TAG, "復号化失敗");
			return new DfeAesResult(null,
					DFEProcessResultsType.RESULT_ERROR_DECTYPT_AES_KEY);
		}
		// Decrypted layout: a one-byte IV length, the IV, a one-byte key length and the key, e.g.
		// 10, 16 bytes, 20, 32 bytes.
		String keyWithIv = BinUtil.bytesToHex(decryptedKeyWithIv);
		// 鍵を含むため長さのみ出力
		AppLog.logInfo(DFEConnectionService.TAG, "keyWithIv.length=>" + keyWithIv.length());
		// キーとIVを分離
		int keyCopyPos = 0;
		int ivLen;
		String ivLenHex;
		int keyLen;

		// IVの長さをHex長から取得
		ivLenHex = keyWithIv.substring(keyCopyPos, keyCopyPos + 2);
		ivLen = Integer.parseInt(ivLenHex, 16);
		AppLog.logInfo(DFEConnectionService.TAG, "ivLen=>" + ivLen);
		// Offsets count hex characters, two per byte.
		keyCopyPos += 2;

		// IV取得
		String ivValue = keyWithIv.substring(keyCopyPos, keyCopyPos + ivLen * 2);
		AppLog.logInfo(DFEConnectionService.TAG, "iv=>" + ivValue);
		aesIv = BinUtil.hexToBytes(ivValue);
		// The position now points at the key-length byte: 2 + 16 * 2 = 34 for a 16-byte IV.
		keyCopyPos = keyCopyPos + ivLen * 2;

		String keyLenHex;

		// 鍵の長さをHex長から取得
		keyLenHex = keyWithIv.substring(keyCopyPos, keyCopyPos + 2);
		keyLen = Integer.parseInt(keyLenHex, 16);
		AppLog.logInfo(DFEConnectionService.TAG, "keyLen=>" + keyLen);
		// The key runs from here for keyLen * 2 characters; for a 32-byte key it ends at 36 + 64 =
		// 100, and any characters after it are ignored.
		keyCopyPos += 2;

		// 鍵取得
		String keyValue = keyWithIv.substring(keyCopyPos, keyCopyPos + keyLen * 2);
		// 鍵の値は出力しない
		AppLog.logInfo(DFEConnectionService.TAG, "key.length=>" + keyValue.length());
		aesKey = BinUtil.hexToBytes(keyValue);

		// ハッシュ生成
		byte[] SHA256Hash = computeKeyChecksum(keyValue, keyLen, ivValue, ivLen);
		AppLog.logInfo(DFEConnectionService.TAG, "SHA256ハッシュ=>" + BinUtil.bytesToHex(SHA256Hash));

		// SHA256のチェック
		boolean sha256Validation = BinUtil.bytesToHex(SHA256Hash).equals(sha256HashString);
		// The hash is recomputed from the decrypted IV and key, so only a match with the received
		// hash yields the pair.
		if (sha256Validation == false) {
			return new DfeAesResult(null,
					DFEProcessResultsType.RESULT_ERROR_INVALID_SHA256_HASH);
		}

		// The pair holds the key first and the IV second.
		BytePair aesParam = new BytePair(aesKey, aesIv);
		AppLog.logInfo(DFEConnectionService.TAG, "=====getAESParam END=====");
		return new DfeAesResult(aesParam,
				DFEProcessResultsType.RESULT_CONTINUE_STATUS_SUCCESS);
	}

	/**
	 * 接続結果コマンドを受信したかチェックする
	 * 
	 * @param responseData
	 *            サービスから受信したレスポンス(Hex文字列)
	 * 
	 * @return 受信ができた場合に DFEProcessResultsType#RESULT_CONTINUE_STATUS_SUCCESS
	 *         が返却される
	 */
	public static DFEProcessResultsType checkWriteAvailableResult(
			String responseData) {
		// Works on the raw string, not a re-encoded copy: characters 0–4 must be exactly
		// upper-case "FE20" and 4–6 must be "00"; anything after them is ignored.
		AppLog.logInfo(DFEConnectionService.TAG,
				"=====isWriteAvailableConnectionResultParam START=====");
		String comandIdentifierHex = "";
		String connectionResultHex = "";

		if (TextUtils.isEmpty(responseData)) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:responceが空");
			return DFEProcessResultsType.RESULT_ERROR_RESPONCE_EMPTY;
		}

		comandIdentifierHex = responseData.substring(0, 4);
		AppLog.logInfo(DFEConnectionService.TAG, "COMMAND_IDENTIFIER" + comandIdentifierHex);
		if (!"FE20".equals(comandIdentifierHex)) {
			AppLog.logError(DFEConnectionService.TAG,
					"データ不正:接続結果が書き込まれていないFE20 : "
							+ comandIdentifierHex);
			return DFEProcessResultsType.RESULT_ERROR_STATUS_INVALID_COMMAND_ID;
		}

		// Any result byte other than 00 is a connection failure; its value is only logged.
		connectionResultHex = responseData.substring(4, 6);
		if (!"00".equals(connectionResultHex)) {
			AppLog.logError(DFEConnectionService.TAG, "接続NG:" + connectionResultHex);
			return DFEProcessResultsType.RESULT_ERROR_STATUS_CONNECT_RESULT_ERROR;
		}

		AppLog.logError(DFEConnectionService.TAG, "接続OK:" + connectionResultHex);
		AppLog.logInfo(DFEConnectionService.TAG, "=====isWriteAvailableConnectionResultParam END=====");
		return DFEProcessResultsType.RESULT_CONTINUE_STATUS_SUCCESS;
	}

	/**
	 * DFE初期化要求コマンドの応答結果のチェック
	 * 
	 * @param responseData
	 *            サービスから受信したレスポンスコマンド(Hex文字列)
	 * 
	 * @param serviceType
	 *            検査すべきサービス種別
	 * 
	 * @return 正例の場合は DFEProcessResultsType#INIT_STATUS_SUCCESS が返却される
	 */
	public static DFEProcessResultsType checkConnectOk(String responseData,
			String serviceType) {
		// Layout in hex characters: 0–4 command id FE00, 4–6 service type, 6–10 I/F version, 10–12
		// preparation scan flag. Success needs the service type to equal serviceType, the version
		// to be 0100 (the value createDfeInitializeParameter sends) and the flag to be 00 or 01.
		AppLog.logInfo(DFEConnectionService.TAG, "=====isConnectOK START=====");

		String responceHex = "";
		String commandIdentifierHex = "";
		String dfeServiceTypeHex = "";
		String ifVersionHex = "";
		// 「試しスキャンフラグを取得」

		String dfePreparationScanFlag = "";

		if (TextUtils.isEmpty(responseData)) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:初期状態ではない(responceが空)");
			return DFEProcessResultsType.INIT_ERROR_STATUS_RESPONCE_EMPTY_ERROR;
		}

		AppLog.logInfo(DFEConnectionService.TAG, "responce=>" + responseData);

		// Unlike the other checks, a response that cannot be decoded is reported with the
		// empty-response result type.
		byte[] responseBytes = BinUtil.hexToBytes(responseData);
		if (responseBytes == null) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:初期状態ではない(decode出来ない)");
			return DFEProcessResultsType.INIT_ERROR_STATUS_RESPONCE_EMPTY_ERROR;
		}
		responceHex = BinUtil.bytesToHex(responseBytes);
		AppLog.logInfo(DFEConnectionService.TAG, responceHex);

		// COMMAND_IDENTIFIER //
		commandIdentifierHex = responceHex.substring(0, 4);

		AppLog.logInfo(DFEConnectionService.TAG, "COMMAND_IDENTIFIER=>" + commandIdentifierHex);

		if (!"FE00".equals(commandIdentifierHex)) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:初期状態ではない FE00 : "
					+ commandIdentifierHex);
			return DFEProcessResultsType.INIT_ERROR_STATUS_COMMAND_ID;
		}

		// DFE_SERVICE_TYPE // DFE_Service_Type（サービス種別）
		// (1バイト)
		int COMMAND_TYPE_LENGTH = 2; // Hex2桁
		dfeServiceTypeHex = responceHex.substring(4, 4 + COMMAND_TYPE_LENGTH);
		// 設定
		AppBean.getInstance().setMainStatus(dfeServiceTypeHex);
		AppLog.logInfo(DFEConnectionService.TAG, "DFE_SERVICE_TYPE=>" + dfeServiceTypeHex);

		// The service type is stored in AppBean before this comparison, so a mismatching value is
		// still recorded.
		if (!serviceType.equals(dfeServiceTypeHex)) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:サービスID " + serviceType
					+ " : " + dfeServiceTypeHex);
			return DFEProcessResultsType.INIT_ERROR_STATUS_SERVICE_ID;
		}

		// IF_VERSION // I/Fバージョン(2バイト)
		ifVersionHex = responceHex.substring(6, 10);
		AppLog.logInfo(DFEConnectionService.TAG, "IF_VERSION=>" + ifVersionHex);

		if (!"0100".equals(ifVersionHex)) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:I/Fバージョン相違 0100 : " + ifVersionHex);
			return DFEProcessResultsType.INIT_ERROR_STATUS_IF_VERSION_ID;
		}

		// 試しスキャンフラグを取得
		dfePreparationScanFlag = responceHex.substring(10, 12);

		// 設定
		AppBean.getInstance().setSubStatus(dfePreparationScanFlag);

		// The flag is stored in AppBean before the range check below, so an out-of-range flag is
		// still recorded.
		AppLog.logInfo(DFEConnectionService.TAG, "DFE_PREPARATION_SCAN_FLAG=>" + dfePreparationScanFlag);
		// 有効範囲のチェック
		if (!"00".equals(dfePreparationScanFlag)
				&& !"01".equals(dfePreparationScanFlag)) {
			AppLog.logError(DFEConnectionService.TAG, "データ不正:お試しスキャンフラグ相違 00/01 : "
					+ dfePreparationScanFlag);
			return DFEProcessResultsType.INIT_ERROR_STATUS_PREPARATION_SCAN_FLAG;
		}

		AppLog.logInfo(DFEConnectionService.TAG, "=====isConnectOK END=====");

		return DFEProcessResultsType.INIT_STATUS_SUCCESS;
	}

	/**
	 * check sum(SHA-256)
	 * 
	 * @param keyHex
	 *            鍵データ
	 * @param keyLen
	 *            鍵バイトサイズ
	 * @param ivHex
	 *            IVデータ
	 * @param ivLen
	 *            IVバイトサイズ
	 * @return ハッシュ値
	 */
	public static byte[] computeKeyChecksum(String keyHex, int keyLen,
			String ivHex, int ivLen) {

		// Hash input is the byte 00, a length field, then the IV length, IV, key length and key.
		// For a 16-byte IV and a 32-byte key the inner part is 1 + 16 + 1 + 32 = 50 bytes, whose
		// length is hex "32" before padToFourChars. Lengths come from the caller, not from the hex
		// strings, so parseAesParam passes its decoded length fields.
		byte[] sha256KeyBytes = BinUtil.hexToBytes(keyHex); // 鍵
		// Integer.toHexString gives two digits for lengths 16–255, e.g. 32 gives "20", one byte;
		// lengths below 16 give one digit.
		byte[] sha256KeyLenBytes = BinUtil.hexToBytes(Integer
				.toHexString(keyLen)); // 鍵の長さ
		byte[] sha256IvBytes = BinUtil.hexToBytes(ivHex); // ＩＶ
		byte[] sha256IvLenBytes = BinUtil
				.hexToBytes(Integer.toHexString(ivLen)); // ＩＶの長さ

		// build ivLen + iv + keyLen + keyBytes
		// hash target

		List<byte[]> byteList = new ArrayList<byte[]>();
		byteList.add(sha256IvLenBytes);
		byteList.add(sha256IvBytes);
		byteList.add(sha256KeyLenBytes);
		byteList.add(sha256KeyBytes);
		byte[] hashTarget = ByteUtils.concatByteArrays(byteList);

		// アルゴリズム
		byte[] sha256Algorithm = BinUtil.hexToBytes("00");
		// ハッシュ対象の長さ
		byte[] sha256Length = BinUtil.hexToBytes(DebugHelper
				.padToFourChars(Integer.toHexString(hashTarget.length)));

		byteList.clear();
		byteList.add(sha256Algorithm);
		byteList.add(sha256Length);
		byteList.add(hashTarget);

		return (DfeParameterHelper.sha256(ByteUtils.concatByteArrays(byteList)));
	}

	/**
	 * AES鍵暗号化のレスポンス
	 * 
	 */
	public static class DfeAesResult {

		/**
		 * パラメータ
		 */
		public final BytePair aesKey;

		/**
		 * 処理結果種別
		 */
		public final DFEProcessResultsType resultType;

		/**
		 * @param aesKey
		 * @param resultType
		 */
		public DfeAesResult(BytePair aesKey,
				DFEProcessResultsType resultType) {
			// aesKey is null on every failure path of parseAesParam and set only with
			// RESULT_CONTINUE_STATUS_SUCCESS.
			this.aesKey = aesKey;
			this.resultType = resultType;
		}
	}
}

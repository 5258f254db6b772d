/*
 * Builds the two fixed-size hex request frames sent to the DFE service. The first is an
 * initialization frame carrying the app type, connection number, free space, an optional save
 * directory and the RSA public key. The second is a file-status frame whose status record is
 * AES-encrypted with a key/IV pair supplied by the caller. Each frame turns numbers into
 * fixed-width hex, decodes that hex to bytes, concatenates the parts, appends a SHA-256 digest
 * from DfeParameterHelper and zero-pads the whole to 512 bytes before returning it as hex. The
 * to*Hex helpers set each field's width, and a value too large for its width widens the field
 * instead of being cut.
 */
package app.dfe.protocol;

import app.util.AppLog;
import app.util.BinUtil;
import app.util.BytePair;
import app.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.utils.AESUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * パラメータ作成クラス
 * 
 */
public class DfeParameterBuilder {
	/**
	 * DFE送信ファイル状況通知パラメータ生成
	 * 
	 * @param sendCount
	 *            送信済み件数
	 * @param totalCount
	 *            合計ファイル数
	 * @param sequenceNo
	 *            順序番号
	 * @param aesParam
	 *            AES暗号パラメータ
	 * @param status
	 *            送信状況
	 * @return 送信パラメータ
	 */
	public static String createSendFileStatusRequestParameter(
			int sendCount, int totalCount, int sequenceNo,
			BytePair aesParam, String status) {
		// Frame layout: FE30, a two-byte ciphertext length, the ciphertext, then a 32-byte SHA-256
		// over the plaintext length and plaintext, all zero-padded to 512 bytes. The hash covers
		// the unencrypted record, so the receiver can check it only after decrypting.
		// aesParam.first and aesParam.second are passed in the order
		// DfeResponseParser.parseAesParam stores key and IV.
		AppLog.logInfo(DFEConnectionService.TAG, "=====createSendFileStatusRequestParameter START=====");
		byte[] bCommandId = BinUtil.hexToBytes("FE30");
		byte[] bStatusCountBytes = null;
		byte[] bEncryptionSendStatus = null;
		byte[] bTargetStatusLen = null;
		byte[] bTargetStatusCountBytes = null;
		byte[] bSha256Hash = null;
		byte[] bResult512 = null;

		// The plain record is 9 bytes (status 1, sequence 4, total 2, sent 2) as long as each
		// value fits its width; e.g. status "1", sequence 3, total 10, sent 4 gives 01 00000003
		// 000a 0004.
		bStatusCountBytes = createStatusBytes(status, sequenceNo, totalCount, sendCount);
		AppLog.logInfo(DFEConnectionService.TAG, "SEND_STATUS=>" + BinUtil.bytesToHex(bStatusCountBytes));

		//暗号化
		bEncryptionSendStatus = AESUtils.encryptBytes(bStatusCountBytes, aesParam.first, aesParam.second);
		AppLog.logInfo(DFEConnectionService.TAG, "ENCRYPTION SEND_STATUS=>" + BinUtil.bytesToHex(bStatusCountBytes));

		// A failed encryption yields an empty string rather than a frame, so callers must treat ""
		// as no parameter.
		if (null == bEncryptionSendStatus) {
			return "";
		}

		// 送信状況暗号長
		String sSendStatusLenth = toSendStatusLengthHex(bEncryptionSendStatus.length);
		// Two-byte length of the ciphertext as sent, which can differ from the plaintext length
		// hashed below.
		bTargetStatusLen = BinUtil.hexToBytes(sSendStatusLenth);
		AppLog.logInfo(DFEConnectionService.TAG, "SEND_STATUS_LEN=>" + BinUtil.bytesToHex(bTargetStatusLen));
		// ハッシュ対象送信状況長
		String sCreateSendStatusLenth = toSendStatusLengthHex(bStatusCountBytes.length);
		bTargetStatusCountBytes = BinUtil.hexToBytes(sCreateSendStatusLenth);
		AppLog.logInfo(DFEConnectionService.TAG, "HASH_TARGET_STATUS_LEN=>" + BinUtil.bytesToHex(bTargetStatusCountBytes));


		//SHA256ハッシュ
		List<byte[]> byteListSHA256Target = new ArrayList<byte[]>();
		byteListSHA256Target.add(bTargetStatusCountBytes);
		byteListSHA256Target.add(bStatusCountBytes);
		// Hash input is the 2-byte plaintext length followed by the plaintext, e.g. 0009 plus 9
		// bytes, 11 bytes in all.
		bSha256Hash = DfeParameterHelper.sha256(ByteUtils.concatByteArrays(byteListSHA256Target));

		List<byte[]> byteList = new ArrayList<byte[]>();
		byteList.add(bCommandId);
		byteList.add(bTargetStatusLen);
		byteList.add(bEncryptionSendStatus);
		byteList.add(bSha256Hash);

		// With a 9-byte record the frame is 2 + 2 + ciphertext + 32 bytes, and everything after it
		// up to 512 bytes is zero.
		bResult512 = (DfeParameterHelper.padBytes(ByteUtils.concatByteArrays(byteList), 512));
		String param = BinUtil.bytesToHex(bResult512);

		AppLog.logInfo(DFEConnectionService.TAG, "param=>" + param);
		AppLog.logInfo(DFEConnectionService.TAG, "=====createSendFileStatusRequestParameter END=====");
		return param;
	}

	/**
	 * DFE初期化パラメータ生成
	 * 
	 * @param appType
	 *            アプリ種別
	 * 
	 * @param connectNo
	 *            接続番号
	 * 
	 * @param freeSpace
	 *            空き容量
	 * 
	 * @param publicKey
	 *            RSA公開鍵
	 * 
	 * @param saveDirectory
	 *            保存先ディレクトリ文字列
	 * 
	 * @return encryptedParamString 送信パラメータ
	 * 
	 * 
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public static String createDfeInitializeParameter(String appType,
			int connectNo, long freeSpace, RSAPublicKey publicKey,
			String saveDirectory) throws UnsupportedEncodingException {
		// The result is a 512-byte frame as hex: FE10, the hash target, its 32-byte SHA-256 and a
		// one-byte preparation-scan support flag 01. The hash target is IF version 0100, the app
		// type bytes, a 2-byte connection number and 4-byte free space. After these come a 1-byte
		// directory length (with the UTF-8 directory only for app type "02"), then a 2-byte
		// modulus length, the modulus, a 2-byte exponent length and the exponent. The command id
		// and the trailing flag lie outside the hashed part.
		AppLog.logInfo(DFEConnectionService.TAG, "=====createDfeInitializeParameter START=====");
		String encryptedParamString = "";
		byte[] bIfVersion = BinUtil.hexToBytes("0100");
		// appType is raw hex, so "02" becomes the single byte 0x02; it is also string-compared
		// below and must be exactly "02" for the directory to be sent.
		byte[] bAppType = BinUtil.hexToBytes(appType);
		byte[] bConnectNo = BinUtil.hexToBytes(toConnectNoHex(connectNo));
		// Free space takes 4 bytes, e.g. 1048576 becomes "00100000"; values of 2^32 or more give
		// more than 8 digits and lengthen the field.
		byte[] bFreeSpace = BinUtil.hexToBytes(toHex8Digits(freeSpace));
		byte[] bSavedDirectory = null;
		byte[] bSavedDirectoryLength = null;

		// Only app type "02" carries a directory; saveDirectory is read only on this path, so it
		// must be non-null here and is ignored otherwise.
		if (appType.equals("02")) {
			byte[] data = saveDirectory.getBytes("UTF-8");
			bSavedDirectory = data;

			// for contentLenth "Savedirectory()"
			bSavedDirectoryLength = BinUtil
					.hexToBytes(toHex2Digits(data.length));
		} else {
			// Save以外の場合0バイト
			bSavedDirectoryLength = BinUtil.hexToBytes("00");
		}

		// BigInteger.toByteArray is two's complement, so a modulus with its top bit set gains a
		// leading zero sign byte, e.g. 257 bytes for a 2048-bit key. The length field is computed
		// from the array after the strip below, so it matches the modulus bytes appended, "0100"
		// for 256 bytes.
		byte[] bByteModules = publicKey.getModulus().toByteArray();
		AppLog.logInfo(DFEConnectionService.TAG, "org byteModules.length=>" + bByteModules.length);

		bByteModules = ByteUtils.stripLeadingZeros(bByteModules);
		AppLog.logInfo(DFEConnectionService.TAG, "mod byteModules.length=>" + bByteModules.length);

		// for contentLenth "modules()"
		String sModulesLengthHex = toModulesLengthHex(bByteModules.length);
		byte[] bModulesLength = BinUtil.hexToBytes(sModulesLengthHex);

		// The exponent is sent as toByteArray returns it; the common exponent 65537 encodes as 01
		// 00 01, giving length "0003".
		byte[] bByteExponent = publicKey.getPublicExponent().toByteArray();

		// for contentLenth "Exponent()"
		String sPublicexponentLengthHex = toPublicExponentLengthHex(bByteExponent.length);
		byte[] bPublicExponentLength = BinUtil.hexToBytes(sPublicexponentLengthHex);
		// put bytes
		List<byte[]> byteList = new ArrayList<byte[]>();
		byteList.add(bIfVersion);
		AppLog.logInfo(DFEConnectionService.TAG, "IF_VERSION=>" + BinUtil.bytesToHex(bIfVersion));
		byteList.add(bAppType);
		AppLog.logInfo(DFEConnectionService.TAG, "APP_TYPE=>" + BinUtil.bytesToHex(bAppType));
		byteList.add(bConnectNo);
		AppLog.logInfo(DFEConnectionService.TAG, "CONNECT_NO=>" + BinUtil.bytesToHex(bConnectNo));
		byteList.add(bFreeSpace);
		AppLog.logInfo(DFEConnectionService.TAG, "FREE_SPACE=>" + BinUtil.bytesToHex(bFreeSpace));

		byteList.add(bSavedDirectoryLength);
		AppLog.logInfo(DFEConnectionService.TAG, "SAVE_DIRECTORY_LENGTH=>"
				+ BinUtil.bytesToHex(bSavedDirectoryLength));
		// SAVEの場合だけ
		if (appType.equals("02")) {
			byteList.add(bSavedDirectory);
			AppLog.logInfo(DFEConnectionService.TAG, "SAVE_DIRECTORY=>"
					+ BinUtil.bytesToHex(bSavedDirectory));
		}

		// put bytes
		byteList.add(bModulesLength);
		AppLog.logInfo(DFEConnectionService.TAG, "MODULES_LENGTH=>"
				+ BinUtil.bytesToHex(bModulesLength));

		byteList.add(bByteModules);
		AppLog.logInfo(DFEConnectionService.TAG, "BYTE_MODULES=>"
				+ BinUtil.bytesToHex(bByteModules));

		byteList.add(bPublicExponentLength);
		AppLog.logInfo(DFEConnectionService.TAG, "PUBLICEXPONENT_LENGTH=>"
				+ BinUtil.bytesToHex(bPublicExponentLength));

		byteList.add(bByteExponent);
		AppLog.logInfo(DFEConnectionService.TAG, "BYTE_PUBLICEXPONENT=>"
				+ BinUtil.bytesToHex(bByteExponent));

		// Everything collected so far is the hash target; it is kept as one array because it is
		// both hashed and copied into the frame.
		byte[] bHashTarget = ByteUtils.concatByteArrays(byteList);
		AppLog.logInfo(DFEConnectionService.TAG, "HASH_TARGET=>" + BinUtil.bytesToHex(bHashTarget));

		// The list is reused for the outer frame, so it must be emptied first or the fields would
		// appear twice.
		byteList.clear();

		// calc sha256hash
		byte[] sha256hash = DfeParameterHelper.sha256(bHashTarget);
		AppLog.logInfo(DFEConnectionService.TAG, "SHA256HASH=>" + BinUtil.bytesToHex(sha256hash));

		byte[] bPREPARATION_SCAN_SUPPORT = BinUtil.hexToBytes("01");
		AppLog.logInfo(DFEConnectionService.TAG, "PREPARATION_SCAN_SUPPORT=>"
				+ BinUtil.bytesToHex(bPREPARATION_SCAN_SUPPORT));

		// Entries here follow the frame order. With a 2048-bit key, exponent 65537 and no
		// directory, the hash target is 273 bytes and the content 2 + 273 + 32 + 1 = 308 bytes
		// before padding.
		byteList.add(BinUtil.hexToBytes("FE10")); // INIT
		byteList.add(bHashTarget);
		byteList.add(sha256hash);
		byteList.add(bPREPARATION_SCAN_SUPPORT);

		// padBytes makes the result exactly 512 bytes; with a 2048-bit key a directory longer than
		// 204 bytes pushes the content past 512 and the tail is cut off.
		byte[] bResult512 = (DfeParameterHelper
				.padBytes(ByteUtils.concatByteArrays(byteList), 512));

		encryptedParamString = BinUtil.bytesToHex(bResult512);

		AppLog.logInfo(DFEConnectionService.TAG, "param=>" + encryptedParamString);
		AppLog.logInfo(DFEConnectionService.TAG, "=====createDfeInitializeParameter END=====");

		return encryptedParamString;
	}

	/**
	 * 送信状況バイトを取得する
	 * 
	 * @param status
	 *            送信状況
	 * @param sequenceNo
	 *            順序番号
	 * @param totalCount
	 *            合計件数
	 * @param sendCount
	 *            送信済み件数
	 * @return 作成したバイト情報
	 */
	public static byte[] createStatusBytes(String status, int sequenceNo, int totalCount, int sendCount) {
		// 送信状況
		byte[] bSEND_STATUS = BinUtil.hexToBytes(padToTwoChars(status));
		AppLog.logInfo(DFEConnectionService.TAG, "status=>" + status);
		// 順序番号
		byte[] bSEQUENCE_NO = BinUtil.hexToBytes(toSequenceNoHex(sequenceNo));
		AppLog.logInfo(DFEConnectionService.TAG, "sequenceNo=>" + sequenceNo);
		// 合計ファイル数
		byte[] bTOTAL_COUNT = BinUtil.hexToBytes(toTotalCountHex(totalCount));
		AppLog.logInfo(DFEConnectionService.TAG, "totalCount=>" + totalCount);
		// 送信済み件数
		byte[] bSEND_COUNT = BinUtil.hexToBytes(toSendCountHex(sendCount));
		AppLog.logInfo(DFEConnectionService.TAG, "sendCount=>" + sendCount);

		List<byte[]> byteListStatus = new ArrayList<byte[]>();
		// Order is status, sequence number, total count, sent count; the status frame hashes and
		// encrypts exactly this order. Any value too wide for its field widens it, e.g. a negative
		// count becomes ffffffff, 4 bytes instead of 2.
		byteListStatus.add(bSEND_STATUS);
		byteListStatus.add(bSEQUENCE_NO);
		byteListStatus.add(bTOTAL_COUNT);
		byteListStatus.add(bSEND_COUNT);
		return ByteUtils.concatByteArrays(byteListStatus);
	}

	/**
	 * Left-pads a one-character hex status with "0" ("1" becomes "01", "" becomes "00"); strings
	 * of two or more characters pass unchanged and widen the one-byte field.
	 */
	public static String padToTwoChars(String orig) {
		return (orig.length() < 2) ? StringUtils.leftPad(orig, 2, "0") : orig;
	}

	/**
	 * Connect no hex.
	 * 
	 * @param number
	 *            the number
	 * @return the string
	 */
	public static String toConnectNoHex(int number) {
		// Long.toHexString sign-extends the int, so 258 gives "0102" but -1 gives sixteen f digits
		// rather than eight.
		String hex = Long.toHexString(number);
		if (hex.length() < 4) {
			return StringUtils.leftPad(hex, 4, "0");
		} else {
			return hex;
		}
	}

	/**
	 * Modules length hex.
	 * 
	 * @param number
	 *            the number
	 * @return the string
	 */
	public static String toModulesLengthHex(int number) {
		// Byte count of the modulus as four hex digits, 256 giving "0100".
		String hex = Integer.toHexString(number);
		if (hex.length() < 4) {
			return StringUtils.leftPad(hex, 4, "0");
		} else {
			return hex;
		}
	}

	/**
	 * Public exponent length hex.
	 * 
	 * @param number
	 *            the number
	 * @return the string
	 */
	public static String toPublicExponentLengthHex(int number) {
		// 3 gives "0003", the length for the usual exponent 65537.
		String hex = Integer.toHexString(number);
		if (hex.length() < 4) {
			return StringUtils.leftPad(hex, 4, "0");
		} else {
			return hex;
		}
	}

	/**
	 * Send status length hex.
	 * 
	 * @param number
	 *            the number
	 * @return the string
	 */
	public static String toSendStatusLengthHex(int number) {
		// Used for both the ciphertext and the plaintext lengths in the status frame; 9 gives
		// "0009".
		String hex = Integer.toHexString(number);
		if (hex.length() < 4) {
			return StringUtils.leftPad(hex, 4, "0");
		} else {
			return hex;
		}
	}

	/**
	 * Hex8桁の作成
	 * 
	 * @param number
	 * @return Hex8桁の文字列
	 */
	public static String toHex8Digits(long number) {
		// Long.toHexString treats negatives as unsigned 64-bit, so -1 yields sixteen digits
		// instead of eight.
		String s = Long.toHexString(number);
		if (s.length() < 8) {
			return StringUtils.leftPad(s, 8, "0");
		} else {
			return s;
		}
	}
	
	/**
	 * Hex2桁の作成
	 * 
	 * @param number
	 * @return Hex2桁の文字
	 */
	public static String toHex2Digits(int number) {
		// 5 gives "05" and 255 gives "ff"; 256 gives "100", three digits.
		String s = Integer.toHexString(number);
		if (s.length() < 2) {
			return StringUtils.leftPad(s, 2, "0");
		} else {
			return s;
		}
	}
	
	/**
	 * Send count hex.
	 * 
	 * @param number
	 *            the number
	 * @return the string
	 */
	public static String toSendCountHex(int number) {
		// 4 gives "0004"; counts above 65535 need five or more digits.
		String hex = Integer.toHexString(number);
		if (hex.length() < 4) {
			return StringUtils.leftPad(hex, 4, "0");
		} else {
			return hex;
		}
	}

	/**
	 * Sequence no hex.
	 * 
	 * @param number
	 *            the number
	 * @return the string
	 */
	public static String toSequenceNoHex(int number) {
		// Eight digits give the sequence number 4 bytes: 3 gives "00000003", and a negative int
		// also fills exactly eight digits, e.g. -1 gives "ffffffff".
		String hex = Integer.toHexString(number);
		if (hex.length() < 8) {
			return StringUtils.leftPad(hex, 8, "0");
		} else {
			return hex;
		}
	}

	/**
	 * Total count hex.
	 * 
	 * @param number
	 *            the number
	 * @return the string
	 */
	public static String toTotalCountHex(int number) {
		// 10 gives "000a"; like the other helpers, the digits are lower case.
		String hex = Integer.toHexString(number);
		if (hex.length() < 4) {
			return StringUtils.leftPad(hex, 4, "0");
		} else {
			return hex;
		}
	}
}

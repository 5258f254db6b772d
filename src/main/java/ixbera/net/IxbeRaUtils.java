/*
 * Talks to one fixed network host over HTTP and TCP and turns each exchange into a
 * DFEProcessResultsType. HTTP GETs fetch file lists, a multipart request uploads, and a downloader
 * fetches files; TCP read and write commands return replies whose first 32 hex digits form a
 * header holding length and status fields. The current uploader and downloader sit in static
 * fields so another thread can stop them through shutdownUpload or shutdownDownload; only one of
 * each is tracked at a time. FetchResult pairs a result type with the bytes returned.
 */
package ixbera.net;

import android.text.TextUtils;

import app.util.AppLog;
import app.util.BinUtil;
import app.util.DebugHelper;
import app.util.HttpHelper;
import app.network.transfer.FileDownloader;
import app.network.transfer.MultipartUploader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.ixbera.TCPHelper;

public class IxbeRaUtils {
    public static final String TAG = AppLog.formatTag("IxbeRaUtils");
    // 各アップロードの流れ中に対応する変数
    public static MultipartUploader uploadRequest;
    public static FileDownloader downloadRequest;

    public static class FetchResult {
        public final DFEProcessResultsType resultType;
        public final byte[] data;

        public FetchResult(DFEProcessResultsType resultType, byte[] data) {
            this.resultType = resultType;
            this.data = data;
        }
    }

    /**
     * HTTPレスポンスを取得
     */
    public static FetchResult fetchHttp(final String urlString) throws IOException {
        // A bad URL string throws MalformedURLException, an IOException; connection and read
        // errors also propagate to the caller.
        URL url = new URL(urlString);
        DFEProcessResultsType resultType = DFEProcessResultsType.SCAN_SET_UP_ERROR_DOWNLOAD_LIST_NOT_FOUND;
        byte[] data = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // 接続
            conn.connect();
            final int resp = conn.getResponseCode();
            AppLog.logInfo(TAG , "HttpURLConnection_responceCode =>" + resp);
            DebugHelper.dumpHttpHeaders(conn);
            // Any status other than 200 leaves data null with the not-found result.
            if (resp != HttpURLConnection.HTTP_OK) {
                resultType = DFEProcessResultsType.SCAN_SET_UP_ERROR_DOWNLOAD_LIST_NOT_FOUND;
            } else {
                // リクエスト:スキャンリスト要求
                InputStream in = new BufferedInputStream(conn.getInputStream());
                byte[] buff = HttpHelper.readBytes(in);
                resultType = DFEProcessResultsType.SCAN_SET_UP_CONTINUE_STATUS_SUCCESS;
                in.close();
                DebugHelper.dumpByteResponse(buff);
                // FlashAir専用の処理
                if (null == buff || buff.length == 0 ) {
                    // This early return still runs the finally block, so the connection is
                    // disconnected.
                    return new FetchResult(DFEProcessResultsType.SCAN_SET_UP_ERROR_DOWNLOAD_LIST_NOT_FOUND,null);

                }else{
                    try {
                        // Decodes with the platform default charset; the "html" check is
                        // case-sensitive, so a body with only "HTML" passes. If this block throws,
                        // buff is kept and the result stays success.
                        String str = new String(buff);
                        AppLog.logError(TAG, "str resp=>" + str);
                        // 空、または「html」を含むレスポンスは無効とする
                        if(TextUtils.isEmpty(str)){
                            buff = null;
                            resultType = DFEProcessResultsType.SCAN_SET_UP_ERROR_DOWNLOAD_LIST_NOT_FOUND;
                            AppLog.logError(TAG, "レスポンスを文字列変換した結果が空");
                        }else if(str.contains("html")) {
                            buff = null;
                            resultType = DFEProcessResultsType.SCAN_SET_UP_ERROR_DOWNLOAD_LIST_NOT_FOUND;
                            AppLog.logError(TAG, "レスポンスにHTMLが含まれている");
                        }
                    }catch(Exception e){
                        AppLog.logError(TAG, "暫定対応で例外発生");
                        AppLog.logDebugWithError(TAG, "", e);
                    }
                }
                // Here data is null for a rejected body, or the raw bytes with the success result.
                data = buff;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return new FetchResult(resultType, data);
    }

    /**
     * アップロードの実際の処理
     */
    public static DFEProcessResultsType uploadFile(final File targetFile, final int timeout, final String boundary) {
        // リクエストの生成
        uploadRequest = new MultipartUploader("http://dc5c44mpgj/upload.cgi", new ArrayList<>(), targetFile, "fileData", timeout);
        DFEProcessResultsType processResultsType = uploadRequest.send();
        // When the send result has its process flag set it is returned as is; otherwise the
        // server's response text decides, via parsePrintStatus.
        if (processResultsType.isProcessFlag()) {
            return processResultsType;
        } else {
            processResultsType = parsePrintStatus(uploadRequest.getResponse());
        }
        return processResultsType;
    }

    /**
     * TCPレスポンスの有無を結果に変換する
     */
    public static DFEProcessResultsType checkResponse(byte[] tcpResponceMsg) {
        // Only null counts as no response; an empty array still gives success.
        if (tcpResponceMsg == null) {
            return DFEProcessResultsType.TCP_ERROR_NOT_RES;
        }
        return DFEProcessResultsType.TCP_STATUS_SUCCESS;
    }

    public static void shutdownUpload(DFEProcessResultsType processResultsType) {
        AppLog.logInfo(TAG, "call shutdownRequestForUpload");
        if (uploadRequest != null) {
            AppLog.logInfo(TAG, "exec shutdownRequestForUpload");
            // Unlike shutdownDownload, this also calls cleanup before dropping the reference;
            // nothing happens when no upload is tracked.
            uploadRequest.requestShutdown(processResultsType);
            uploadRequest.cleanup();
            uploadRequest = null;
        }
    }

    /**
     * DFE制御情報を含むボディ部を取得する
     */
    public static byte[] truncateToLimit(final byte[] buff) {
        // バイト配列をHEX文字列に戻す
        final String hexStr = BinUtil.bytesToHex(buff);
        // responce結果を1024バイトに制限する
        final StringBuffer sb = new StringBuffer();
        try {
            // Starts at hex digit 32, skipping the header that isResponseOk reads, and copies one
            // digit at a time; each hex digit encodes to one byte, so cnt counts digits and at
            // most 1024 are kept. Example: 1200 digits after the header yield the first 1024. A
            // null hex string skips the loop.
            for (int i = 32, cnt = 0; i < (hexStr != null ? hexStr.length() : 0); i++) {
                final String tmpHexStr = hexStr.substring(i, i + 1);
                final byte[] tmpBuff = tmpHexStr.getBytes();
                if (cnt + tmpBuff.length > 1024) {
                    final byte[] respBuffStr = BinUtil.hexToBytes(sb.toString());
                    AppLog.logInfo(TAG, BinUtil.bytesToHex(respBuffStr));
                    return respBuffStr;
                } else {
                    sb.append(tmpHexStr);
                }
                cnt += tmpBuff.length;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Reached when the remaining digits fit in the limit or an exception stopped the loop;
        // whatever was collected is decoded.
        final byte[] respBuffStr = BinUtil.hexToBytes(sb.toString());
        AppLog.logInfo(TAG, BinUtil.bytesToHex(respBuffStr));
        return respBuffStr;
    }

    /**
     * FlashAirダウンロードのファイルダウンロード処理
     */
    public static DFEProcessResultsType downloadFile(final String absoluteFilePath, final File localFilePath, final int timeout) {
        // absoluteFilePath follows the trailing slash directly, so a leading slash in it gives a
        // double slash in the URL.
        final String urlStr = "http://dc5c44mpgj/".concat(absoluteFilePath);
        AppLog.logInfo(TAG, "targetURL=>" + urlStr);
        // リクエストの生成
        downloadRequest = new FileDownloader(urlStr, localFilePath, timeout);
        return downloadRequest.download();
    }


    // ファイルダウンロード:割込みを実現する場合
    public static void shutdownDownload(DFEProcessResultsType processResultsType) {
        AppLog.logInfo(TAG, "call shutdownRequestForDownload");
        if (downloadRequest != null) {
            AppLog.logInfo(TAG, "exec shutdownRequestForDownload");
            downloadRequest.requestShutdown(processResultsType);
            downloadRequest = null;
        }
    }

    /* 各プリントの流れ中に対応する関数 */

    /**
     * プリント結果を合わせる
     */
    public static DFEProcessResultsType parsePrintStatus(final String responce) {
        if (TextUtils.isEmpty(responce)) {
            return DFEProcessResultsType.PRINT_ERROR_STATUS_UPLOAD;
        }
        DFEProcessResultsType dfeResults;
        // Locale.ENGLISH keeps lower-casing independent of the device locale; "success" anywhere,
        // in any case, counts, so "Unsuccessful" would also give the success result.
        if (!responce.toLowerCase(Locale.ENGLISH).contains("success")) {
            dfeResults = DFEProcessResultsType.PRINT_ERROR_STATUS_NOT_SUCCESS;
        } else {
            dfeResults = DFEProcessResultsType.PRINT_CONTINUE_STATUS_SUCCESS;
        }
        return dfeResults;
    }

    /**
     * TCPレスポンスを取得
     */
    public static FetchResult fetchTcpResponse(final int lengthStatus) throws IOException {
        // Sends the read command to port 50001 on the fixed host, passing lengthStatus, which
        // isResponseOk later compares with the reply's length field.
        TCPHelper.TCPResult tcpResult = TCPHelper.sendMessage("" + TCPHelper.buildReadCommand(), "dc5c44mpgj", 50001, lengthStatus, 6, 3000);
        byte[] result = tcpResult.data;
        DFEProcessResultsType processResultsType = tcpResult.type;

        // The header is checked only on a TCP-level success, and the body is trimmed only when
        // that check also succeeds; otherwise the bytes are returned untrimmed with the failure
        // type.
        if (processResultsType == DFEProcessResultsType.TCP_STATUS_SUCCESS) {
            final String hexData = BinUtil.bytesToHex(result);
            processResultsType = isResponseOk(hexData, lengthStatus);

            if (processResultsType == DFEProcessResultsType.TCP_STATUS_SUCCESS) {
                result = truncateToLimit(result);
            }
        }
        return new FetchResult(processResultsType, result);
    }

    /**
     * FlashAirにwriteコマンドを発行する
     * @return DFEProcessResultsType
     */
    public static DFEProcessResultsType sendCommand(final String parameter) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(TCPHelper.buildWriteCommand());
        builder.append(parameter);
        String command = builder.toString();
        AppLog.logInfo(TAG, command);

        // コマンドのリクエスト送信
        TCPHelper.TCPResult tcpResult = TCPHelper.sendMessage(command, "dc5c44mpgj", 50001, 16, 6, 3000);

        if ((tcpResult.type != DFEProcessResultsType.TCP_STATUS_SUCCESS)) {
            return tcpResult.type;
        } else {
            return checkResponse(tcpResult.data);
        }
    }

    /**
     * 問い合わせの対応をするだけ
     */
    public static FetchResult fetchFileList(final String baseUrl) throws IOException {
        // Example: baseUrl "DCIM" gives the host URL followed by DCIM/filelist; the result and
        // exceptions are those of fetchHttp.
        return fetchHttp("http://dc5c44mpgj/".concat(baseUrl).concat("/").concat("filelist"));    //リクエスト要求
    }

    /**
     * DFE制御情報を含むレスポンスをチェックする
     */
    public static DFEProcessResultsType isResponseOk(final String resStr, final int lengthStatus) {
        AppLog.logInfo(TAG, "=====isResponseOK START=====");

        if (TextUtils.isEmpty(resStr)) {
            AppLog.logError(TAG, "データ不正:初期状態ではない(responceが空)");
            return DFEProcessResultsType.TCP_ERROR_NOT_RES;
        }

        // A string hexToBytes cannot decode yields null and the no-response result.
        final byte[] respBuff = BinUtil.hexToBytes(resStr);
        if (respBuff == null) {
            AppLog.logError(TAG, "データ不正:初期状態ではない(decode出来ない)");
            return DFEProcessResultsType.TCP_ERROR_NOT_RES;
        }

        // バイト配列をHEX文字列に戻す
        String hexStr = BinUtil.bytesToHex(respBuff);

        // LENGTH,STATUSについて
        String respLenStr = hexStr.substring(16, 24);
        String respStatStr = hexStr.substring(24, 32);
        // 2バイト毎を入れ替える
        respLenStr = TCPHelper.swapBytePairs(respLenStr);
        respStatStr = TCPHelper.swapBytePairs(respStatStr);

        int respLen = BinUtil.parseHexInt(respLenStr);
        AppLog.logInfo(TAG, "respLEN => " + respLen);
        int respStat = BinUtil.parseHexInt(respStatStr);
        AppLog.logInfo(TAG, "respSTATUS => " + respStat);

        // The length must equal the caller's lengthStatus and the status must be exactly 1; length
        // is checked first, so a reply wrong in both reports the length error.
        if (lengthStatus != respLen) {
            AppLog.logError(TAG, "データ不正:初期状態ではない " + lengthStatus + " : " + respLen);
            return DFEProcessResultsType.TCP_ERROR_NOT_RES_LEN;
        }
        if (1 != respStat) {
            AppLog.logError(TAG, "データ不正:初期状態ではない 1 : " + respStat);
            return DFEProcessResultsType.TCP_ERROR_NOT_RES_STATUS;
        }
        AppLog.logInfo(TAG, "=====isResponseOK END=====");
        return DFEProcessResultsType.TCP_STATUS_SUCCESS;
    }
}

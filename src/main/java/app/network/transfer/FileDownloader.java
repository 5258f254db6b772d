/*
 * Downloads one URL into a local file with an HTTP GET and reports the outcome as a
 * DFEProcessResultsType. download opens the connection and checks the status code. copyContents
 * then streams the body into the file, and closeAll releases everything from download's finally
 * block. Another thread may call requestShutdown at any time. The volatile shutdownResult is
 * polled between steps and during the copy, and when its process flag is set that result is
 * returned instead of success.
 */
package app.network.transfer;

import app.util.AppLog;
import app.util.DebugHelper;
import app.util.TimeMeasure;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.beltelio.mcopy.app.DFEProcessResultsType;

public class FileDownloader {

    public static final String logTag = AppLog.formatTag("HttpFileDownLoader");

    public final String url;

    public final File file;

    /**
     * Null until requestShutdown is called; volatile so the downloading thread sees a value set
     * from another thread.
     */
    public volatile DFEProcessResultsType shutdownResult = null;

    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    public final int timeout;

    /**
     * HTTPファイルダウンロード処理クラスのインスタンスを生成します。
     *
     * @param url 取得するURL
     * @param file 転送データを書き込むファイル
     * @param timeout タイムアウト時間(ms)
     */
    public FileDownloader(String url, File file, int timeout) {
        this.url = url;
        this.file = file;
        this.timeout = timeout;
    }

    public static void logException(Exception ex) {
        AppLog.logWarn(logTag, "Exception : " + ex.getClass().getSimpleName());
        AppLog.logWarnWithError(logTag, "Message=>" + ex.getMessage(), ex);
    }

    public final HttpURLConnection openConnection(URL requestedUrl) throws IOException {
        HttpURLConnection connection  = (HttpURLConnection) requestedUrl.openConnection();
        // A plain GET with no request body; caching is off so no cached copy is used.
        connection.setDoOutput(false);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. A shutdown request is checked after each
     * read and before that chunk is written. If it is set, the method returns early, and
     * download's next check then returns the shutdown result.
     */
    public final void copyContents(DataInputStream input, DataOutputStream output) throws IOException {
        byte[] buffer = new byte[4096];

        int contentSize;

        while (true) {
            contentSize = input.read(buffer);
            if (-1 == contentSize) {
                break;
            }
            if (isShutdownRequested()) {
                AppLog.logDebug(logTag, "\u8aad\u307f\u8fbc\u307f\u4e2d\u306b\u7d42\u4e86 : " + shutdownResult);
                return;
            }
            output.write(buffer, 0, contentSize);
        }
        output.flush();
        AppLog.logInfo(logTag, "readContents end");
    }

    public final void closeAll(HttpURLConnection connection,
                          OutputStream fileOutputStream,
                          DataInputStream dataInputStream,
                          DataOutputStream dataOutputStream) {
        // Any argument may be null, because download can fail before some of them are created.
        if (connection != null) {
            connection.disconnect();
        }
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
                // DataInputStreamを閉じた場合、DataOutputStreamは閉じずにFileOutputStreamのみ閉じる
                dataOutputStream = null;
            } catch (IOException e) {
                logException(e);
            }
        }

        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (IOException e) {
                logException(e);
            }
        }

        // The raw file stream is closed on its own, so the file handle is released even when the
        // data output wrapper was skipped.
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                logException(e);
            }
        }
    }

    public void requestShutdown(DFEProcessResultsType result) {
        AppLog.logDebug(logTag, "shutdownRequest");
        shutdownResult = result;
    }

    /**
     * True only when a result has been set and its process flag is on; a result whose flag is off
     * does not stop the download.
     */
    public final boolean isShutdownRequested() {
        if (shutdownResult != null) {
            return shutdownResult.isProcessFlag();
        }

        return false;
    }

    public DFEProcessResultsType download() {
        HttpURLConnection connection = null;
        OutputStream fileOutputStream = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;

        AppLog.logInfo(logTag, "targetURL=>" + url);

        TimeMeasure time = TimeMeasure.start("=====startDownload start=====", "startDownload");

        try {
            URL requestedUrl = new URL(url);
            AppLog.logInfo(logTag, "connection start");
            connection = openConnection(requestedUrl);
            time.interval("openConnection end");

            // openConnection only configures the connection; the request itself goes out at
            // getResponseCode, so this check can stop before any network traffic.
            if (isShutdownRequested()) {
                AppLog.logDebug(logTag, "\u63a5\u7d9a\u5f8c\u306b\u7d42\u4e86 : " + shutdownResult);
                return shutdownResult;
            }

            int responseCode = connection.getResponseCode();
            time.interval("getResponseCode end");
            DebugHelper.dumpHttpHeaders(connection);

            AppLog.logInfo(logTag, "response code=>" + responseCode);

            // Any status other than 200 returns the download status error before the target file
            // is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return DFEProcessResultsType.SCAN_ERROR_STATUS_DOWNLOAD;
            }

            if (isShutdownRequested()) {
                AppLog.logDebug(logTag, "responseCode\u53d6\u5f97\u5f8c\u306b\u7d42\u4e86 : " + shutdownResult);
                return shutdownResult;
            }

            // Only logged; the copy does not depend on it, and it is -1 when the server sends no
            // length.
            int contentLength = connection.getContentLength();
            time.interval("getContentLength end");

            AppLog.logInfo(logTag, "contentLength=>" + contentLength);

            AppLog.logInfo(logTag, "readContents start");

            InputStream connectionStream = connection.getInputStream();
            // Creates the target file or truncates an existing one.
            fileOutputStream = new FileOutputStream(file);
            dataInputStream = new DataInputStream(connectionStream);
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(fileOutputStream));

            copyContents(dataInputStream, dataOutputStream);
            time.interval("readContents end");

            if (isShutdownRequested()) {
                AppLog.logDebug(logTag, "readContents\u5f8c\u306b\u7d42\u4e86 : " + shutdownResult);
                return shutdownResult;
            }

            return DFEProcessResultsType.SCAN_CONTINUE_STATUS_SUCCESS;
        } catch (IOException e) {
            logException(e);
            return DFEProcessResultsType.SCAN_ERROR_STATUS_RECEIVE_FILE;
        } finally {
            // Runs on every exit, including the early shutdown and status returns, where only the
            // connection is non-null.
            closeAll(connection, fileOutputStream, dataInputStream, dataOutputStream);
            time.interval("=====startDownload end=====");
        }
    }
}

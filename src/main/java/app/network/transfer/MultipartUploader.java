/*
 * Uploads one file, plus name/value parameters, as a multipart/form-data POST and keeps the
 * server's text reply. send connects and wraps the request body in a ConnectionOutputStream so
 * that writes obey the timeout. It writes the part headers and file through writeBody, then reads
 * the status and the reply. The connection and streams are held in fields so that cleanup, run
 * from send's finally block, can release whatever was opened. requestShutdown sets a volatile
 * result that is polled between steps and during the write; when its process flag is set, send
 * returns it with an empty response.
 */
package app.network.transfer;

import app.util.AndroidHelper;
import app.util.AppLog;
import app.util.HttpHelper;
import app.util.TimeMeasure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.co.beltelio.mcopy.app.DFEProcessResultsType;

import org.apache.http.NameValuePair;

public class MultipartUploader {
    public static final String logTag = AppLog.formatTag("HttpMultipartRequest");

    public final String url;
    public final List<NameValuePair> parameters;
    public final File file;
    public final String fieldName;

    public final int timeout;

    /**
     * Set by send: the reply body on success, empty on shutdown or exceptions, and left unchanged
     * when the status is not 200.
     */
    public String response;
    public OutputStream outputStream = null;
    public HttpURLConnection connection = null;
    public FileInputStream fileInputStream = null;

    public volatile DFEProcessResultsType shutdownResult = null;

    /**
     * Multipart送信処理クラスのインスタンスを生成します。
     *
     * @param url 送信先のURL
     * @param parameters 付加パラメータ
     * @param file 転送ファイル
     * @param fieldName 転送ファイルを識別するキー名
     * @param timeout タイムアウト時間(ms)
     */
    public MultipartUploader(String url, List<NameValuePair> parameters, File file, String fieldName, int timeout) {
        this.url = url;
        this.parameters = parameters;
        this.file = file;
        this.fieldName = fieldName;
        this.timeout = timeout;
    }

    /**
     * Each resource is nulled after release, so a repeated call skips it; a stream whose close
     * throws keeps its reference.
     */
    public void cleanup() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        if (fileInputStream != null) {
            try {
                fileInputStream.close();
                fileInputStream = null;
            } catch (IOException e) {
                logException(e);
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                logException(e);
            }
        }
    }

    /**
     * Writes the part headers, then the file in chunks of at most 1024 bytes, each sized by
     * available() on that pass. The loop ends when read returns 0 or -1. For a 2500-byte file the
     * chunks are 1024, 1024 and 452; then available() is 0, the zero-length read returns 0, and
     * the closing delimiter is written. A shutdown request returns before the closing delimiter.
     */
    public final void writeBody(OutputStream output, FileInputStream fileInput) throws IOException {
        String header = buildMultipartHeader();

        AppLog.logInfo(logTag, "write Boundary");
        output.write(header.getBytes());

        int bufferSize = 1024;
        int available = fileInput.available();
        int remain = Math.min(available, bufferSize);
        byte[] buffer = new byte[remain];
        // read file and write it into form...
        int bytesRead = fileInput.read(buffer, 0, remain);

        AppLog.logInfo(logTag, "write stream");
        while (bytesRead > 0) {
            if (isShutdownRequested()) {
                AppLog.logDebug(logTag, "\u8aad\u307f\u8fbc\u307f\u4e2d\u306b\u7d42\u4e86 : " + shutdownResult);
                return;
            }
            output.write(buffer, 0, remain);

            available = fileInput.available();
            remain = Math.min(available, bufferSize);
            bytesRead = fileInput.read(buffer, 0, remain);
        }
        // send multipart form data necesssary after file data...
        output.write("\r\n--*****--\r\n".getBytes());

        // flush
        output.flush();
    }

    public final void logException(Exception ex) {
        AppLog.logWarn(logTag, "Exception : " + ex.getClass().getSimpleName());
        AppLog.logWarnWithError(logTag, "Message=>" + ex.getMessage(), ex);
    }

    public void requestShutdown(DFEProcessResultsType result) {
        AppLog.logDebug(logTag, "shutdownRequest");
        shutdownResult = result;
    }

    /**
     * connect is called before returning, so every request header must be set above it; send then
     * obtains the body stream from the already connected connection.
     */
    public final HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection;
        URL url = new URL(this.url);
        connection = (HttpURLConnection) url.openConnection();
        // The boundary here must match the literal ***** used in buildMultipartHeader and in
        // writeBody's closing delimiter.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
        connection.setRequestProperty("User-Agent", "Android");
        connection.setRequestMethod("POST");
        // Allow Inputs & Outputs
        connection.setDoOutput(true);
        connection.setDoInput(true);

        // Don't use a cached copy.
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        AppLog.logInfo(logTag, "connect Call");
        connection.connect();
        return connection;
    }

    /**
     * Each parameter becomes its own part, closed by a boundary line, and the file part's headers
     * come last, ending in a blank line so the raw file bytes follow directly. With one parameter
     * a=1, field f and file x.jpg, the text is the boundary, the part for a holding 1, the
     * boundary again, then the part for f with filename x.jpg and the Content-Type from the
     * helper.
     */
    public final String buildMultipartHeader() {
        StringBuffer data = new StringBuffer();
        String boundary = "*****";
        data.append("--" + boundary);
        data.append("\r\n");

        for (NameValuePair param : parameters) {
            data.append("Content-Disposition: form-data; name=\"");
            data.append(param.getName());
            data.append("\"");
            data.append("\r\n");
            data.append("\r\n");
            data.append(param.getValue());
            data.append("\r\n");
            data.append("--" + boundary);
            data.append("\r\n");
        }

        String attachedFileName = file.getName();
        String attachedFileExt = AndroidHelper.getExtensionFromMime(attachedFileName);

        data.append("Content-Disposition: form-data; name=\"");
        data.append(fieldName);
        data.append("\"");
        data.append("; filename=\"");
        data.append(attachedFileName);
        data.append("\"");
        data.append("\r\n");
        data.append("Content-Type: ");
        data.append(attachedFileExt);
        data.append("\r\n\r\n");

        return data.toString();
    }

    public String getResponse() {
        return response;
    }

    public final boolean isShutdownRequested() {
        if (shutdownResult != null) {
            return shutdownResult.isProcessFlag();
        }

        return false;
    }

    public DFEProcessResultsType send() {
        TimeMeasure time = TimeMeasure.start("=====send start=====", "send");
        try {
            connection = openConnection();
            // The first check comes after connect, so a shutdown requested before send still opens
            // the connection.
            if(isShutdownRequested()){
                AppLog.logDebug(logTag, "\u63a5\u7d9a\u5f8c\u306b\u7d42\u4e86 : " + shutdownResult);
                response = "";
                return shutdownResult;
            }

            // Wrapped so that every write and flush of the body is bounded by the same timeout,
            // and a timeout disconnects the connection.
            outputStream = new ConnectionOutputStream(connection, this.timeout);
            fileInputStream = new FileInputStream(file);

            writeBody(outputStream, fileInputStream);

            time.interval("====write end =====");

            if (isShutdownRequested()) {
                AppLog.logDebug(logTag, "write\u5f8c\u306b\u7d42\u4e86 : " + shutdownResult);
                response = "";
                return shutdownResult;
            }

            AppLog.logInfo(logTag, "getResponseCode Call");
            // This call finishes the request and waits for the reply, so the read timeout applies
            // here.
            int responseCode = connection.getResponseCode();
            AppLog.logInfo(logTag, "responseCode=>" + responseCode);
            time.interval("====getResponseCode end =====");

            // A non-200 status returns at once without reading the reply body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return DFEProcessResultsType.PRINT_SET_UP_ERROR_STATUS_NOT_RESPONCE_CODE;
            }

            if (isShutdownRequested()) {
                AppLog.logDebug(logTag, "responseCode\u53d6\u5f97\u5f8c\u306b\u7d42\u4e86 : " + shutdownResult);
                response = "";
                return shutdownResult;
            }

            response = HttpHelper.readText(connection.getInputStream());
            time.interval("====inputStreamToString end =====");

            AppLog.logInfo(logTag, "res=>" + response);
            return DFEProcessResultsType.PRINT_CONTINUE_STATUS_SUCCESS;
        } catch (IOException e) {
            logException(e);
            response = "";
            // If a shutdown result has been set, it is returned even when its process flag is off,
            // since only nullness is tested here.
            return (shutdownResult != null) ? shutdownResult : DFEProcessResultsType.PRINT_ERROR_STATUS_UPLOAD;
        } catch (Exception e) {
            // Any other exception, such as the RuntimeException the timeout wrapper raises for
            // unexpected failures, maps to the unknown error.
            logException(e);
            response = "";
            return DFEProcessResultsType.PRINT_ERROR_STATUS_UNKNOWN;
        } finally {
            cleanup();
            time.end("send end");
        }
    }

}

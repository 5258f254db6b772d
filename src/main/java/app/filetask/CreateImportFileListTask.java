/*
 * Builds the shared import list. The constructor clears ShareFileManager, and then a background
 * thread processes local paths, content URIs and web URLs in that order, turning each into an
 * ImportBatch with a result list and adding it to the manager. Each source is checked by name and
 * then by size against the limit 1.05381888E07 bytes. URI and URL sources are first written into a
 * folder under the temp directory, named after the manager's current file count. When the task
 * completes, the callback receives the manager's combined results on the main thread.
 */
package app.filetask;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import app.model.ImportBatch;
import app.util.AndroidHelper;
import app.util.AppLog;
import app.util.FileHelper;
import app.util.FileProviderHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.ShareFileManager;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

/**
 * Scan files in background, then update global file list
 */
public class CreateImportFileListTask extends AsyncTask<Void, Void, Void> {
    public interface FileListCallback {
        void onResult(ArrayList<ImportResults> result);
    }

    public static final String tag = AppLog.formatTag("CreateImportFileListTask");

    public final ShareFileManager fileManager = ShareFileManager.getInstance();
    public final List<Uri> uris;
    public final List<String> paths;
    public List<String> urls;
    public final FileListCallback callback;
    public ConnectivityManager connectivityManager;

    public CreateImportFileListTask(ConnectivityManager cm, FileListCallback callback, List<Uri> uris,
                                    List<String> paths, List<String> urls) {
        // The shared manager is cleared when the task is built, not when it runs, so any earlier
        // list is gone before execute is called.
        fileManager.reset();

        this.callback = callback;
        this.uris = uris;
        this.paths = paths;
        this.urls = urls;
        this.connectivityManager = cm;
    }

    public final File createTempFile(int fileIndex, String extension) throws IOException {
        String path = AppBean.getInstance().getTempDirPath() + File.separator + fileIndex;

        File folder = new File(path);
        if (folder.mkdirs()) {
            File tempFile = File.createTempFile("temp_", "." + extension, folder);
            tempFile.deleteOnExit(); // Deleted when the VM exits
            return tempFile;
        }

        return null;
    }

    /**
     * Tries three sources in turn: the provider's DISPLAY_NAME, then the last segment of the DATA
     * column (for example "/sdcard/Download/a.pdf" gives "a.pdf"), then "Untitled." plus an
     * extension taken from the MIME type. Returns "" when no type or extension is known.
     */
    public final String resolveDisplayName(Uri uri) {
        String displayName = FileProviderHelper.queryColumnValue(AppBean.getContext(), uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(displayName)) {
            // For file
            displayName = FileProviderHelper.queryColumnValue(AppBean.getContext(), uri, MediaStore.MediaColumns.DATA);
            int index = displayName.lastIndexOf('/'); // Extract file name
            if (index != -1) displayName = displayName.substring(index + 1);
        }

        if (TextUtils.isEmpty(displayName)) {
            String type = AppBean.getContext().getContentResolver().getType(uri);
            if (type == null) {
                AppLog.logInfo(tag, "mimeType is null");
                return "";
            }

            String ext = AndroidHelper.getExtensionFromMime(type);
            if (ext == null) {
                AppLog.logInfo(tag, "extension is null");
                return "";
            }

            return "Untitled." + ext;
        }

        return displayName;
    }

    /**
     * Returns a batch with null file and name for any rejection or error. It returns null only
     * when the task is cancelled during the read loop.
     */
    public final ImportBatch downloadUrl(String urlString) {
        FileOutputStream fo = null;
        InputStream is = null;
        URL myFileUrl;
        HttpURLConnection conn = null;
        List<ImportResults> resultList = new ArrayList<>();

        // The stored name is guessed from the URL before any connection is made, so an unsupported
        // or overlong name is rejected without downloading anything.
        String storedFileName = URLUtil.guessFileName(urlString, null, MimeTypeMap.getFileExtensionFromUrl(urlString));
        ImportResults result = TalrovelHelper.validateImportFileName(storedFileName);
        if (result == ImportResults.UNSUPPORTED_FILE) {
            resultList.add(result);
            return new ImportBatch(null, null, resultList);
        } else if (result == ImportResults.FILE_NAME_LIMIT_OVER) {
            resultList.add(result);
            return new ImportBatch(null, null, resultList);
        }

        File file;
        try {
            myFileUrl = new URL(urlString);
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.connect();
            conn.getHeaderFields();
            int packageSize;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Checks the size with the same limit as local files, using the declared length.
                // Without a content-length header, parseDouble(null) throws, and the generic catch
                // turns that into DOWNLOAD_ERROR.
                if (Double.parseDouble(conn.getHeaderField("content-length")) > 1.05381888E07) {
                    resultList.add(ImportResults.FILE_SIZE_LIMIT_OVER);
                    return new ImportBatch(null, null, resultList);
                }
                is = conn.getInputStream();
                // The temp file is created only to obtain the per-index folder. It is deleted, and
                // the download is written into that folder under the guessed name. A null temp
                // makes getParent throw, which ends up as DOWNLOAD_ERROR.
                File temp = createTempFile(fileManager.getFileCount(), MimeTypeMap.getFileExtensionFromUrl(urlString));
                file = new File(temp.getParent(), storedFileName);
                temp.delete();
                fo = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                while ((packageSize = is.read(buffer)) != -1) {
                    // Cancelling mid-download deletes the partial file and returns null instead of
                    // a batch.
                    if (isCancelled()) {
                        is.close();
                        file.delete();
                        return null;
                    }
                    fo.write(buffer, 0, packageSize);
                }
            } else {
                AppLog.logInfo(tag, "HTTP is not ready");
                AppLog.logInfo(tag, "Error code : " + conn.getResponseCode() + ", message : " + conn.getResponseMessage());
                resultList.add(ImportResults.DOWNLOAD_ERROR);
                return new ImportBatch(null, null, resultList);
            }
        } catch (MalformedURLException e) {
            AppLog.logInfo(tag, "Invalid URL, URL is broken or no longer used");
            resultList.add(ImportResults.DOWNLOAD_ERROR);
            return new ImportBatch(null, null, resultList);
        } catch (Exception e) {
            AppLog.logInfo(tag, "Can not read resource from server");
            resultList.add(ImportResults.DOWNLOAD_ERROR);
            return new ImportBatch(null, null, resultList);
        } finally {
            try {
                if (fo != null) fo.close();
                if (is != null) is.close();
            } catch (IOException e) {
                resultList.add(ImportResults.DOWNLOAD_ERROR);
                return new ImportBatch(null, null, resultList);
            }
            if (conn != null) conn.disconnect();
        }
        // The result is decided only after the streams were closed
        if (resultList.size() == 0)
            resultList.add(ImportResults.SUCCESS);
        else
            resultList.add(ImportResults.DOWNLOAD_ERROR);
        // The batch carries the downloaded file and the name guessed from the URL.
        return new ImportBatch(file, storedFileName, resultList);
    }

    @Override
    public Void doInBackground(Void... voids) {
        processAll();
        return null;
    }

    /**
     * UNSUPPORTED_FILE returns at once. FILE_NAME_LIMIT_OVER is kept and the size is still
     * checked, so the list can hold both errors. An empty list means no problem was found, and
     * callers then add SUCCESS.
     */
    public final ArrayList<ImportResults> scanFile(File file) {

        ArrayList<ImportResults> resultList = new ArrayList<>();

        ImportResults result = TalrovelHelper.validateImportFileName(file.getName());
        if (result == ImportResults.UNSUPPORTED_FILE) {
            // Add immediately.
            resultList.add(result);
            return resultList;
        } else if (result == ImportResults.FILE_NAME_LIMIT_OVER) {
            resultList.add(result);
        }

        if (file.length() > 1.05381888E07) {
            resultList.add(ImportResults.FILE_SIZE_LIMIT_OVER);
        }

        return resultList;
    }

    /**
     * Local files are not copied. Each batch points at the file at its given path, and the results
     * come from scanFile alone.
     */
    public final void processPaths() {
        for (String pathString : paths) {
            if (isCancelled()) {
                AppLog.logError(tag, "CreateImportFileListTask is cancel...");
                return;
            }
            File file = new File(pathString);
            List<ImportResults> resultList = scanFile(file);
            if (resultList.size() == 0) {
                resultList.add(ImportResults.SUCCESS);
            }
            ImportBatch importBatch = new ImportBatch(file, file.getName(), resultList);
            fileManager.addFile(importBatch);
        }
    }

    /**
     * Hook that importUri calls once a URI has been copied, so subclasses can move source metadata
     * onto the copy.
     */
    public void applyMetadata(File dest, Uri source) {
        // Do nothing by default
    }

    @Override
    public void onPostExecute(Void unused) {
        AppLog.logInfo(tag, "CreateImportFileListTask start onPostExecute()");
        try {
            if (callback != null) {
                callback.onResult(fileManager.getAllResults());
            }
        } finally {
            AppLog.logInfo(tag, "CreateImportFileListTask end onPostExecute()");
        }
    }

    public final boolean isNullOrEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * Validates the name, creates a temp file in its own index folder, renames it to the display
     * name, copies the URI content into it and then checks the size. Every failure returns a batch
     * with a null file instead of throwing, so exactly one batch is produced per URI.
     */
    public final ImportBatch importUri(Uri uri) {
        ArrayList<ImportResults> resultList = new ArrayList<>();

        // Validate file name first to avoid unnecessary calculation and copy.
        String displayName = resolveDisplayName(uri);
        ImportResults result = TalrovelHelper.validateImportFileName(displayName);
        if (result == ImportResults.UNSUPPORTED_FILE) {
            resultList.add(result);
            return new ImportBatch(null, displayName, resultList);
        } else if (result == ImportResults.FILE_NAME_LIMIT_OVER) {
            resultList.add(result);
        }

        // Prepare destination file
        File dest = null;
        try {
            // The folder index is the manager's file count when this runs, so each URI gets its
            // own folder if the count grows with each added batch.
            dest = createTempFile(fileManager.getFileCount(),
                    FileHelper.getExtension(displayName));
            if (dest == null) {
                resultList.add(ImportResults.FAILED);
                return new ImportBatch(null, displayName, resultList);
            }
            // Only the last path segment, so the name cannot leave the folder
            File renamedFile = new File(dest.getParent(), new File(displayName).getName());
            // A failed rename means the display name cannot be used, so the content is not copied
            // at all.
            if (!dest.renameTo(renamedFile)) {
                resultList.add(ImportResults.FAILED);
                return new ImportBatch(null, displayName, resultList);
            }
            dest = renamedFile;
        } catch (IOException e) {
            AppLog.logInfoWithError(tag, "", e);
            resultList.add(ImportResults.FAILED);
            return new ImportBatch(null, displayName, resultList);
        }

        // A null result means the copy failed, and the batch then carries no file.
        File copiedFile = FileProviderHelper.copyUriToFile(AppBean.getContext(), uri, dest);
        if (copiedFile == null) {
            resultList.add(ImportResults.FAILED);
            return new ImportBatch(null, displayName, resultList);
        }

        // The size is only known after copying, so an oversized file is still copied but flagged.
        if (copiedFile.length() > 1.05381888E07) {
            AppLog.logDebug(tag, "FILE_SIZE_LIMIT_OVER");
            resultList.add(ImportResults.FILE_SIZE_LIMIT_OVER);
        }
        // SUCCESS is added only when neither the name check nor the size check added an error.
        if (resultList.size() == 0) {
            resultList.add(ImportResults.SUCCESS);
        }

        // Metadata is applied whatever the result list holds, including a file flagged as too
        // large.
        applyMetadata(copiedFile, uri);

        return new ImportBatch(copiedFile, displayName, resultList);
    }

    /**
     * Every URI adds a batch, failures included, so the manager holds one entry per URI processed
     * before any cancellation.
     */
    public final void importUris() {
        for (Uri uri : uris) {
            if (isCancelled()) {
                AppLog.logError(tag, "ImportTask is cancel...");
                return;
            }
            ImportBatch batch = importUri(uri);
            fileManager.addFile(batch);
        }
    }

    /**
     * The sources are handled in a fixed order, paths then URIs then URLs, and their results reach
     * the manager in that order. Null or empty lists are skipped.
     */
    public final void processAll() {
        // Separate path, url to process
        if (!isNullOrEmpty(paths)) {
            processPaths();
        }
        if (!isNullOrEmpty(uris)) {
            importUris();
        }
        if (!isNullOrEmpty(urls)) {
            processUrls();
        }
    }

    /**
     * Connectivity is checked once, before any download. This loop does not check for cancellation
     * itself. downloadUrl checks only while reading, and its null result for a cancelled download
     * is skipped.
     */
    public final void processUrls() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            for (String path : urls) {
                ImportBatch importBatch = downloadUrl(path);
                if (importBatch != null) fileManager.addFile(importBatch);
            }
        } else {
            // When offline, one shared batch carrying NO_INTERNET_ACCESS is added once per URL.
            // For example, three URLs add the same object three times.
            List<ImportResults> resultList = new ArrayList<>();
            resultList.add(ImportResults.NO_INTERNET_ACCESS);
            ImportBatch importBatch = new ImportBatch(null, null, resultList);
            for (int count = 0; count < urls.size(); count++) {
                fileManager.addFile(importBatch);
            }
        }
    }
}

/*
 * Runs one scan transfer: after a state check and key exchange, it polls for an encrypted
 * tab-separated file list, sums the sizes, checks free space and then fetches the listed files in
 * order. For each file, downloadFile clears the temp area, downloads by label, decrypts in memory
 * or by stream depending on size, unzips, checks the length against the list and, when saving to
 * the user area, copies into the directory chosen by createSaveDirectory. Each step returns a
 * DFEProcessResultsType, and the chain stops at the first one whose isProcessFlag is true.
 * saveDirName, transferCount, totalTransferSize and aesKey are shared across these calls, and a
 * paused flag held under this object's monitor stops the loop between files.
 */
package app.print.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import ixbera.net.IxbeRaUtils;
import app.util.AppLog;
import app.util.FileHelper;
import app.util.TimeMeasure;
import app.util.ZipHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.app.ScanRecoveryManager;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.exception.FileTooLargeException;
import jp.co.beltelio.mcopy.utils.AESUtils;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;
import jp.co.beltelio.mcopy.utils.WifiHelper;

/**
 * 原稿読み込みのファイル転送処理を担当する.
 */
public class ScanTransferTask extends DfeService {

    public static final String LOG_TAG = AppLog.formatTag("ScanService");
    /**
     * Full path of the scan save directory set by createSaveDirectory; downloadFile, unzipAndCopy
     * and cleanSaveDir all read it, so it stays null and unusable until createSaveDirectory has
     * run.
     */
    public String saveDirName = null;

    /**
     * Read and written only inside code synchronized on this object; runMainProcess waits on that
     * same monitor before each file while this is true.
     */
    public boolean paused = false;

    public ScanTransferTask(ArrayList<TalrovelDocument> documents, DfeListener listener,
            String appType, String dfeServiceType, String connectionConfirmNumber) {
        super(documents, listener, appType, dfeServiceType, connectionConfirmNumber);
    }

    /**
     * Appends the generated folder name to the scan save root, lets
     * TalrovelHelper.createScanDirectory create it, and keeps the path it returns in saveDirName.
     * The caller gets only the last path segment of that path. When the returned name is null or
     * empty, it gets null, and saveDirName keeps that empty value.
     */
    @Override
    public String createSaveDirectory() {
        final String folderPath = TalrovelHelper.generateScanFileName();

        final String saveDir = AppBean.getInstance().getScanSaveDir() + folderPath;

        AppLog.logInfo(LOG_TAG, "SCAN_SAVE_DIR_NAME => " + saveDirName);

        // 保存先ディレクトリ名の作成
        saveDirName = TalrovelHelper.createScanDirectory(saveDir);

        if (TextUtils.isEmpty(saveDirName)) {
            AppLog.logWarn(LOG_TAG, "保存先ディレクトリ名_生成失敗");
            return null;
        }

        final File file = new File(saveDirName);
        return file.getName();
    }

    /**
     * ファイルのダウンロードを行う.
     *
     * @param info ダウンロードファイル
     * @return 処理結果
     */
    public final DFEProcessResultsType downloadFile(final ResponseData info) {

        // Processes one list entry: clear the temp directory unless recovery is pending, download
        // to a temp file named by the label, decrypt into "<transferCount>.zip", check state, then
        // unzip and copy. It returns the first result whose isProcessFlag is true, and the finally
        // block also runs on those early returns.
        TimeMeasure timeMeasure = TimeMeasure.start("start download", "scan_filetransfer");

        // Labels are expected to be the file's 1-based position: with transferCount 0 the first
        // entry should be labelled "1". A mismatch is only logged, and the download still uses the
        // label as given.
        if (!String.valueOf(transferCount + 1).equals(info.label)) {
            AppLog.logWarn(LOG_TAG, "ダウンロードファイル名相違" + (transferCount + 1) + ":" + info.label);
        }

        DFEProcessResultsType scanResult = null;

        try {
            final String outputDir = AppBean.getInstance().getScanTempDir();

            // 既存のファイル削除
            final ScanRecoveryManager recoveryManager = new ScanRecoveryManager();

            // downloadFile runs once per entry, so the previous entry's temp files are removed
            // before each download. This happens only when ScanRecoveryManager reports nothing to
            // recover.
            if (!recoveryManager.hasFilesToRecover()) {
                // 途中再開のため、リカバリファイルが存在している場合、既存ファイルを削除しない
                FileHelper.deleteRecursively(new File(outputDir));
                FileHelper.createDirIfNotExists(outputDir);
            }
            final File outputFile = new File(outputDir + info.label);

            // The label comes from the decrypted list and is joined onto the temp path; a label
            // such as "../x" that resolves outside the temp directory is refused with the get-file
            // error before anything is downloaded.
            if (!isInsideDir(new File(outputDir), outputFile)) {
                AppLog.logWarn(LOG_TAG, "invalid file name : " + info.label);
                scanResult = DFEProcessResultsType.SCAN_ERROR_STATUS_GET_FILE;
                return scanResult;
            }

            // ファイル取得
            scanResult = downloadToFile(info, outputFile);

            timeMeasure.interval("end download size =>" + outputFile.length());

            if (scanResult.isProcessFlag()) {
                AppLog.logWarn(LOG_TAG, "IxbeRaUtils.downloadFromIxbeRa failed...");
                return scanResult;
            }

            // With transferCount 2, for example, the decrypted archive is written to
            // "<tempDir>2.zip"; the encrypted download keeps its own label-based name beside it.
            final String saveUserArea = outputDir + transferCount + ".zip";
            scanResult = decryptDownloaded(outputFile, outputDir, saveUserArea, info);

            if (scanResult.isProcessFlag()) {
                AppLog.logWarn(LOG_TAG, "IxbeRaUtils.downloadFromIxbeRa failed...");
                return scanResult;
            }

            timeMeasure.interval("end decrypt size=>" + new File(saveUserArea).length());

            // 状態チェック
            scanResult = checkState();

            if (scanResult.isProcessFlag()) {
                AppLog.logInfo(LOG_TAG, "filetransfer end : " + scanResult);
                return scanResult;
            }

            // The unzip target inside the temp directory mirrors the save directory's path
            // relative to the scan save root, so extracted files land in a temp subfolder, not in
            // the user area itself.
            final String saveUser = FileHelper.getRelativePath(saveDirName, AppBean.getInstance().getScanSaveDir());

            // Zipファイルを解凍
            scanResult = unzipAndCopy(
                    saveUserArea, outputDir + saveUser, info);
            if (scanResult.isProcessFlag()) {
                AppLog.logInfo(LOG_TAG, "filetransfer end : " + scanResult);
                return scanResult;
            }

        } finally {
            // Only the copy error triggers cleanup, and cleanSaveDir removes the save directory
            // only if the failed copy left it empty. If an exception escapes before any step has
            // returned, scanResult is still null here and nothing is cleaned.
            if (DFEProcessResultsType.SCAN_ERROR_STATUS_COPY.equals(scanResult)) {
                // 保存先フォルダーを削除
                if (!cleanSaveDir()) {
                    AppLog.logWarn(LOG_TAG, "scanDirectory.delete failed...");
                }
            }
        }

        // Reached only when every step above continued; each early return skips closing this
        // measurement.
        timeMeasure.end("end download file");

        return scanResult;
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
     * Appending the separator keeps a sibling such as "/data/tmp2/a" from passing for base
     * "/data/tmp", and the base directory itself also fails. An IOException while resolving counts
     * as outside.
     */
    private static boolean isInsideDir(final File dir, final File file) {
        try {
            final String base = dir.getCanonicalPath();
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public final DFEProcessResultsType downloadToFile(
            final ResponseData info,
            final File outputFile) {
        // The remote path is "ScanData" plus the label, for example "ScanData/1" with a slash
        // separator; createTransferFileInfo lists the same folder name.
        final String targetFile = "ScanData"
                + File.separator + info.label;
        return IxbeRaUtils.downloadFile(targetFile,
                outputFile, 1800000);
    }

    /**
     * Decrypts the whole file natively with the key pair in aesKey and writes the plaintext to
     * saveUserArea. A false return and FileTooLargeException both map to the same decrypt error,
     * so callers cannot tell them apart.
     */
    public final DFEProcessResultsType decryptFile(final File encryptedFile,
            final String saveUserArea) {

        AppLog.logInfo("LOGLOGLOG", "===start decryptAES===");

        try {
            if (!AESUtils.decryptFileNative(
                    encryptedFile.getPath(), saveUserArea, aesKey.first, aesKey.second)) {
                AppLog.logWarn("LOGLOGLOG", "decryptAES failed...");
                return DFEProcessResultsType.SCAN_ERROR_STATUS_DECRYPT;
            }
        } catch (FileTooLargeException e) {
            AppLog.logWarnWithError("LOGLOGLOG", "", e);
            return DFEProcessResultsType.SCAN_ERROR_STATUS_DECRYPT;
        }

        AppLog.logInfo("LOGLOGLOG", "===end decryptAES===");

        return DFEProcessResultsType.GENERAL_CONTINUABLE_PROCESS;
    }

    public final DFEProcessResultsType decryptDownloaded(final File encryptedFile,
            final String outputDir, final String saveUserArea, final ResponseData info) {
        AppLog.logInfo("LOGLOGLOG", "encrypt file size=>" + encryptedFile.length());

        // 10MBを超える場合はストリームで復号する
        if (10485760L < encryptedFile.length()) {

            return decryptFileStreaming(encryptedFile, saveUserArea);
        } else {
            return decryptFile(encryptedFile, saveUserArea);
        }
    }

    /**
     * Unzips the archive, checks state again, then takes only the first extracted path as the
     * scanned file. That file must match the length given in the list. It is then reported through
     * finishFiletransfer, copied into the save directory when saving to the user area, and finally
     * deleted from temp.
     */
    public final DFEProcessResultsType unzipAndCopy(
            String zipFilePath, String unzipDirPath, final ResponseData info) {
        TimeMeasure measure = TimeMeasure.start("start unzipAndCopyUserArea", "scan_filetransfer");
        List<String> result = null;

        // ZIP解凍
        try {
            result = ZipHelper.unzip(zipFilePath, unzipDirPath);
        } catch (IOException e) {
            return DFEProcessResultsType.SCAN_ERROR_STATUS_UNZIP;
        }

        // A null list from ZipHelper.unzip is treated the same as an IOException.
        if (result == null) {
            return DFEProcessResultsType.SCAN_ERROR_STATUS_UNZIP;
        }

        // 状態チェック
        final DFEProcessResultsType stateCheckResult = checkState();

        if (stateCheckResult.isProcessFlag()) {
            AppLog.logInfo(LOG_TAG, "filetransfer end : " + stateCheckResult);
            return stateCheckResult;
        }

        // 解凍後のファイルを取得
        final String unzipFilepath = result.get(0);
        final File unzipFile = new File(unzipFilepath);

        if (!unzipFile.exists()) {
            AppLog.logWarn(LOG_TAG, "unzip failed...");
            return DFEProcessResultsType.SCAN_ERROR_STATUS_GET_FILE;
        }

        measure.interval("end unzip path=>" + unzipFile.getPath() + " : size=>" + unzipFile.length());

        // 取得したファイルの長さと、一覧取得時のファイル長の整合性チェック
        if (unzipFile.length() != info.length) {
            AppLog.logWarn(LOG_TAG, "サイズ違い" + unzipFile.length() + ":" + info.length);
            return DFEProcessResultsType.SCAN_ERROR_STATUS_SIZE;
        }

        // ユーザ領域へのコピー
        final String filename = unzipFile.getName();

        // The relative target path is registered as a recovery file before the device is told
        // about the file, and it is removed only after the copy succeeds. Any early return in
        // between leaves it registered. Because the report comes first, a failed copy can follow a
        // successful report.
        if (AppBean.getInstance().isSaveToUserArea()) {

            // ユーザ領域パス
            final String userAreaPath
                    = FileHelper.getRelativePath(saveDirName, AppBean.getInstance().getScanSaveDir());
            // ファイルパス
            final String filepath = new File(userAreaPath, filename).getPath();
            // ファイルパスのセット
            AppBean.getInstance().addRecoveryFile(filepath);

            final DFEProcessResultsType finishFiletransferResult = finishFiletransfer();

            if (finishFiletransferResult.isProcessFlag()) {

                return finishFiletransferResult;
            }

            measure.interval("end finishFiletransfer");

            // ユーザ領域のフォルダーが存在しない場合、作成する
            if (!FileHelper.createDirIfNotExists(saveDirName)) {
                AppLog.logWarn(LOG_TAG, "FileHelper.mkdirIfNotExists failed...");
                return DFEProcessResultsType.SCAN_ERROR_STATUS_FOLDER_CREATE;
            }

            // ユーザ領域のフルパス
            final String saveUserArea = saveDirName + File.separator + filename;

            AppLog.logDebug(LOG_TAG, "saveUserArea=>" + saveUserArea);

            // On failure any partial target is removed; the COPY error returned here is the one
            // that makes downloadFile's finally block call cleanSaveDir.
            if (!FileHelper.copyFile(unzipFile.getPath(), saveUserArea)) {

                if (!FileHelper.deleteFile(saveUserArea)) {
                    AppLog.logError(LOG_TAG, "ゴミの削除に失敗");
                }
                return DFEProcessResultsType.SCAN_ERROR_STATUS_COPY;
            }

            AppBean.getInstance().removeRecoveryFile(filepath);
        } else {

            // Without user-area saving, the file is only reported and then deleted from the temp
            // directory.
            final DFEProcessResultsType finishFiletransferResult =
                    finishFiletransfer();

            if (finishFiletransferResult.isProcessFlag()) {
                return finishFiletransferResult;
            }

            measure.interval("end finishFiletransfer");
        }

        // 解凍後のファイルの削除
        FileHelper.deleteRecursively(new File(unzipFile.getPath()));

        measure.interval("end copy to user area");

        measure.end("end unzipAndCopyUserArea");

        return DFEProcessResultsType.GENERAL_CONTINUABLE_PROCESS;
    }

    /**
     * Reports one received file to the device, as PrintJobService does after each upload.
     * Progress goes to the listener only when the report succeeds.
     */
    public final DFEProcessResultsType finishFiletransfer() {
        final DFEProcessResultsType result = onFinish();
        if (!result.isProcessFlag()) {
            reportProgress();
        }
        return result;
    }

    /**
     * Polls for the encrypted list until it arrives, a state check says stop, or checkTimeout
     * reports timeout from startTimeMilli. A round is retried when no data came back and the
     * result is not SUCCESS, or when an exception was thrown. Otherwise the data goes to parseTsv,
     * which appends entries to the caller's list, and its result is returned.
     */
    public final DFEProcessResultsType createTransferFileInfo(
            final ArrayList<ResponseData> outTransferFileArray) {

        final long startTimeMilli = System.currentTimeMillis();
        while (true) {
            // 状態チェック
            final DFEProcessResultsType checkResult = checkState();

            if (checkResult.isProcessFlag()) {
                AppLog.logInfo(LOG_TAG, "createTransferFileInfo end : " + checkResult);
                return checkResult;
            }

            try {
                final IxbeRaUtils.FetchResult fetchResult = IxbeRaUtils.fetchFileList(
                        "ScanData");
                final DFEProcessResultsType getFileInfoResult = fetchResult.resultType;
                final byte[] getFileInfoResponse = fetchResult.data;

                if ((getFileInfoResponse == null)
                        && (getFileInfoResult != DFEProcessResultsType.SCAN_SET_UP_CONTINUE_STATUS_SUCCESS)) {
                    // 固定時間ポーリング処理の場合
                    if (checkTimeout(startTimeMilli) == DFEServiceMessageType.POLLING_TIMEOUT_ERROR) {
                        return DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_TIMEOUT_3;
                    }
                } else {

                    final DFEProcessResultsType parseListResult =
                            parseTsv(getFileInfoResponse, outTransferFileArray);

                    return outTransferFileArray == null
                            ? DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_NOT_LIST : parseListResult;
                }

            } catch (final Exception e) {
                AppLog.logWarnWithError(LOG_TAG, "createTransferFileInfo() " + e, e);

                if (checkTimeout(startTimeMilli) == DFEServiceMessageType.POLLING_TIMEOUT_ERROR) {
                    return DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_TIMEOUT_3;
                }
            }

            // Reached only after a retryable round that has not yet timed out; the state check at
            // the top of the next round lets a stop request end polling within about a second plus
            // one fetch.
            SystemClock.sleep(1000L);
        }
    }

    /**
     * Decrypts with aesKey, decodes with the platform default charset and reads the text line by
     * line. Each line needs exactly three tab-separated fields, a label and two numbers:
     * "1\t2048\t1024" adds ResponseData("1", 2048, 1024). An empty line, or "1\t2048\t", where
     * split drops the trailing empty field, stops parsing with LIST_FORMAT, and rows already added
     * stay in outList. A non-numeric field gives UNKNOWN, and empty text gives SUCCESS with no
     * rows.
     */
    public final DFEProcessResultsType parseTsv(
            final byte[] downloadedContents, ArrayList<ResponseData> outList) {
        // 暗号化されたtsvファイルが取得できたのでパース処理のため、復号化する

        final byte[] decryptedDFEReadyText =
                AESUtils.decryptBytes(downloadedContents, aesKey.first, aesKey.second);

        if (decryptedDFEReadyText == null) {
            AppLog.logWarn(LOG_TAG, "decryptAES ERROR!!!!");
            return DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_DECRYPT;
        }

        final StringReader sr = new StringReader(new String(decryptedDFEReadyText));
        final BufferedReader br = new BufferedReader(sr);
        DFEProcessResultsType parseResult = DFEProcessResultsType.SCAN_SET_UP_CONTINUE_STATUS_SUCCESS;
        try {
            String line;
            while ((line = br.readLine()) != null) {
                final String[] split = line.split("\t");

                if (split.length == 3) {
                    outList.add(new ResponseData(split[0], Long.valueOf(split[1]), Long.valueOf(split[2])));
                } else {
                    AppLog.logWarn(LOG_TAG, "TSV SPLIT ERROR!!!!");
                    parseResult = DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_LIST_FORMAT;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            AppLog.logWarnWithError(LOG_TAG, "parseTsv " + e, e);
            parseResult = DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_UNKNOWN;
        } catch (IOException e) {
            AppLog.logWarnWithError(LOG_TAG, "parseTsv " + e, e);
            parseResult = DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_UNKNOWN;

        } finally {
            sr.close();
            try {
                br.close();
            } catch (IOException e) {
                // 形式エラーの場合はその結果をそのまま返す
                if (parseResult != DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_LIST_FORMAT) {
                    parseResult = DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_UNKNOWN;
                }
            }
        }

        return parseResult;
    }

    /**
     * Passes the final result to IxbeRaUtils.shutdownDownload.
     */
    @Override
    public void handleResult(DFEProcessResultsType result) {
        IxbeRaUtils.shutdownDownload(result);
    }

    public final DFEProcessResultsType decryptFileStreaming(
            final File encryptedFile, final String saveUserArea) {

        AppLog.logInfo("LOGLOGLOG", "===start decryptAESUseStream===");

        // The callback lets the streaming decryptor query this task's current checkState at any
        // point during decryption, rather than relying on a value read before it starts.
        final AESUtils.ResultProvider provider = new AESUtils.ResultProvider() {
            @Override
            public DFEProcessResultsType getResult() {
                return ScanTransferTask.this.checkState();
            }
        };

        if (!AESUtils.decryptStreamFile(provider,
                encryptedFile.getPath(), saveUserArea, aesKey.first, aesKey.second)) {
            AppLog.logWarn("LOGLOGLOG", "decryptAESUseStream failed...");
            return DFEProcessResultsType.SCAN_ERROR_STATUS_DECRYPT;
        }

        AppLog.logInfo("LOGLOGLOG", "===end decryptAESUseStream===");
        return DFEProcessResultsType.GENERAL_CONTINUABLE_PROCESS;
    }


    /**
     * On API 21 and above, finds a connected network through WifiHelper. If there is none, it
     * reports REQUEST_WIFI_NETWORK_FAILED and no transfer runs. Otherwise it binds the whole
     * process to that network while runMainProcess runs, using bindProcessToNetwork on API 23 and
     * above and setProcessNetwork below that, and unbinds afterwards if a binding is still set.
     * Below API 21 it runs on the default route.
     */
    @Override
    public void setupNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final ConnectivityManager cm =
                    (ConnectivityManager) AppBean.getContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);

            final Network ixbeRaNetwork = WifiHelper.findConnectedNetwork(cm);

            if (ixbeRaNetwork != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WifiHelper.bindProcessToNetwork(cm, ixbeRaNetwork);
                    runMainProcess();
                    if (cm.getBoundNetworkForProcess() != null) {
                        WifiHelper.bindProcessToNetwork(cm, null);
                    }

                } else {
                    WifiHelper.setProcessNetwork(cm, ixbeRaNetwork);
                    runMainProcess();
                    if (WifiHelper.getProcessNetwork(cm) != null) {
                        WifiHelper.setProcessNetwork(cm, null);
                    }
                }
            } else {
                onMessage(DFEServiceMessageType.REQUEST_WIFI_NETWORK_FAILED);
            }
        } else {
            runMainProcess();
        }
    }

    @Override
    public synchronized void onPauseTransfer() {
        paused = true;
    }

    /**
     * Does nothing unless paused; otherwise clears the flag and wakes every thread waiting on this
     * monitor, which releases the wait in runMainProcess.
     */
    @Override
    public synchronized void onResumeTransfer() {
        if (paused) {
            paused = false;
            notifyAll();

            AppLog.logInfo(LOG_TAG, "resumeOperation notifyAll");
        }
    }

    /**
     * 保存先フォルダ内が空の場合、フォルダを削除する.
     *
     * @return 削除結果
     */
    public final boolean cleanSaveDir() {

        // Deletes only when listFiles returns an empty array. A null array, which File.listFiles
        // gives when the path is not a readable directory, or a non-empty one, returns true with
        // nothing deleted. False means only that a delete was tried and failed.
        final File scanDirectory = new File(saveDirName);

        final File[] childFiles = scanDirectory.listFiles();

        if (childFiles != null && childFiles.length == 0) {

            if (!FileHelper.deleteFile(saveDirName)) {
                AppLog.logWarn(LOG_TAG, "file.getParent().delete failed...");
                return false;
            }
        }

        return true;
    }

    /**
     * MFPの空き容量を確認する.
     *
     * @return 確認結果
     */
    public final DFEProcessResultsType checkFreeSpace() {

        // Needs free space of at least twice the accumulated size: with totalTransferSize
        // 300000000, 600000000 bytes free passes and 599999999 fails with OUT_OF_DISK_SPACE.
        final long freeSpace = TalrovelHelper.getFreeSpaceBytes();

        AppLog.logDebug(LOG_TAG, "freeSpace=> " + freeSpace);
        AppLog.logDebug(LOG_TAG, "mTotalTransferredFileSize=> " + totalTransferSize);
        // 空き容量が転送ファイルサイズの2倍未満の場合はエラー
        if (freeSpace < totalTransferSize * 2L) {

            AppLog.logDebug(LOG_TAG, "空き容量不足");

            return DFEProcessResultsType.SCAN_SET_UP_ERROR_STATUS_OUT_OF_DISK_SPACE;
        }

        return DFEProcessResultsType.SCAN_SET_UP_CONTINUE_STATUS_SUCCESS;
    }

    /**
     * 読込処理のメイン処理.
     */
    public final void runMainProcess() {
        // 状態チェック
        final DFEProcessResultsType checkResult = checkState();
        // Failures before fileStatusSender is started are passed only to onMessage; failures after
        // it also go to sendStatus as message text.
        if (checkResult.isProcessFlag()) {
            AppLog.logInfo(LOG_TAG, "end mainProcess : " + checkResult);
            onMessage(checkResult.getMessage());
            return;
        }

        TimeMeasure mainProcessMeasure =
                TimeMeasure.start("start scan mainProcess", "mainProcess");

        AppLog.logInfo(LOG_TAG, "=====begin keyExchangeSequence=====");

        // Everything below depends on this succeeding; on failure its message is reported and the
        // run ends.
        final DFEProcessResultsType keyExchangeResult = runProcess();

        if (keyExchangeResult.isProcessFlag()) {
            AppLog.logWarn(LOG_TAG, "ERROR TYPE => " + keyExchangeResult);
            onMessage(keyExchangeResult.getMessage());
            return;
        }

        mainProcessMeasure.interval("end keyExchangeSequence");

        // The sender is started here but only begins sending at startSending, just before the
        // per-file loop.
        fileStatusSender.start();

        // ユーザ領域保存の場合、リスナーへ通知
        if (AppBean.getInstance().isSaveToUserArea()) {
            // With user-area saving, the listener hears onComplete right after key exchange,
            // before the list is fetched; later failures still arrive through onMessage.
            listener.onComplete();
        }

        AppLog.logInfo(LOG_TAG, "=====end keyExchangeSequence=====");
        AppLog.logInfo(LOG_TAG, "=====begin createTransferFileInfo=====");

        final ArrayList<ResponseData> responseDatas = new ArrayList<>();

        // ファイル数と、容量の取得を行う
        final DFEProcessResultsType createInfoResult = createTransferFileInfo(responseDatas);
        if (createInfoResult.isProcessFlag()) {
            // エラー処理
            sendStatus(createInfoResult.getMessage().toString());
            onMessage(createInfoResult.getMessage());
            return;
        }

        mainProcessMeasure.interval("end createTransferFileInfo");

        // The transfer sizes are added onto whatever totalTransferSize already holds; the field is
        // not reset here.
        for (ResponseData responseData : responseDatas) {
            totalTransferSize += responseData.transferSize;
        }

        // The listener gets the entry count and the running total, which includes any sizes left
        // from earlier runs of this object.
        listener.onTransfer(responseDatas.size(), totalTransferSize);

        AppLog.logInfo(LOG_TAG, "=====end createTransferFileInfo=====");

        // 状態チェック
        final DFEProcessResultsType stateCheckResult = checkState();
        if (stateCheckResult.isProcessFlag()) {
            AppLog.logInfo(LOG_TAG, "filetransfer end : " + stateCheckResult);
            sendStatus(stateCheckResult.getMessage().toString());
            onMessage(stateCheckResult.getMessage());
            return;
        }

        AppLog.logInfo(LOG_TAG, "=====begin prepareFiletransfer=====");

        final DFEProcessResultsType prepareFiletransferResult = checkFreeSpace();

        if (prepareFiletransferResult.isProcessFlag()) {
            // 空き容量不足等のエラー処理
            sendStatus(prepareFiletransferResult.getMessage().toString());
            onMessage(prepareFiletransferResult.getMessage());
            return;
        }

        AppLog.logInfo(LOG_TAG, "=====end prepareFiletransfer=====");

        mainProcessMeasure.interval("end prepareFiletransfer");

        AppLog.logDebug(LOG_TAG, "=====filetransfer start=====");
        // ファイル一つ一つのダウンロード
        transferCount = 0;
        transferTotal = responseDatas.size();
        fileStatusSender.startSending();
        for (ResponseData responseData : responseDatas) {

            try {
                // Before each file, the loop blocks while onPauseTransfer has set paused, until
                // onResumeTransfer clears it and calls notifyAll. The flag is read and written only under
                // this object's monitor.
                synchronized (this) {
                    if (paused) {

                        AppLog.logInfo(LOG_TAG, "filetransfer wait");
                        // An interrupt during the wait is logged, and the loop goes on to download
                        // this file without pausing.
                        this.wait();
                    }
                }
            } catch (InterruptedException e1) {
                AppLog.logWarn(LOG_TAG, "error type => " + e1);
            }

            // Files are handled strictly in list order. The first stopping result ends the whole
            // transfer, later entries are not attempted, and files already saved remain.
            final DFEProcessResultsType downloadFileResult = downloadFile(responseData);

            if (downloadFileResult.isProcessFlag()) {
                // エラー処理
                AppLog.logWarn(LOG_TAG, "ERROR_TYPE =>" + downloadFileResult);
                sendStatus(downloadFileResult.getMessage().toString());
                onMessage(downloadFileResult.getMessage());
                return;
            }
        }

        AppLog.logDebug(LOG_TAG, "=====filetransfer success=====");

        // 原稿読込の成功
        onMessage(DFEServiceMessageType.RESULT_SUCCESS);

        mainProcessMeasure.end("end scan main process");
    }
}

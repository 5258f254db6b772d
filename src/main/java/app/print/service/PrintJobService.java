/*
 * Runs one print job: each selected document is zipped into a work directory on one background
 * thread, each zip is encrypted on a second thread, and the main flow uploads every encrypted file
 * as it appears. The flow goes setupNetwork, optionally bound to a connected Wi-Fi network, then
 * runMainProcess, which checks state, initializes, runs the key exchange, starts encryption and
 * loops over uploads. The threads hand paths through synchronized queues and share tempDir,
 * transferTotal and aesKey with the service. A failing result from either thread or the base class
 * ends the job through onMessage, which stops both threads and cleans the work directory.
 */
package app.print.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.util.AppLog;
import app.util.FileHelper;
import app.util.TimeMeasure;
import app.util.ZipHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import ixbera.net.IxbeRaUtils;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.exception.FileTooLargeException;
import jp.co.beltelio.mcopy.utils.AESUtils;
import jp.co.beltelio.mcopy.utils.WifiHelper;

public class PrintJobService extends DfeService {
    /**
     * Written once by the compress thread when it creates the work directory, and read by the
     * encrypt thread to build its output paths, hence volatile.
     */
    private volatile String tempDir;
    private final String logTag = AppLog.formatTag("PrintService");
    /**
     * Both threads are created with the service, and a Java thread can be started only once, so
     * one service instance runs one job.
     */
    private final CompressThread compressThread;
    private final EncryptThread encryptThread;

    public PrintJobService(ArrayList<TalrovelDocument> documents, DfeListener listener, String appType, String dfeServiceType, String connectionConfirmNumber) {
        super(documents, listener, appType, dfeServiceType, connectionConfirmNumber);
        this.compressThread = new CompressThread();
        this.encryptThread = new EncryptThread();
    }

    /**
     * Builds "dir/name.jpg" (dir "/w", name "a" gives "/w/a.jpg") and converts the source into it.
     * On failure the partial JPEG is deleted and null is returned. On success the item carries the
     * JPEG path and its length in both size slots.
     */
    private ResponseData createFileItem(File source, String dir, String name) {
        String jpegPath = dir.concat(File.separator).concat(name).concat(".").concat("jpg");
        if (!FileHelper.convertToJpeg(source.getAbsolutePath(), jpegPath)) {
            FileHelper.deleteFile(jpegPath);
            return null;
        } else {
            File jpegFile = new File(jpegPath);
            return new ResponseData(jpegFile.getPath(), jpegFile.length(), jpegFile.length());
        }
    }

    @Override
    public String createSaveDirectory() {
        return "";
    }

    /**
     * Adds one item per document, in document order, with the document path and size in both size
     * slots. The result is the continue-success value unless the list ends up empty, which happens
     * when there are no documents.
     */
    private DFEProcessResultsType collectFiles(ArrayList<ResponseData> files) {
        for (TalrovelDocument document : this.documents) {
            files.add(new ResponseData(document.getPath(), document.getSize(), document.getSize()));
        }

        return files != null && !files.isEmpty() ? DFEProcessResultsType.PRINT_SET_UP_CONTINUE_STATUS_SUCCESS : DFEProcessResultsType.PRINT_SET_UP_ERROR_STATUS_NOT_FILE;
    }

    /**
     * Failures on both worker threads are reported through here, so each one shuts down the
     * upload.
     */
    @Override
    public void handleResult(DFEProcessResultsType result) {
        IxbeRaUtils.shutdownUpload(result);
    }

    /**
     * Both threads are only flagged to stop here. They check the flag between files, so a file
     * already being zipped or encrypted can still finish. A message whose sending flag is set
     * keeps its own value even when cleanup fails.
     */
    @Override
    public void onMessage(DFEServiceMessageType message) {
        this.stopCompressing();
        this.stopEncrypting();
        // a failed temp cleanup turns the message into a TMP_DELETE error
        if (!AppBean.getInstance().cleanWorkDir() && !message.isSendingFlag()) {
            message = DFEProcessResultsType.PRINT_ERROR_STATUS_TMP_DELETE.getMessage();
        }

        super.onMessage(message);
    }

    /**
     * A flagged result from prepareData is returned at once. Otherwise onFinish decides the
     * outcome, and progress is reported only when that outcome is not flagged.
     */
    private DFEProcessResultsType uploadFile(String path) {
        TimeMeasure measure = TimeMeasure.start("start upload size=>" + (new File(path)).length(), "print_filetransfer");
        DFEProcessResultsType result = this.prepareData(path);
        if (result.isProcessFlag()) {
            return result;
        }

        result = this.onFinish();
        if (!result.isProcessFlag()) {
            this.reportProgress();
            measure.end("upload end file=>" + (new File(path)).length());
        }

        return result;
    }

    /**
     * The compress thread's failure takes priority, then the encrypt thread's, then the base class
     * state. A thread whose result is still null has not reported anything yet and does not block
     * the job.
     */
    @Override
    public DFEProcessResultsType checkState() {
        DFEProcessResultsType result = this.compressThread.getResult();
        if (result != null && result.isProcessFlag()) {
            return result;
        } else {
            result = this.encryptThread.getResult();
            return result != null && result.isProcessFlag() ? result : super.checkState();
        }
    }

    /**
     * Once the upload itself succeeds, state is checked again, so a worker thread failure that
     * happened during the upload ends the job before the file counts as sent.
     */
    private DFEProcessResultsType prepareData(String path) {
        DFEProcessResultsType result = IxbeRaUtils.uploadFile(new File(path), 1800000, "PrintData");
        if (result.isProcessFlag()) {
            return result;
        }

        DFEProcessResultsType state = this.checkState();
        if (state.isProcessFlag()) {
            AppLog.logInfo(this.logTag, "end upload : " + state);
            return state;
        }

        return DFEProcessResultsType.GENERAL_CONTINUABLE_PROCESS;
    }

    /**
     * On API 21 and up the job runs only if WifiHelper finds a connected network. Otherwise the
     * Wi-Fi failure message is sent and nothing is uploaded. API 23 and up binds the process
     * through bindProcessToNetwork, while 21 and 22 use setProcessNetwork. The process is unbound
     * afterwards only if a network is still bound. Below 21 the job runs on the default network.
     */
    @Override
    public void setupNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppBean.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = WifiHelper.findConnectedNetwork(connectivityManager);
            if (network != null) {
                // run the whole job bound to the Wi-Fi network, then unbind
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WifiHelper.bindProcessToNetwork(connectivityManager, network);
                    this.runMainProcess();
                    if (connectivityManager.getBoundNetworkForProcess() != null) {
                        WifiHelper.bindProcessToNetwork(connectivityManager, null);
                    }
                } else {
                    WifiHelper.setProcessNetwork(connectivityManager, network);
                    this.runMainProcess();
                    if (WifiHelper.getProcessNetwork(connectivityManager) != null) {
                        WifiHelper.setProcessNetwork(connectivityManager, null);
                    }
                }
            } else {
                this.onMessage(DFEServiceMessageType.REQUEST_WIFI_NETWORK_FAILED);
                Log.e(this.logTag, "Request wifi network failed");
            }
        } else {
            this.runMainProcess();
        }

    }

    @Override
    public void onPauseTransfer() {
    }

    @Override
    public void onResumeTransfer() {
    }

    /**
     * If the app is set to keep documents after a successful send, they are only deselected.
     * Otherwise each job document is deleted.
     */
    private void finishDocuments() {
        if (AppBean.getInstance().isSendSuccessWithoutDelete()) {
            this.markDocumentsPrinted();
        } else {
            for (TalrovelDocument document : this.documents) {
                document.delete();
            }
        }

    }

    /**
     * Every step below ends the job through onMessage as soon as a result is flagged. After the
     * key exchange, flagged results are also sent as a status before that.
     */
    private void runMainProcess() {
        DFEProcessResultsType result = this.checkState();
        if (result.isProcessFlag()) {
            AppLog.logInfo(this.logTag, "end mainProcess : " + result);
            this.onMessage(result.getMessage());
            return;
        }

        TimeMeasure measure = TimeMeasure.start("start print mainProcess", "mainProcess");
        // Compression starts before initialize, so the zips are being made while the initialize
        // sequence runs.
        this.compressThread.start();
        AppLog.logInfo(this.logTag, "=====begin initialize=====");
        result = this.initialize();
        if (result.isProcessFlag()) {
            AppLog.logWarn(this.logTag, "ERROR TYPE => " + result);
            this.onMessage(result.getMessage());
            return;
        }

        AppLog.logInfo(this.logTag, "=====end initialize=====");
        measure.interval("end initializeSequence");
        result = this.checkState();
        if (result.isProcessFlag()) {
            AppLog.logInfo(this.logTag, "end mainProcess : " + result);
            this.onMessage(result.getMessage());
            return;
        }

        AppLog.logInfo(this.logTag, "=====begin keyExchangeSequence=====");
        result = this.runProcess();
        if (result.isProcessFlag()) {
            AppLog.logWarn(this.logTag, "ERROR TYPE => " + result);
            this.onMessage(result.getMessage());
            return;
        }

        measure.interval("end keyExchangeSequence");
        // The encrypt thread starts only after runProcess succeeds, because it reads aesKey for
        // every file.
        this.fileStatusSender.start();
        this.encryptThread.start();
        this.listener.onComplete();
        AppLog.logInfo(this.logTag, "=====end keyExchangeSequence=====");
        result = this.checkState();
        if (result.isProcessFlag()) {
            AppLog.logInfo(this.logTag, "filetransfer end : " + result);
            this.sendStatus(result.getMessage().toString());
            this.onMessage(result.getMessage());
            return;
        }

        this.reportProgress();
        AppLog.logDebug(this.logTag, "=====filetransfer start=====");
        this.transferCount = 0;
        this.fileStatusSender.startSending();

        // upload encrypted files as the encrypt thread produces them
        while (!this.isLastTransfer()) {
            result = this.checkState();
            if (result.isProcessFlag()) {
                AppLog.logInfo(this.logTag, "filetransfer end : " + result);
                this.sendStatus(result.getMessage().toString());
                this.onMessage(result.getMessage());
                return;
            }

            // An empty string means nothing is encrypted yet, and the loop just checks state again
            // on the next pass.
            String encryptedPath = this.encryptThread.takeNext();
            if (!TextUtils.isEmpty(encryptedPath)) {
                result = this.uploadFile(encryptedPath);
                if (result.isProcessFlag()) {
                    AppLog.logWarn(this.logTag, "ERROR_TYPE =>" + result);
                    this.sendStatus(result.getMessage().toString());
                    this.onMessage(result.getMessage());
                    return;
                }
            }
        }

        AppLog.logDebug(this.logTag, "=====filetransfer success=====");
        // The documents are finished before the success message, because onMessage also cleans the
        // work directory.
        this.finishDocuments();
        this.onMessage(DFEServiceMessageType.RESULT_SUCCESS);
        measure.end("end print main process");
    }

    private void stopCompressing() {
        this.compressThread.requestStop();
    }

    private void stopEncrypting() {
        this.encryptThread.requestStop();
    }

    /**
     * Each job document is looked up by equality in the app-wide document list and deselected
     * there. The modified list is then stored back in AppBean.
     */
    private void markDocumentsPrinted() {
        ArrayList<TalrovelDocument> documentList = (ArrayList) AppBean.getInstance().getDocuments();
        for (TalrovelDocument document : this.documents) {
            documentList.get(documentList.indexOf(document)).setSelected(false);
        }

        AppBean.getInstance().setDocuments(documentList);
    }

    class CompressThread extends Thread {
        /**
         * Finished zip paths in production order. Only the synchronized enqueue and takeNext touch
         * the queue, and the encrypt thread is its only consumer.
         */
        private final LinkedList<String> queue = new LinkedList<>();
        /**
         * Null until collectFiles returns. It is set to the continuable value after each zip and
         * to an error value on the failure that ends the thread.
         */
        private volatile DFEProcessResultsType result;
        private volatile boolean stopped = false;

        CompressThread() {
        }

        public DFEProcessResultsType getResult() {
            return this.result;
        }

        private synchronized void enqueue(String path) {
            this.queue.offer(path);
        }

        private void reportError(DFEProcessResultsType error) {
            PrintJobService.this.handleResult(error);
        }

        /**
         * Returns an empty string, not null, when nothing is queued. Callers test the result with
         * TextUtils.isEmpty.
         */
        synchronized String takeNext() {
            return this.queue.isEmpty() ? "" : this.queue.poll();
        }

        synchronized void requestStop() {
            this.stopped = true;
            AppLog.logInfo(PrintJobService.this.logTag, "=====stopCreateZipFile=====");
        }

        @Override
        public void run() {
            TimeMeasure measure = TimeMeasure.start("start compressZipFile", "compressZipFile");
            ArrayList<ResponseData> files = new ArrayList<>();
            this.result = PrintJobService.this.collectFiles(files);
            if (this.result.isProcessFlag()) {
                this.reportError(this.result);
                return;
            }

            // Tells the encrypt thread how many zips to expect before it stops polling.
            PrintJobService.this.transferTotal = files.size();
            PrintJobService.this.tempDir = AppBean.getInstance().createWorkDir();
            if (TextUtils.isEmpty(PrintJobService.this.tempDir)) {
                this.result = DFEProcessResultsType.PRINT_ERROR_STATUS_TMP_CREATE;
                this.reportError(this.result);
                return;
            }

            for (ResponseData file : files) {
                // The stop flag is honoured only at the start of each file.
                if (this.stopped) {
                    AppLog.logInfo(PrintJobService.this.logTag, "=====stop break Thread=====");
                    break;
                }

                // Numbers are 1-based, so the second file zips to "tempDir/_2".
                int number = files.indexOf(file) + 1;
                String zipPath = PrintJobService.this.tempDir + File.separator + "_" + number;
                File source = new File(file.label);
                // PNG files are converted to a temporary JPEG before zipping
                if (FileHelper.isPngFile(source.getName())) {
                    String jpegName = FileHelper.getUniqueFileName(source.getName(), files.indexOf(file), files);
                    // The zip then holds the JPEG instead of the PNG. source keeps the original
                    // name so the PNG check can be repeated further down.
                    file = PrintJobService.this.createFileItem(source, PrintJobService.this.tempDir, jpegName);
                    if (file == null) {
                        this.result = DFEProcessResultsType.PRINT_ERROR_STATUS_TMP_CREATE;
                        this.reportError(this.result);
                        return;
                    }
                }

                ArrayList<String> entries = new ArrayList<>();
                entries.add(file.label);
                if (!ZipHelper.zip(zipPath, entries)) {
                    AppLog.logWarn(PrintJobService.this.logTag, "Zip圧縮失敗");
                    // On a failed zip, the temporary JPEG is removed before the thread ends.
                    if (FileHelper.isPngFile(source.getName())) {
                        FileHelper.deleteFile(file.label);
                    }

                    this.result = DFEProcessResultsType.PRINT_ERROR_STATUS_TMP_CREATE;
                    this.reportError(this.result);
                    return;
                }

                // A path is queued only after its zip succeeds, so the encrypt thread never sees a
                // partial archive.
                this.enqueue(zipPath);
                this.result = DFEProcessResultsType.GENERAL_CONTINUABLE_PROCESS;
                measure.interval("compress success size => " + (new File(zipPath)).length());
                // The temporary JPEG is deleted only after its zip is queued. A failed delete
                // still ends the thread with the temp-create error, even though that zip was
                // already handed on.
                if (FileHelper.isPngFile(source.getName()) && !FileHelper.deleteFile(file.label)) {
                    this.result = DFEProcessResultsType.PRINT_ERROR_STATUS_TMP_CREATE;
                    this.reportError(this.result);
                    return;
                }
            }

            measure.end("end compressZipFile");
        }
    }

    class EncryptThread extends Thread {
        private final LinkedList<String> queue = new LinkedList<>();
        private volatile DFEProcessResultsType result;
        /**
         * Touched only by this thread. It counts zips taken from the queue and both names the
         * outputs and ends the loop.
         */
        private int encryptedCount = 0;
        private volatile boolean stopped = false;

        EncryptThread() {
        }

        synchronized String takeNext() {
            return this.queue.isEmpty() ? "" : this.queue.poll();
        }

        private synchronized void enqueue(String path) {
            this.queue.offer(path);
        }

        private void reportError(DFEProcessResultsType error) {
            PrintJobService.this.handleResult(error);
        }

        public DFEProcessResultsType getResult() {
            return this.result;
        }

        synchronized void requestStop() {
            this.stopped = true;
            AppLog.logInfo(PrintJobService.this.logTag, "=====stopEncryptFile=====");
        }

        @Override
        public void run() {
            TimeMeasure measure = TimeMeasure.start("start EncryptFile", "EncryptFile");

            // encrypt each zip file produced by the compress thread until all are done or a stop
            // is requested
            while (!this.stopped && this.encryptedCount < PrintJobService.this.transferTotal) {
                // When no zip is ready, the thread sleeps 250 ms and polls again.
                String zipPath = PrintJobService.this.compressThread.takeNext();
                if (TextUtils.isEmpty(zipPath)) {
                    SystemClock.sleep(250L);
                    continue;
                }

                ++this.encryptedCount;
                // The first zip "tempDir/_1" becomes "tempDir/1". The missing underscore keeps
                // encrypted files apart from zips in the same directory.
                String encryptedPath = PrintJobService.this.tempDir + File.separator + this.encryptedCount;
                AppLog.logDebug(PrintJobService.this.logTag, "ENCRYPTION_ENABLE");
                if (this.stopped) {
                    AppLog.logInfo(PrintJobService.this.logTag, "=====stop break Thread=====");
                    break;
                }

                try {
                    // Both halves of aesKey go to the native encryptor. A false return and a
                    // FileTooLargeException both end the thread with the encrypt error.
                    if (!AESUtils.encryptFileNative(zipPath, encryptedPath, PrintJobService.this.aesKey.first, PrintJobService.this.aesKey.second)) {
                        this.result = DFEProcessResultsType.PRINT_ERROR_STATUS_ENCRYPT;
                        AppLog.logWarn(PrintJobService.this.logTag, "暗号化失敗");
                        this.reportError(this.result);
                        return;
                    }
                } catch (FileTooLargeException e) {
                    AppLog.logWarnWithError(PrintJobService.this.logTag, "", e);
                    this.result = DFEProcessResultsType.PRINT_ERROR_STATUS_ENCRYPT;
                    this.reportError(this.result);
                    return;
                }

                // A path is queued only after encryption succeeds. The main upload loop takes
                // paths from this queue in order.
                this.enqueue(encryptedPath);
                measure.interval("encrypt success size => " + (new File(encryptedPath)).length());
            }

            measure.end("end EncryptFile");
        }
    }
}

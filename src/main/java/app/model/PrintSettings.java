/*
 * Holds the app's print and scan settings. Directory paths are fixed under the internal files
 * directory at construction. In-memory state covers the service type, Wi-Fi settings, scan options
 * and two status codes, and other values are kept in the default SharedPreferences. Preferences
 * are reached through AppBean.getContext(), and several methods take the service type or work
 * directory from AppBean.getPrintSettings() instead of from this object, so they rely on that
 * shared instance. The service type chooses the current directory, the document-list key and the
 * title resource, and lists are stored as JSON strings through Gson.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import app.util.AppLog;
import app.util.FileHelper;
import app.util.SdCardHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;

import org.apache.commons.io.FileUtils;

public class PrintSettings {
    public static final String logTag = AppLog.formatTag("AppSettings");
    /**
     * Static, so one current error is shared by all instances. setLastError also persists it, so
     * getLastError can recover it when the field is null.
     */
    public static Constant.TalrovelErrorType lastError = null;
    public final ScanPreferences scanOptions = new ScanPreferences();
    /**
     * Each fixed path below is built from this value; for example, a files directory of /f gives
     * /f/printPhoto/. The String directories end with a slash so that names can be appended
     * directly.
     */
    public final String filesDir;
    public final String printPhotoDir;
    public final String printPlainPaperDir;
    public final String printPostcardDir;
    public final String tempDir;
    public final File printDir;
    /**
     * Not final, because setScanSaveDirectory and updateScanSaveDirectoryToInternal switch it
     * between the internal scan/ directory and an external volume.
     */
    public String scanSaveDir;
    public final String workDir;
    public final String workScanDir;
    /**
     * Null until getServiceType loads it or setServiceType sets it. getDocumentListKey and
     * getCurrentDir read the field directly, so they treat null like SCAN.
     */
    public ServiceType serviceType;
    /**
     * These status codes are set through setMainStatus and setSubStatus and compared by
     * isStateWaiting and isStateDone; both checks return false while either code is null.
     */
    public String mainStatus;
    public String subStatus;
    //キャッシュ用
    public WifiSettings wifiSettings;

    /**
     * The context supplies only the files directory. Preferences come from AppBean.getContext(),
     * so AppBean must already hold a context.
     */
    public PrintSettings(Context context) {
        super();
        AppLog.logDebug(logTag, "AppSettings create");
        filesDir = context.getFilesDir().getPath();
        printPhotoDir = filesDir + File.separator + "printPhoto/";
        printPlainPaperDir = filesDir + File.separator + "printPlainPaper/";
        printPostcardDir = filesDir + File.separator + "printPostcard/";
        tempDir = filesDir + File.separator + "temp/";
        printDir = new File(filesDir + File.separator + "print/");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        // Scan options are loaded first because the choice of scanSaveDir below depends on the
        // stored SD card flag.
        scanOptions.loadFrom(defaultSharedPreferences);
        // When the SD card flag is set, the saved path is used as stored, falling back to an empty
        // string if none was saved; otherwise the internal scan/ directory is used.
        scanSaveDir = ScanPreferences.isSaveToSdCard(scanOptions)
                ? defaultSharedPreferences.getString("PREF_KEY_SCAN_FILE_SAVE_PATH", "")
                : filesDir + File.separator + "scan/";
        this.workDir = filesDir + File.separator + "work/";
        this.workScanDir = filesDir + File.separator + "workScan/";
    }

    /**
     * Prefers the in-memory value; otherwise it parses the persisted enum name without caching it
     * back. Returns null when neither exists, and valueOf throws if the stored name matches no
     * constant.
     */
    public static Constant.TalrovelErrorType getLastError() {
        Constant.TalrovelErrorType error = lastError;
        if (error == null) {
            String currentError = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).getString("current_error", null);
            if (currentError == null) {
                return null;
            }
            error = Constant.TalrovelErrorType.valueOf(currentError);
        }
        return error;
    }

    /**
     * Updates the shared field and persists the enum name. Passing null stores null, which
     * SharedPreferences treats as removing the key, so getLastError then returns null too.
     */
    public static void setLastError(Constant.TalrovelErrorType type) {
        if (lastError != null) {
            lastError = null;
        }
        lastError = type;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putString("current_error", lastError != null ? lastError.toString() : null);
        editor.apply();
    }

    public String getTempDir() {
        return tempDir;
    }

    /**
     * 現在のサービスタイトルを取得します.
     *
     * @return リソースに登録しているアプリ名の現在のサービス種類のタイトルを返します。
     */
    public String getServiceTitle() {
        int titleResourceId;

        // SCAN gets its own title; every other type goes through getServiceTitleResId, and both
        // read the type from the shared AppBean instance.
        titleResourceId = AppBean.getPrintSettings().getServiceType() == ServiceType.SCAN ? R.string.str_scan : getServiceTitleResId();
        return AppBean.getContext().getResources().getString(titleResourceId);
    }

    /**
     * 現在のサービス資源Idを取得します.
     *
     * @return リソースに登録しているアプリ名の現在のサービス種類対応する文字列ＩＤを返します。
     */
    public int getServiceTitleResId() {
        // POSTCARD_PRINT and any other value fall to the postcard title, so SCAN also yields the
        // postcard ID when this is called directly.
        ServiceType serviceType = AppBean.getPrintSettings().getServiceType();
        if (serviceType == ServiceType.PHOTO_PRINT) {
            return R.string.str_photo;
        } else if (serviceType == ServiceType.PLAIN_PAPER_PRINT) {
            return R.string.str_plain_paper;
        } else {
            return R.string.str_postcard;
        }
    }

    public boolean isPermissionRequested() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        // Read from the first-launch key; it stays false until setPermissionRequested writes true.
        return sharedPreferences.getBoolean("KEY_FIRST_LAUNCH", false);
    }

    public boolean isStateWaiting() {
        // The literal is the receiver of equals, so a null status gives false instead of throwing.
        return "03".equals(mainStatus) && "01".equals(subStatus);
    }

    public boolean isStateDone() {
        return "03".equals(mainStatus) && "00".equals(subStatus);
    }

    /**
     * Reads the in-memory scan option only, not preferences.
     */
    public boolean isSendSuccessNotDelete() {
        return ScanPreferences.isSendSuccessNotDeleteEnabled(scanOptions);
    }

    public boolean isScanSaveToSdCard() {
        return ScanPreferences.isSaveToSdCard(scanOptions);
    }

    public void clearWifiSettings() {
        wifiSettings = null;
    }

    /**
     * Deletes the temp directory together with its contents; createTempDirectory makes it again.
     */
    public void deleteTempDir() {
        FileHelper.deleteRecursively(new File(getTempDir()));
    }

    /**
     * Maps the stored code back to a type: 01 is photo, 02 plain paper, 04 postcard, and any other
     * value SCAN. With nothing stored, the default 01 gives PHOTO_PRINT.
     */
    public final ServiceType getCurrentServiceType() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        String currentServiceType = defaultSharedPreferences.getString(
                "CURRENT_SERVICE_TYPE",
                "01"
        );
        if ("01".equals(currentServiceType)) {
            return ServiceType.PHOTO_PRINT;
        } else if ("02".equals(currentServiceType)) {
            return ServiceType.PLAIN_PAPER_PRINT;
        } else if ("04".equals(currentServiceType)) {
            return ServiceType.POSTCARD_PRINT;
        } else {
            return ServiceType.SCAN;
        }
    }

    public final WifiSettings loadWifiSettings() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        // With nothing saved, the result is disabled with a null SSID.
        boolean enable = defaultSharedPreferences.getBoolean("KEY_WIFI_ENABLE", false);
        String ssid = defaultSharedPreferences.getString("KEY_SSID", null);
        return new WifiSettings(enable, ssid);
    }

    public boolean shouldShowApplicationGuide() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        return defaultSharedPreferences.getBoolean("PREF_KEY_SHOW_APPLICATION_GUIDE", true);
    }

    public boolean shouldShowConnectWifiGuide() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        return defaultSharedPreferences.getBoolean("PREF_KEY_SHOW_CONNECT_WIFI_GUIDE", true);
    }

    /**
     * True only when every permission is granted; the loop stops at the first denied one, and an
     * empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Changes the flag and the path in memory before the directory is created. If creation fails,
     * memory already points at internal storage while preferences keep the old values.
     */
    public boolean updateScanSaveDirectoryToInternal() {
        ScanPreferences.setSaveToSdCard(scanOptions, false);
        this.scanSaveDir = filesDir + File.separator + "scan/";
        if (!FileHelper.createDirIfNotExists(scanSaveDir)) {
            AppLog.logWarn(logTag, "updateScanSaveDirectoryToInternal() Failed");
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        // The flag, now false, and the path are written together so that the constructor rebuilds
        // the same state later.
        editor.putBoolean("PREF_KEY_SCAN_FILE_SAVE_SDCARD", isScanSaveToSdCard());
        editor.putString("PREF_KEY_SCAN_FILE_SAVE_PATH", scanSaveDir);
        editor.apply();
        return true;
    }

    public void setApplicationVersionCode(int applicationVersionCode) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putInt("PREF_KEY_APPLICATION_VERSION_CODE", applicationVersionCode);
        editor.apply();
    }

    public final void saveWifiSettings(WifiSettings wifiSettings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putBoolean("KEY_WIFI_ENABLE", wifiSettings.enabled);
        editor.putString("KEY_SSID", wifiSettings.ssid);
        editor.apply();
    }

    //<editor-fold defaultstate="collapsed" desc="スキャン復元情報">
    public void addScanRecovery(String workFileName) {
        // Each call loads the whole list, changes it and saves it back; adding the same name twice
        // keeps both entries.
        List<String> scanRecoveryList = loadScanRecoveryList();
        scanRecoveryList.add(workFileName);
        saveScanRecoveryList(scanRecoveryList);
    }

    public void removeScanRecovery(String workFileName) {
        List<String> scanRecoveryList = loadScanRecoveryList();
        // Only the first equal name is removed. A name that is not present leaves the list
        // unchanged, but the list is still rewritten.
        scanRecoveryList.remove(workFileName);
        saveScanRecoveryList(scanRecoveryList);
    }

    public final void saveScanRecoveryList(List<String> fileList) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putString("SCAN_RECOVERY_LIST_KEY", new Gson().toJson(fileList));
        editor.apply();
    }
    //</editor-fold>

    public final void saveServiceType(ServiceType serviceType) {
        // Inverse of getCurrentServiceType: SCAN and a null type both become 03, which reads back
        // as SCAN.
        String service;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        if (serviceType == ServiceType.PHOTO_PRINT) {
            service = "01";
        } else if (serviceType == ServiceType.PLAIN_PAPER_PRINT) {
            service = "02";
        } else if (serviceType == ServiceType.POSTCARD_PRINT) {
            service = "04";
        } else {
            service = "03";
        }
        editor.putString("CURRENT_SERVICE_TYPE", service);
        editor.apply();
    }

    public void setPermissionRequested(boolean flag) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("KEY_FIRST_LAUNCH", flag);
        editor.apply();
    }

    /**
     * Creates whatever scanSaveDir currently holds, which may be on an external volume; returns
     * false with a log line when it cannot be made.
     */
    public boolean createScanUseDirectory() {
        AppLog.logDebug(logTag, "createScanUseDirectory");
        if (!FileHelper.createDirIfNotExists(scanSaveDir)) {
            AppLog.logDebug(logTag, "スキャンファイル保存先ディレクトリの初期化に失敗しました");
            return false;
        }
        return true;
    }

    public boolean createDirectory(String dir) {
        AppLog.logDebug(logTag, "create directory with path: " + dir);
        if (!FileHelper.createDirIfNotExists(dir)) {
            AppLog.logDebug(logTag, "プリント用ファイル保存先ディレクトリの初期化に失敗しました " + dir);
            return false;
        }
        return true;
    }

    public void setShowApplicationGuide(boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putBoolean("PREF_KEY_SHOW_APPLICATION_GUIDE", flag);
        editor.apply();
    }

    public boolean createTempDirectory() {
        AppLog.logDebug(logTag, "create directory with path: " + tempDir);
        if (!FileHelper.createDirIfNotExists(tempDir)) {
            AppLog.logDebug(logTag, "連携用ファイル保存先ディレクトリの初期化に失敗しました " + tempDir);
            return false;
        }
        return true;
    }

    /**
     * 作業パスファイルパスを作成します.
     *
     * @return ディレクトリ作成成功時 : 作成したディレクトリパス　NULL:ディレクトリ作成に失敗
     */
    public String createWorkFilePath() {
        // Uses the shared instance's work directory plus the millisecond clock. Each call
        // therefore gives a new subdirectory name unless two calls fall within the same
        // millisecond. Returns null when the directory cannot be created.
        String workFilePath = AppBean.getPrintSettings().getWorkDir() + System.currentTimeMillis();
        if (!FileHelper.createDirIfNotExists(workFilePath)) {
            return null;
        }
        return workFilePath;
    }

    public void setSubStatus(String sub) {
        subStatus = sub;
    }

    public void setShowConnectWifiGuide(boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putBoolean("PREF_KEY_SHOW_CONNECT_WIFI_GUIDE", flag);
        editor.apply();
    }

    public void setMainStatus(String main) {
        mainStatus = main;
    }

    /**
     * Creation comes first so that cleaning runs on an existing directory. Cleaning empties the
     * contents but keeps the directory itself.
     */
    public boolean createWorkDirectory() {
        AppLog.logDebug(logTag, "createWorkDirectory");
        if (!FileHelper.createDirIfNotExists(workDir)) {
            AppLog.logDebug(logTag, "印刷作業用ディレクトリの初期化に失敗しました");
            return false;
        }
        if (!cleanWorkDirectory()) {
            AppLog.logDebug(logTag, "作業用サブディレクトリの削除に失敗しました");
            return false;
        }
        return true;
    }

    public String getFilesDir() {
        return filesDir;
    }

    public final String getWorkDir() {
        return workDir;
    }

    public String getWorkScanDir() {
        return this.workScanDir;
    }

    public int getApplicationVersionCode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        // 0 when no version code has been saved.
        return sharedPreferences.getInt("PREF_KEY_APPLICATION_VERSION_CODE", 0);
    }

    public String getPlaceholder() {
        return "";
    }

    public String getDeviceSsid() {
        return "Example_PrintApp";
    }

    public List<TalrovelDocument> loadDocuments() {
        // The key follows the shared instance's service type, so each service type keeps its own
        // document list.
        final String key = AppBean.getPrintSettings().getDocumentListKey();
        final Type type = new TypeToken<List<TalrovelDocument>>() {
        }.getType();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());
        final Gson gson = new Gson();
        // An absent key yields the empty default, which Gson parses to null, so a new empty list
        // is returned instead.
        List<TalrovelDocument> retList = gson.fromJson(defaultSharedPreferences.getString(key, ""), type);
        return retList == null ? new ArrayList<>() : retList;
    }

    public void saveDocuments(List<TalrovelDocument> documents) {
        final String key = AppBean.getPrintSettings().getDocumentListKey();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putString(key, new Gson().toJson(documents));
        editor.apply();
    }

    /**
     * Photo, postcard and plain paper each have their own key; SCAN and a not-yet-loaded null type
     * share the scan key.
     */
    public final String getDocumentListKey() {
        if (this.serviceType == ServiceType.PHOTO_PRINT) {
            return "PRINT_LIST_STATE_PHOTO";
        } else if (this.serviceType == ServiceType.POSTCARD_PRINT) {
            return "PRINT_LIST_STATE_POSTCARD";
        } else if(serviceType == ServiceType.PLAIN_PAPER_PRINT) {
            return "PRINT_LIST_STATE_PLAIN_PAPER";
        } else {
            return "SCAN_LIST_STATE";
        }
    }

    public String getPrintPhotoDir() {
        return printPhotoDir;
    }

    public String getPrintPlainPaperDir() {
        return printPlainPaperDir;
    }

    public String getPrintPostcardDir() {
        return this.printPostcardDir;
    }

    public WifiSettings getWifiSettings() {
        // Loads from preferences once and reuses the object until clearWifiSettings or
        // setWifiSettings replaces it.
        if (wifiSettings == null) {
            wifiSettings = loadWifiSettings();
        }
        return wifiSettings;
    }

    public File getPrintDir() {
        return printDir;
    }

    /**
     * 現在のフォルダの残り容量を返します。
     *
     * @return 残り容量　[byte]
     */
    public long getCurrentDirSize() {
        // Free space, in bytes, of the directory chosen by getCurrentDir for the current service
        // type.
        return FileHelper.getAvailableSpace(getCurrentDir());
    }

    /**
     * 現在フォルダの残り容量を返します。
     *
     * @return 残り容量　[byte]
     */
    public long getScanSaveDirSize() {
        return FileHelper.getAvailableSpace(scanSaveDir);
    }

    /**
     * 文書の数を取得します.
     *
     * @return 文書の数
     */
    public int getCurrentFileCount() {
        // Counts only the names whose extension is in the app's known extension set.
        FilenameFilter imgsFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return Constant.ALL_FILE_EXTENSION_SET.contains(FileHelper.getExtension(filename));
            }
        };
        File[] files = new File(getCurrentDir()).listFiles(imgsFilter);
        // listFiles returns null when the path is not a readable directory, and that case counts
        // as zero.
        return files != null ? files.length : 0;
    }

    public List<TalrovelDocument> getSendableDocuments() {
        List<TalrovelDocument> documents = loadDocuments();
        ArrayList<TalrovelDocument> sendableFileList = new ArrayList<>();
        // Keeps the selected documents in their stored order. The result is a new list, so
        // changing it does not touch the saved list.
        for (int i = 0; i < documents.size(); i++) {
            final TalrovelDocument documentInfo = documents.get(i);
            if (documentInfo.isSelected()) {
                sendableFileList.add(documentInfo);
            }
        }
        return sendableFileList;
    }

    /**
     * SCAN and a null service type both fall to the scan save directory.
     */
    public String getCurrentDir() {
        if (this.serviceType == ServiceType.PHOTO_PRINT) {
            return getPrintPhotoDir();
        } else if (this.serviceType == ServiceType.POSTCARD_PRINT) {
            return this.getPrintPostcardDir();
        } else if (this.serviceType == ServiceType.PLAIN_PAPER_PRINT) {
            return this.getPrintPlainPaperDir();
        } else {
            return getScanSaveDir();
        }
    }

    /**
     * スキャン保存Dirを取得する.
     */
    public String getScanSaveDir() {
        return scanSaveDir;
    }

    public ServiceType getServiceType() {
        // Loads the stored type on first use; after that, the field takes precedence over
        // preferences.
        if (this.serviceType == null) {
            this.serviceType = getCurrentServiceType();
        }
        return this.serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
        // Keeps memory and preferences in step, so a later getCurrentServiceType or a new instance
        // reads the same type.
        saveServiceType(serviceType);
    }

    /**
     * Writes preferences and the in-memory scan option together, so isSendSuccessNotDelete
     * reflects the change at once.
     */
    public void setSendSuccessNotDelete(boolean sendSucessNotDelete) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putBoolean("PREF_KEY_SEND_SUCCESS_NOT_DELETE", sendSucessNotDelete);
        editor.apply();
        ScanPreferences.setSendSuccessNotDeleteEnabled(scanOptions, sendSucessNotDelete);
    }

    public boolean cleanWorkDirectory() {
        try {
            // Cleans the shared instance's work directory. Any IOException, for example from a
            // file that cannot be deleted, is logged and reported as false.
            FileUtils.cleanDirectory(new File(AppBean.getPrintSettings().getWorkDir()));
        } catch (IOException e) {
            AppLog.logInfoWithError(logTag, "cleanDirectory IOException", e);
            return false;
        }
        return true;
    }

    public boolean setScanSaveDirectory(SdCardHelper.StorageVolume volume) {
        // Set before writing so the stored flag below is true. The flag and the path go back to
        // internal storage if the directory cannot be made.
        ScanPreferences.setSaveToSdCard(scanOptions, true);

        // A volume path of /v gives /v/scan/.
        this.scanSaveDir = volume.path + File.separator + "scan" + File.separator;
        if (!FileHelper.createDirIfNotExists(scanSaveDir)) {
            ScanPreferences.setSaveToSdCard(scanOptions, false);
            this.scanSaveDir = filesDir + File.separator + "scan/";
            return false;
        }
        // Preferences are written only after the directory exists, so a failed switch leaves the
        // stored values untouched.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext()).edit();
        editor.putBoolean("PREF_KEY_SCAN_FILE_SAVE_SDCARD", isScanSaveToSdCard());
        editor.putString("PREF_KEY_SCAN_FILE_SAVE_PATH", scanSaveDir);
        editor.apply();
        return true;
    }

    /**
     * Replaces the cache and persists it. saveWifiSettings reads both fields, so the argument must
     * not be null.
     */
    public void setWifiSettings(WifiSettings wifiSettings) {
        this.wifiSettings = wifiSettings;
        saveWifiSettings(wifiSettings);
    }

    public List<String> loadScanRecoveryList() {
        final Type type = new TypeToken<List<String>>() {
        }.getType();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBean.getContext());

        final Gson gson = new Gson();
        // Same empty-list fallback as loadDocuments when nothing is stored.
        List<String> workFileList = gson.fromJson(sharedPreferences.getString("SCAN_RECOVERY_LIST_KEY", ""), type);
        return workFileList == null ? new ArrayList<>() : workFileList;
    }

    public static class WifiSettings {
        public final boolean enabled;
        public final String ssid;

        public WifiSettings(boolean enable, String ssid) {
            this.enabled = enable;
            this.ssid = ssid;
        }
    }

    /**
     * Mutable holder for two scan flags, filled from preferences by loadFrom. The static setters
     * change memory only and return the value they set; persisting is done by PrintSettings.
     */
    public static class ScanPreferences {
        public boolean sendSuccessNotDelete;
        public boolean saveToSdCard;

        public static boolean isSaveToSdCard(ScanPreferences preferences) {
            return preferences.saveToSdCard;
        }

        public static boolean setSaveToSdCard(ScanPreferences preferences, boolean saveToSdCard) {
            preferences.saveToSdCard = saveToSdCard;
            return saveToSdCard;
        }

        public static boolean isSendSuccessNotDeleteEnabled(ScanPreferences preferences) {
            return preferences.sendSuccessNotDelete;
        }

        public static boolean setSendSuccessNotDeleteEnabled(ScanPreferences preferences, boolean sendSuccessNotDeleteFlag) {
            preferences.sendSuccessNotDelete = sendSuccessNotDeleteFlag;
            return sendSuccessNotDeleteFlag;
        }

        public void loadFrom(SharedPreferences preferences) {
            // Both flags default to false when they were never saved.
            sendSuccessNotDelete = preferences.getBoolean("PREF_KEY_SEND_SUCCESS_NOT_DELETE", false);
            saveToSdCard = preferences.getBoolean("PREF_KEY_SCAN_FILE_SAVE_SDCARD", false);
        }
    }
}

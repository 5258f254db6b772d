/*
 * Application subclass whose onCreate stores itself and its context in static fields, builds the
 * shared PrintSettings, installs a crash handler that releases the wake lock, starts the thumbnail
 * loader and makes the app's folders. Nearly every instance method forwards to that PrintSettings,
 * so all of them need onCreate to have run first. The load-option flag instead uses the default
 * shared preferences, and the wake lock is managed here directly. ProcessTracker is a static
 * counter kept apart from the settings.
 */
package jp.co.beltelio.mcopy.app;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import app.crash.CrashHandler;
import app.model.PrintSettings;
import app.util.AppLog;
import app.util.SdCardHelper;
import app.util.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.mcopy.document.TalrovelDocument;

/**
 * The application: sets the static context first (ServiceType, FileSearchType and Constant read
 * strings through it when they load), then builds the one PrintSettings and starts the parts the
 * app needs. The instance members are a thin front over PrintSettings under the names the callers
 * use.
 */
public class AppBean extends Application {
    public static final String TAG = AppLog.formatTag("AppBean");
    /**
     * These static fields stay null until onCreate assigns them.
     */
    public static AppBean instance;
    public static Context context;
    public static PrintSettings printSettings;
    /**
     * Built when the class loads, so it exists even before onCreate.
     */
    public static final ProcessTracker processTracker = new ProcessTracker();
    /**
     * Made by the first acquireLock; releaseLock does nothing while it is null.
     */
    public PowerManager.WakeLock lock;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        // Built before the directory calls below, which all go through it.
        printSettings = new PrintSettings(this);
        // Replaces the process-wide default handler. Its callback releases the send wake lock, so
        // a crash does not leave the CPU held awake.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, new CrashHandler.CrashCallback() {
            @Override
            public void onCrash() {
                releaseLock();
            }
        }));
        ThumbnailLoader.init(this);
        // These run on every process start, ahead of any screen that reads or writes these
        // folders.
        printSettings.createDirectory(printSettings.getPrintPhotoDir());
        printSettings.createDirectory(printSettings.getPrintPlainPaperDir());
        printSettings.createDirectory(printSettings.getPrintPostcardDir());
        printSettings.createTempDirectory();
        printSettings.createWorkDirectory();
        printSettings.createScanUseDirectory();
    }

    //<editor-fold desc="statics">
    public static AppBean getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static PrintSettings getPrintSettings() {
        return printSettings;
    }

    public static ProcessTracker getProcessTracker() {
        return processTracker;
    }
    //</editor-fold>

    //<editor-fold desc="service type and titles">
    public ServiceType getServiceType() {
        return printSettings.getServiceType();
    }

    public void setServiceType(ServiceType serviceType) {
        printSettings.setServiceType(serviceType);
    }

    public String getServiceTitle() {
        return printSettings.getServiceTitle();
    }

    public int getServiceTitleResId() {
        return printSettings.getServiceTitleResId();
    }

    public void setMainStatus(String mainStatus) {
        printSettings.setMainStatus(mainStatus);
    }

    public void setSubStatus(String subStatus) {
        printSettings.setSubStatus(subStatus);
    }

    public boolean isStateWaiting() {
        return printSettings.isStateWaiting();
    }

    public boolean isStateDone() {
        return printSettings.isStateDone();
    }
    //</editor-fold>

    //<editor-fold desc="folders">
    public String getCurrentDir() {
        return printSettings.getCurrentDir();
    }

    public String getPhotoPrintFolderPath() {
        return printSettings.getPrintPhotoDir();
    }

    public String getPlainPaperPrintFolderPath() {
        return printSettings.getPrintPlainPaperDir();
    }

    public String getPostcardPrintFolderPath() {
        return printSettings.getPrintPostcardDir();
    }

    public String getTempDirPath() {
        return printSettings.getTempDir();
    }

    public File getMigratePrintDir() {
        return printSettings.getPrintDir();
    }

    public String createWorkDir() {
        return printSettings.createWorkFilePath();
    }

    public boolean cleanWorkDir() {
        return printSettings.cleanWorkDirectory();
    }

    public boolean createScanDirectory() {
        return printSettings.createScanUseDirectory();
    }

    public String getScanSaveDir() {
        return printSettings.getScanSaveDir();
    }

    public String getScanTempDir() {
        return printSettings.getWorkScanDir();
    }

    /** A copy, so callers may remove entries while they iterate it. */
    public List<String> getRecoveryFileList() {
        return new ArrayList<>(printSettings.loadScanRecoveryList());
    }

    public void removeRecoveryFile(String path) {
        printSettings.removeScanRecovery(path);
    }

    /** Listed for recovery until removeRecoveryFile says the copy into the save folder is done. */
    public void addRecoveryFile(String path) {
        printSettings.addScanRecovery(path);
    }

    public boolean isSaveToUserArea() {
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="storage card">
    public boolean isScanSaveToSdCard() {
        return printSettings.isScanSaveToSdCard();
    }

    public boolean switchToInternalStorage() {
        return printSettings.updateScanSaveDirectoryToInternal();
    }

    public boolean saveScanSuccessVolume(SdCardHelper.StorageVolume volume) {
        return printSettings.setScanSaveDirectory(volume);
    }
    //</editor-fold>

    //<editor-fold desc="space and counts">
    public long getScanSaveFreeSpace() {
        return printSettings.getScanSaveDirSize();
    }

    public long getCurrentDirFreeSpace() {
        return printSettings.getCurrentDirSize();
    }

    public int getDocumentCount() {
        return printSettings.getCurrentFileCount();
    }
    //</editor-fold>

    //<editor-fold desc="documents">
    public List<TalrovelDocument> getDocuments() {
        return printSettings.loadDocuments();
    }

    public void setDocuments(List<TalrovelDocument> documents) {
        printSettings.saveDocuments(documents);
    }

    /** Drops the stored documents whose files are gone; new files are added by the list screen. */
    public void refreshDocuments() {
        List<TalrovelDocument> documents = getDocuments();
        // Entries are removed through the iterator so the list can shrink while it is walked. A
        // document stays only if something exists at its path.
        for (Iterator<TalrovelDocument> it = documents.iterator(); it.hasNext(); ) {
            if (!new File(it.next().getPath()).exists()) {
                it.remove();
            }
        }
        // The pruned list is saved back whole, replacing what was stored.
        setDocuments(documents);
    }

    /** The reset batches' temporary copies go too, so the next import can number its folders from 0. */
    public void notifyImportReset() {
        // The temp folder is deleted first, so documents whose files lived in it are already gone
        // when the refresh checks each path.
        printSettings.deleteTempDir();
        refreshDocuments();
    }
    //</editor-fold>

    //<editor-fold desc="Wi-Fi">
    public String getDeviceSsid() {
        return printSettings.getDeviceSsid();
    }

    public String getWifiPassword() {
        return "";
    }

    public void setAppWifiSettings(PrintSettings.WifiSettings wifiSettings) {
        printSettings.setWifiSettings(wifiSettings);
    }

    public PrintSettings.WifiSettings getSavedWifiState() {
        return printSettings.getWifiSettings();
    }

    public void clearSavedWifiState() {
        printSettings.clearWifiSettings();
    }
    //</editor-fold>

    //<editor-fold desc="guides, settings, permission request">
    public boolean isShowHowToGuide() {
        return printSettings.shouldShowApplicationGuide();
    }

    public void setShowHowToGuide(boolean flag) {
        printSettings.setShowApplicationGuide(flag);
    }

    public boolean isShowHowToConnect() {
        return printSettings.shouldShowConnectWifiGuide();
    }

    public void setShowHowToConnectDfe(boolean flag) {
        printSettings.setShowConnectWifiGuide(flag);
    }

    public boolean isSendSuccessWithoutDelete() {
        return printSettings.isSendSuccessNotDelete();
    }

    public void setSendSuccessWithoutDelete(boolean flag) {
        printSettings.setSendSuccessNotDelete(flag);
    }

    public boolean isLoadOption() {
        // Kept in the default shared preferences under its own key rather than in PrintSettings,
        // and false until first set.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_KEY_LOAD_OPTION", false);
    }

    public void setLoadOption(boolean flag) {
        // apply writes to disk in the background, but the next isLoadOption already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("PREF_KEY_LOAD_OPTION", flag).apply();
    }

    public boolean isPermissionRequested() {
        return printSettings.isPermissionRequested();
    }

    public void setPermissionRequested(boolean flag) {
        printSettings.setPermissionRequested(flag);
    }
    //</editor-fold>

    //<editor-fold desc="locks">
    /** Keeps the CPU awake while a send runs; not counted, so a second release does no harm. */
    public void acquireLock() {
        if (lock == null) {
            // Made once and reused. A partial wake lock keeps the CPU running but lets the screen
            // turn off.
            lock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mcopy:send");
            // Without reference counting, one release undoes any number of acquires.
            lock.setReferenceCounted(false);
        }
        // Acquired with no timeout, so it is held until releaseLock or the crash callback.
        lock.acquire();
    }

    public void releaseLock() {
        if (lock != null) {
            // The lock object is kept after release, and the next acquireLock reuses it.
            lock.release();
        }
    }
    //</editor-fold>

    /** Counts the scan process screens alive; begin and end are paired by the screen. */
    public static class ProcessTracker {
        /**
         * begin and end update it under the tracker's own lock, so paired calls from different
         * threads do not lose counts. An end without its begin takes it below zero, and nothing
         * clamps it.
         */
        public int count;

        public synchronized void begin() {
            count++;
        }

        public synchronized void end() {
            count--;
        }
    }
}

/*
 * Runs two startup jobs when the main menu's activity is created: migrating print files and
 * recovering scan files. Each job either finishes at once or runs in the background behind one
 * shared progress dialog and reports back through its listener. finishStartupChecks acts only
 * after both done flags are set. It hides the progress dialog and queues any non-empty error
 * messages, recovery first. showNextAlert shows those messages one per dialog, and each OK shows
 * the next. Separately, a store rating dialog is shown on resume under the control of
 * showStoreNotice, firstResume and a lifecycle observer method.
 */
package jp.co.beltelio.mcopy.main.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.SdCardHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.MigratePrintManager;
import jp.co.beltelio.mcopy.app.ScanRecoveryManager;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

import org.apache.commons.lang3.StringUtils;

public class TalrovelMainMenuFragment extends TalrovelBaseFragment implements BaseTalrovelDialogFragment.OnDialogButtonListener, MigratePrintManager.MigratePrintListener, ScanRecoveryManager.ScanRecoveryListener {

    public static final String TAG = AppLog.formatTag("TalrovelMainMenuFragment");

    /**
     * First-in, first-out queue of error messages; showNextAlert takes from index 0.
     */
    public final List<String> pendingMessages = new ArrayList<>();

    private static final String ALERT_DIALOG = "ALERT_DIALOG";

    /**
     * Guards showProgressDialog, because both jobs may request the spinner and only one should be
     * shown.
     */
    public boolean progressShowing = false;

    public final MigratePrintManager migratePrintManager = new MigratePrintManager();
    /**
     * The needed flags are set at the start of each check; the done flags are set only by the
     * finish callbacks.
     */
    public boolean migratePrintNeeded = false;
    public boolean migratePrintDone = false;

    public final ScanRecoveryManager scanRecoveryManager = new ScanRecoveryManager();
    public boolean scanRecoveryNeeded = false;
    public boolean scanRecoveryDone = false;

    /**
     * Set back to true on each onStart and read in onResume.
     */
    public boolean showStoreNotice = true;
    public boolean firstResume = true;

    @Override
    public String getLogName() {
        return "TalrovelMainMenuFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "main-menu-fragment-CreateView");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_talrovel_main_menu, container, false);
    }

    // check for print files to migrate and scan files to recover
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Migration is checked first. If both jobs finish synchronously, the second finish
        // callback runs the whole summary during checkScanRecovery.
        checkMigratePrint();
        checkScanRecovery();
    }

    @Override
    public void onPositiveClicked(String identifier) {
        if (ALERT_DIALOG.equals(identifier)) {
            showNextAlert();
        }
    }

    @Override
    public void onNegativeClicked(String identifier) {
    }

    @Override
    public void onScanRecoveryFinished() {
        scanRecoveryDone = true;
        finishStartupChecks();
    }

    @Override
    public void onMigratePrintFinished() {
        migratePrintDone = true;
        finishStartupChecks();
    }

    /**
     * Synchronized on the fragment, so two completion callbacks cannot run the body at once. For
     * example, if migration finishes synchronously and recovery later, the first call does nothing
     * and the second shows the alerts.
     */
    public final synchronized void finishStartupChecks() {
        if (migratePrintDone && scanRecoveryDone) {

            // Hidden whether or not a job showed it; progressShowing is cleared so a later show is
            // allowed.
            hideProgressDialog();

            // add scan recovery dialog to pending messages
            if (scanRecoveryNeeded) {
                String errorMessage = scanRecoveryManager.getErrorMessage();
                if (!StringUtils.isEmpty(errorMessage)) {
                    pendingMessages.add(errorMessage);
                }
            }

            // add migrate print dialog to pending messages
            if (migratePrintNeeded) {
                String errorMessage = migratePrintManager.getErrorMessage();
                if (!StringUtils.isEmpty(errorMessage)) {
                    pendingMessages.add(errorMessage);
                }
            }

            // show next dialog
            showNextAlert();
        }
    }

    public final void checkMigratePrint() {
        // A job that is not needed is marked finished at once, so finishStartupChecks still sees
        // both flags.
        migratePrintNeeded = migratePrintManager.isWorkDirectoryValid();
        if (!migratePrintNeeded) {
            onMigratePrintFinished();
            return;
        }

        // A failed storage check also counts as finished; getErrorMessage is still consulted
        // later, because migratePrintNeeded stays true.
        if (!migratePrintManager.checkStorage()) {
            onMigratePrintFinished();
            return;
        }

        // start migration; the listener reports completion
        showProgressDialog();
        // The listener is registered before the migration starts, so completion reaches
        // onMigratePrintFinished.
        migratePrintManager.setListener(this);
        migratePrintManager.startMigrate();
    }

    public final void checkScanRecovery() {
        scanRecoveryNeeded = scanRecoveryManager.hasFilesToRecover();
        if (!scanRecoveryNeeded) {
            onScanRecoveryFinished();
            return;
        }

        // When an SD card is in use but the save directory is not on it, saving switches back to
        // internal storage before the storage check.
        if (AppBean.getInstance().isScanSaveToSdCard()) {
            if (!SdCardHelper.isOnSdCard(AppBean.getInstance().getScanSaveDir())) {
                AppBean.getInstance().switchToInternalStorage();
            }
        }

        if (!scanRecoveryManager.checkStorage()) {
            onScanRecoveryFinished();
            return;
        }

        // start recovery; the listener reports completion
        showProgressDialog();
        scanRecoveryManager.setListener(this);
        scanRecoveryManager.startRecovery();
    }

    public final void showNextAlert() {
        // An empty queue ends the alert chain with no dialog.
        if (pendingMessages.size() == 0) {
            return;
        }
        // remove(0) both takes the oldest message and shortens the queue, so each OK moves on to
        // the next message.
        DialogHelper.showConfirmDialog(getFragmentManager(), this,
                getString(R.string.title_confirm), pendingMessages.remove(0), getString(R.string.button_alert_ok), ALERT_DIALOG);
    }

    public final void hideProgressDialog() {
        DialogHelper.dismissProgressDialog(getFragmentManager());
        progressShowing = false;
    }

    /**
     * Uses the ALERT_DIALOG tag, so its positive button also shows the next pending error message.
     */
    public final void showStoreRatingDialog() {
        String googleAddress = "https://play.google.com/store/apps/details?id=com.example.printapp";
        DialogHelper.showGuideDialog(getFragmentManager(), this, getString(R.string.title_store_rating),
                getString(R.string.store_rating_message), getString(R.string.button_rate_app), googleAddress, getString(R.string.button_alert_ok), ALERT_DIALOG);
    }

    public final void showProgressDialog() {
        // only call once
        if (!progressShowing) {
            progressShowing = true;
            DialogHelper.showIndeterminateProgress(getFragmentManager());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When showStoreNotice is still true, the rating dialog is shown on this resume;
        // firstResume is then cleared for later events.
        if (showStoreNotice) {
            showStoreRatingDialog();
        }
        firstResume = false;
    }

    @Override
    public void onStart() {
        // Set before super.onStart registers the observer, whose resume event may clear it.
        showStoreNotice = true;
        super.onStart();
    }

    /**
     * Until onResume has run once, firstResume is true and this leaves the notice alone. After
     * that, each ON_RESUME event clears showStoreNotice, so the rating dialog is skipped whenever
     * this event is delivered before onResume reads the flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onApplicationResume() {
        if (!firstResume) {
            showStoreNotice = false;
        }
    }
}

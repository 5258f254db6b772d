/*
 * Builds the settings page from a version label and four switches. Each switch starts from the
 * value AppBean holds and writes its changes back to AppBean. The scan-save switch is the involved
 * one: turning it on lists the mounted volumes into sdPathItems and then shows either a no-card
 * alert or a chooser whose pick is saved through AppBean. Turning it off, by the user or by
 * resetScanSwitch(false), moves saving back to internal storage. onCancel and a failed save both
 * revert the switch through the same delayed reset.
 */
package jp.co.beltelio.mcopy.setting.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.beltelio.mcopy.R;
import app.talrovel.dialog.ChooserDialogFragment;
import app.util.AndroidHelper;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.SdCardHelper;

import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

public class TalrovelSettingScreenFragment extends TalrovelBaseFragment implements ChooserDialogFragment.ChooserItemListener {

    public static final String TAG = AppLog.formatTag(TalrovelSettingScreenFragment.class.getSimpleName());

    public View rootView;
    /**
     * This is kept as a field because resetScanSwitch changes it later from a posted Runnable.
     */
    public Switch scanSaveSwitch;

    /**
     * The sd path items.
     */
    public List<SdCardHelper.StorageVolume> sdPathItems;
    public Switch switchOption;
    public Switch switchExtra;

    /**
     * The change is posted 100 ms later rather than applied at once, so it runs after the current
     * callback returns. Setting false fires the scan switch listener, which calls
     * AppBean.switchToInternalStorage().
     */
    public final void resetScanSwitch(final boolean value) {
        // Reset the switch after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A Handler created with no arguments posts to the calling thread's looper, so
                // this runs on the thread that called resetScanSwitch, after the callback that
                // called it has returned.
                scanSaveSwitch.setChecked(value);
            }
        }, 100);
    }

    @Override
    public String getLogName() {
        return TalrovelSettingScreenFragment.class.getSimpleName();
    }

    public final void initViews() {
        bindSettingSwitches();
    }

    public final void showNoSdPathDialog() {
        DialogHelper.showConfirmDialog(
                getFragmentManager(),
                this,
                getString(R.string.alert_label),
                getString(R.string.message_sdcard_not_inserted),
                getString(R.string.Dlg_OK),
                null
        );

        // The switch was just turned on but there is no volume to save to, so it is turned back
        // off; that also sends AppBean back to internal storage through the switch listener.
        resetScanSwitch(false);
    }

    public final void showSdPathChooser() {
        // Entries keep the list's order, so the index the chooser reports to onItemClick points at
        // the same volume in sdPathItems: a list of two volumes gives items 0 and 1, and choosing
        // 1 selects the second volume.
        CharSequence[] items = new CharSequence[sdPathItems.size()];
        int index = 0;
        for (SdCardHelper.StorageVolume volume : sdPathItems) {
            items[index] = volume.path;
            index++;
        }

        ChooserDialogFragment fragment = ChooserDialogFragment.newInstance(
                items,
                getString(R.string.choose_external_storage)
        );
        fragment.setTargetFragment(this, 0);
        // The chooser is not cancelable, so back presses and outside touches cannot dismiss it
        // while the switch is on.
        fragment.setCancelable(false);
        fragment.show(getFragmentManager(), "DIALOG_TAG_SD_PATH_CHOOSER");
    }

    public final void bindSettingSwitches() {
        TextView txtVersion = (TextView) rootView.findViewById(R.id.txtVersion);
        Switch sendSuccessSwitch;
        txtVersion.setText(AndroidHelper.getAppVersionName());
        sendSuccessSwitch = (Switch) rootView.findViewById(R.id.switchSendSuccess);
        boolean isNotDeleteOnSuccess = AppBean.getInstance().isSendSuccessWithoutDelete();
        AppLog.logInfo(TAG, "PREF_KEY_SEND_SUCCESS_WITHOUT_DELETE=>" + isNotDeleteOnSuccess);
        // Each switch is set to its stored value before its listener is attached, so restoring the
        // saved state fires no listener. For the scan switch, this keeps a setting that is already
        // on from reopening the volume chooser each time the screen is built.
        sendSuccessSwitch.setChecked(isNotDeleteOnSuccess);
        sendSuccessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                AppBean.getInstance().setSendSuccessWithoutDelete(isCheck);
            }
        });
        scanSaveSwitch = (Switch) rootView.findViewById(R.id.switchScanSuccessSave);
        boolean isScanSave = AppBean.getInstance().isScanSaveToSdCard();
        AppLog.logInfo(TAG, "SCAN_SUCCESS_SAVE_SETTING=>" + isScanSave);
        scanSaveSwitch.setChecked(isScanSave);
        scanSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (isCheck) {
                    // Volumes are read again on every switch-on and kept in the field, because
                    // onItemClick later indexes this same list.
                    sdPathItems = SdCardHelper.getMountedVolumes();
                    if (sdPathItems.isEmpty()) {
                        showNoSdPathDialog();
                    } else {
                        showSdPathChooser();
                    }
                } else {
                    // This runs when the user switches off, and also when resetScanSwitch(false)
                    // turns a checked switch off; that is how a failed or abandoned selection
                    // falls back to internal storage.
                    AppBean.getInstance().switchToInternalStorage();
                }
            }
        });
        switchOption = (Switch) rootView.findViewById(R.id.switchOption);
        final boolean isLoadOption = AppBean.getInstance().isLoadOption();

        switchOption.setChecked(isLoadOption);
        switchOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                AppBean.getInstance().setLoadOption(isCheck);
            }
        });
        switchExtra = (Switch) rootView.findViewById(R.id.switchExtra);
        boolean isShowHowToGuide = AppBean.getInstance().isShowHowToGuide();

        switchExtra.setChecked(isShowHowToGuide);
        switchExtra.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppBean.getInstance().setShowHowToGuide(isChecked);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppLog.logInfo(TAG, "onCancel");
        resetScanSwitch(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelSettingScreenFragment-CreateView");
        rootView = inflater.inflate(R.layout.fragment_talrovel_setting_screen, container, false);
        // initViews reads views out of rootView, so it must run after rootView is assigned.
        initViews();
        return rootView;
    }

    @Override
    public void onItemClick(DialogInterface dialog, int which, String message) {
        AppLog.logInfo(TAG, "onItemClick which=>" + which);
        // which is a position among the chooser's items, which were built in sdPathItems order, so
        // it maps straight back into the list read when the switch was turned on.
        SdCardHelper.StorageVolume selected = sdPathItems.get(which);

        boolean isSet = AppBean.getInstance().saveScanSuccessVolume(selected);
        // A false result from saveScanSuccessVolume is handled like a missing card: the same alert
        // is shown and the switch is reset to off.
        if (!isSet) {
            DialogHelper.showConfirmDialog(
                    getFragmentManager(),
                    this,
                    getString(R.string.alert_label),
                    getString(R.string.message_sdcard_not_inserted),
                    getString(R.string.Dlg_OK),
                    null
            );
            resetScanSwitch(false);
        }
    }
}

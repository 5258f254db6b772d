/*
 * Shows the how-to-use menu and opens help from it. openHelpType starts
 * TalrovelShowHowToUseActivity for a chosen HelpType. openHelpLink opens the help URL when
 * connected to external Wi-Fi, or asks the user to connect.
 */
package jp.co.beltelio.mcopy.help.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.help.activities.TalrovelShowHowToUseActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelHowToUseFragment extends TalrovelBaseFragment {

    public static final String TAG = AppLog.formatTag("TalrovelHowToUseFragment");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelHowToUseFragment-CreateView");

        return inflater.inflate(R.layout.activity_how_to_use, container, false);
    }

    @Override
    public String getLogName() {
        return "TalrovelHowToUseFragment";
    }

    public void openHelpType(HelpType helpType) {
        Activity activity = getActivity();
        Intent startIntent = new Intent(activity.getApplicationContext(), TalrovelShowHowToUseActivity.class);

        // TalrovelShowHowToUseFragment reads this back with getSerializableExtra under the same key,
        // so the key and HelpType's serializability must stay in step.
        startIntent.putExtra("HELP_TYPE", helpType);
        startActivity(startIntent);

        // Must follow startActivity to animate that transition.
        activity.overridePendingTransition(R.anim.scale, R.anim.hold);
    }

    public void openHelpLink() {
        // Without an external Wi-Fi connection the URL is not opened; a confirm dialog with the
        // connect-Wi-Fi message and an OK button is shown instead.
        if ((TalrovelHelper.isConnectedToExternalWifi())) {
            // ACTION_VIEW lets the system pick an app that handles the URL.
            Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_click_help_url)));
            getActivity().startActivity(startIntent);
        } else {
            DialogHelper.showConfirmDialog(getFragmentManager(), this, "",
                getString(R.string.talrovel_how_to_use_connect_wifi),
                getString(R.string.talrovel_dialog_button_ok), null);
        }
    }
}

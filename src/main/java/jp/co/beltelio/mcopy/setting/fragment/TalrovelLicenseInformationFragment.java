/*
 * Fills the license page: onCreateView inflates the layout into rootView, and then loadLicenseText
 * picks a raw text resource and an activity title from the license-type extra on the hosting
 * activity's intent. "KEY_LICENSE" shows licinfo, "KEY_LICENSE_EULA" shows jpn_eula, and any other
 * value leaves the text view and the title unchanged.
 */
package jp.co.beltelio.mcopy.setting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.beltelio.mcopy.R;
import app.util.AndroidHelper;
import app.util.AppLog;

import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

public class TalrovelLicenseInformationFragment extends TalrovelBaseFragment {

    public static final String TAG = AppLog
            .formatTag(TalrovelLicenseInformationFragment.class.getSimpleName());

    public View rootView;

    @Override
    public String getLogName() {
        return TalrovelLicenseInformationFragment.class.getSimpleName();
    }

    /**
     * The type comes from the hosting activity's intent, where TalrovelSettingScreenActivity puts it.
     */
    public final String getLicenseType() {
        return getActivity().getIntent()
                .getStringExtra("INTENT_KEY_LICENSE_TYPE");
    }

    public final void loadLicenseText() {
        // rootView must already be inflated, which onCreateView does just before it calls this
        // method.
        TextView txtLicense = (TextView) rootView.findViewById(R.id.txtLicense);
        String licenseType = getLicenseType();
        if (licenseType.equals("KEY_LICENSE")) {
            // The raw resource is decoded as UTF-8 text before it is placed in the view.
            txtLicense.setText(AndroidHelper.readRawResourceText(R.raw.licinfo, "UTF-8"));
            getActivity().setTitle(R.string.str_feature_7);
        } else if (licenseType.equals("KEY_LICENSE_EULA")) {
            txtLicense.setText(AndroidHelper.readRawResourceText(R.raw.jpn_eula, "UTF-8"));
            getActivity().setTitle(R.string.str_cfm_eul_title_long);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelLicenseInformationFragment-CreateView");
        rootView = inflater.inflate(R.layout.fragment_talrovel_license_information_screen, container, false);
        loadLicenseText();
        return rootView;
    }
}

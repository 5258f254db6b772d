/*
 * Shows the details of the last recorded error. onCreateView looks up the name of PrintSettings'
 * last error in Constant.ERROR_INFO_TABLE via loadError, which turns the matching row's string
 * resource ids into text fields. It then binds the views and calls refreshViews to show or hide
 * each section. loadError must run before refreshViews, because refreshViews only reads the fields
 * it fills. If there is no error or no row matches, the fields keep their defaults and the title
 * reads "null(null)".
 */
package jp.co.beltelio.mcopy.error.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.PrintSettings;
import app.util.DialogUtil;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelErrorDetailFragment extends TalrovelBaseFragment implements View.OnClickListener {
    public TextView       contentLabel;
    public TextView       solutionLabel;
    public TextView       hintLabel;

    public TextView       contentText;
    public TextView       solutionText;
    public TextView       hintText;

    public Button         settingsButton;
    public Button         backButton;

    public ImageView      iconView;

    public int            imageResId;
    public String         errorTitle;

    public String         errorLabel;
    public String         contentMessage;
    public String         solutionMessage;
    public String         hintMessage;
    public boolean        hasSettingsButton;

    public View           rootView;

    public String         errorTypeName;

    @Override
    public String getLogName() {
        return "TalrovelErrorDetailFragment";
    }

    // @formatter:off
    public enum ErrorDistribution {
        /**
         * Each constant's ordinal is a column index into a row of ERROR_INFO_TABLE. For example,
         * ERROR_NAME has ordinal 7 and reads row[7]. The constants must stay in the table's column
         * order, because inserting or reordering one shifts every lookup.
         */
        ERROR_KEY                , 
        ERROR_IMAGE              , 
        ERROR_TITLE              , 
        ERROR_CONTENT            , 
        ERROR_SOLUTION           , 
        ERROR_HINT               ,
        ERROR_HAS_SETTING_BUTTON ,
        ERROR_NAME               ,
    }

    /** @formatter:on */
    public final void loadError(String errorName) {
        // A linear scan where the first row whose name column equals errorName wins. A null
        // errorName throws. When nothing matches, the method returns early and every field keeps
        // its earlier value. A resource column holding 0 means the text is absent and becomes
        // null, which refreshViews hides. The label column has no 0 check.
        Object[] rec = null;

        for (Object[] row : Constant.ERROR_INFO_TABLE) {
            if (errorName.equals(row[ErrorDistribution.ERROR_NAME.ordinal()])) {
                rec = row;
                break;
            }
        }

        if (rec == null) {
            // Do nothing
            return;
        }

        // key
        int key = (Integer) rec[ErrorDistribution.ERROR_KEY.ordinal()];
        errorLabel = AppBean.getContext().getResources().getString(key);

        // image
        imageResId = (Integer) rec[ErrorDistribution.ERROR_IMAGE.ordinal()];

        // title
        key = (Integer) rec[ErrorDistribution.ERROR_TITLE.ordinal()];
        errorTitle = key == 0 ? null : AppBean.getContext().getResources().getString(key);

        // content
        key = (Integer) rec[ErrorDistribution.ERROR_CONTENT.ordinal()];
        contentMessage = key == 0 ? null : AppBean.getContext().getResources().getString(key);

        // solution
        key = (Integer) rec[ErrorDistribution.ERROR_SOLUTION.ordinal()];
        // For this error type, the solution resource is used as a String.format template, and the
        // service title from AppBean fills its placeholder. Every other type uses the resource
        // text as it is.
        if (Constant.TalrovelErrorType.SERVICE_ERR_APP_DIFF_FROM_DFE.name().equals(
            rec[ErrorDistribution.ERROR_NAME.ordinal()].toString())) {
            String dfeServiceName = AppBean.getInstance().getServiceTitle();
            solutionMessage = key == 0 ? null : String.format(AppBean.getContext().getResources().getString(key), dfeServiceName);
        } else {
            solutionMessage = key == 0 ? null : AppBean.getContext().getResources().getString(key);
        }

        // hint
        key = (Integer) rec[ErrorDistribution.ERROR_HINT.ordinal()];
        hintMessage = key == 0 ? null : AppBean.getContext().getResources().getString(key);

        // has settings button
        hasSettingsButton = (Integer) rec[ErrorDistribution.ERROR_HAS_SETTING_BUTTON.ordinal()] == 1;

        // error type
        errorTypeName = rec[ErrorDistribution.ERROR_NAME.ordinal()].toString();
    }

    public final void refreshViews() {
        // A null title or label is concatenated as the text "null".
        getActivity().setTitle(errorTitle + "(" + errorLabel + ")");
        final Drawable errorImage = DialogUtil.getDrawableCompat(getActivity(), imageResId, getActivity().getTheme());
        iconView.setImageDrawable(errorImage);

        if (contentMessage != null) {
            contentLabel.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(contentMessage);
        } else {
            contentLabel.setVisibility(View.GONE);
            contentText.setVisibility(View.GONE);
        }

        if (solutionMessage != null) {
            solutionText.setVisibility(View.VISIBLE);
            solutionLabel.setVisibility(View.VISIBLE);
            solutionText.setText(solutionMessage);
        } else {
            solutionText.setVisibility(View.GONE);
            solutionLabel.setVisibility(View.GONE);
        }

        if (hintMessage != null) {
            hintText.setVisibility(View.VISIBLE);
            hintLabel.setVisibility(View.VISIBLE);
            hintText.setText(hintMessage);
        } else {
            hintText.setVisibility(View.GONE);
            hintLabel.setVisibility(View.GONE);
        }

        if (hasSettingsButton) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the rest of the
            // screen does not shift.
            settingsButton.setVisibility(View.INVISIBLE);
        }

        String serviceTitle = TalrovelHelper.getServiceName();
        backButton.setText(serviceTitle);

        // The settings listener is attached here, while the back button's listener is attached in
        // onCreateView.
        settingsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back Button
        if (v == backButton) {
            // The host activity must be TalrovelErrorDetailActivity, or this cast throws.
            TalrovelErrorDetailActivity activity = (TalrovelErrorDetailActivity) getActivity();
            activity.returnToFileList();
        } else if (v == settingsButton) {
            Intent intent;

            // Location-off errors open the location source settings. Location-permission errors
            // open this app's details page, found by its package name. Any other error opens Wi-Fi
            // settings.
            if (Constant.TalrovelErrorType.WIFI_ERR_LOCATION_OFF.name().equals(errorTypeName)
                || Constant.TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_OFF.name().equals(errorTypeName)) {
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            } else if (Constant.TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF.name().equals(errorTypeName)
                || Constant.TalrovelErrorType.WIFI_ERR_LOCATION_PERMISSION_OFF.name().equals(errorTypeName)) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            } else {
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }

            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.talrovel_screen_error_detail, container, false);
        rootView = v;

        // getLastError is checked for null before its name is read. Fields are loaded before the
        // views are bound, which works because loadError touches no views.
        if (PrintSettings.getLastError() != null) {
            loadError(PrintSettings.getLastError().name());
        }

        iconView = (ImageView) v.findViewById(R.id.talrovelErrorIcon);
        contentLabel = (TextView) v.findViewById(R.id.content_message_label);
        contentText = (TextView) v.findViewById(R.id.content_message);
        solutionLabel = (TextView) v.findViewById(R.id.solutions_label);
        solutionText = (TextView) v.findViewById(R.id.solutions_message);
        hintLabel = (TextView) v.findViewById(R.id.hint_label);
        hintText = (TextView) v.findViewById(R.id.hint_message);
        settingsButton = (Button) v.findViewById(R.id.settingsButton);
        backButton = (Button) v.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        // This must come after every findViewById, because refreshViews dereferences each view
        // field.
        refreshViews();

        return v;
    }
}

/*
 * Shows a guide dialog whose body is an inflated layout with two buttons. The action button opens
 * settings.actionUrl with an ACTION_VIEW intent and then dismisses the dialog, and the close
 * button only dismisses it. Both dismissals look up the fragment by the tag "GUIDE_DIALOG_TAG".
 * The title and message come from a DialogSettings parcel kept in the fragment's arguments, with
 * the same choice between a plain and a custom title as the confirm dialog.
 */
package jp.co.beltelio.mcopy.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.beltelio.mcopy.R;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.DialogUtil;

public class TalrovelGuideDialog extends BaseTalrovelDialogFragment {

    public static final String TAG = AppLog.formatTag(TalrovelGuideDialog.class.getSimpleName());

    /**
     * Returns a new instance of {@code TalrovelGuideDialog}.
     *
     * @param settings the dialog settings bundle.
     * @return the TalrovelGuideDialog instance.
     */
    public static TalrovelGuideDialog newInstance(final DialogSettings settings) {
        AppLog.logInfo(TAG, "TalrovelGuideDialog_newInstance");
        TalrovelGuideDialog fragment = new TalrovelGuideDialog();

        Bundle args = new Bundle();
        // The same key is read back in onCreateDialog, so the two must stay equal.
        args.putParcelable("BUNDLE_KEY_DIALOG_SETTINGS", settings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "onCreateDialog");
        final DialogSettings settings = getArguments().getParcelable("BUNDLE_KEY_DIALOG_SETTINGS");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        if (settings == null) {
            // Missing settings stop creation here with an explicit exception.
            throw new NullPointerException("Dialog setting must not be null!");
        }

        // Same title treatment as TalrovelConfirmDialog: one line, middle ellipsis, 48 px padding.
        if (settings.useCustomTitle) {
            TextView labelTitle = new TextView(getActivity());
            labelTitle.setText(settings.title);
            labelTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            labelTitle.setMaxLines(1);
            labelTitle.setPadding(48, 48, 48, 48);
            DialogUtil.setTextAppearanceCompat(getActivity(), R.style.AlertDialogTitleText, labelTitle);
            dialogBuilder.setCustomTitle(labelTitle);
        } else {
            dialogBuilder.setTitle(settings.title);
        }
        // The message is set on the builder, alongside the inflated view that setView adds below.
        dialogBuilder.setMessage(settings.message);

        // The view is inflated with a null parent, so its root gets no parent layout params;
        // AlertDialog.Builder.setView supplies the container later.
        View viewContent = getActivity().getLayoutInflater().inflate(R.layout.layout_how_to_satellite_dialog, null);

        Button btnAction = (Button) viewContent.findViewById(R.id.actionButton);
        // The button labels come from the settings, not from the layout.
        btnAction.setText(settings.actionButtonText);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW lets the system choose an app for the URL, for example a browser for
                // an http address.
                Uri uri = Uri.parse(settings.actionUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Dismissal happens after the viewer is started, and it only finds this dialog if
                // it was shown under "GUIDE_DIALOG_TAG".
                DialogHelper.dismissDialog(getFragmentManager(), "GUIDE_DIALOG_TAG");
            }
        });

        Button btnClose = (Button) viewContent.findViewById(R.id.closeButton);
        btnClose.setText(settings.closeButtonText);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close has no callback; it only dismisses the dialog by the same tag.
                DialogHelper.dismissDialog(getFragmentManager(), "GUIDE_DIALOG_TAG");
            }
        });
        // Both buttons live in the inflated view rather than in the builder's button slots, so the
        // dialog has no standard positive or negative button.
        dialogBuilder.setView(viewContent);
        return dialogBuilder.create();
    }

    /**
     * Holds the settings for this dialog.
     */
    @SuppressWarnings("unused")
    public static class DialogSettings implements Parcelable {
        /**
         * The constant CREATOR.
         */
        public static final Creator<DialogSettings> CREATOR = new Creator<DialogSettings>() {
            @Override
            public DialogSettings createFromParcel(final Parcel source) {
                // Rebuilds the settings from a parcel through the Parcel constructor.
                return new DialogSettings(source);
            }

            @Override
            public DialogSettings[] newArray(final int size) {
                return new DialogSettings[size];
            }
        };
        /**
         * The title.
         */
        public final String title;
        /**
         * The message.
         */
        public final String message;
        /**
         * The action button text.
         */
        public final String actionButtonText;
        /**
         * The action url.
         */
        public final String actionUrl;
        /**
         * The footer text.
         */
        public final String footerText;
        /**
         * The label for the close button in the inflated layout.
         */
        public final String closeButtonText;
        /**
         * Chooses between the builder's title and the one-line custom title TextView.
         */
        public boolean useCustomTitle;

        /**
         * Creates a new instance of {@code DialogSettings}.
         *
         * @param title            the dialog title.
         * @param message          the dialog message.
         * @param closeButtonText  the close button text.
         * @param actionButtonText the action button text.
         * @param actionUrl        the action url.
         * @param footerText       the footer text.
         * @param useCustomTitle   whether to show the title in a custom view.
         */
        public DialogSettings(final String title, final String message, final String closeButtonText,
                              final String actionButtonText, final String actionUrl,
                              final String footerText, boolean useCustomTitle) {
            this.title = title;
            this.message = message;
            this.closeButtonText = closeButtonText;
            this.actionButtonText = actionButtonText;
            this.actionUrl = actionUrl;
            this.footerText = footerText;
            this.useCustomTitle = useCustomTitle;
        }

        /**
         * Read order is title, message, close text, action text, url, footer, custom title flag,
         * matching writeToParcel and the other constructor's parameter order.
         */
        public DialogSettings(Parcel in) {
            title = in.readString();
            message = in.readString();
            closeButtonText = in.readString();
            actionButtonText = in.readString();
            actionUrl = in.readString();
            footerText = in.readString();
            // The flag is one byte, and any nonzero value reads as true.
            useCustomTitle = in.readByte() != 0x00;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Writes the same seven values in the same order that the Parcel constructor reads
            // them.
            dest.writeString(title);
            dest.writeString(message);
            dest.writeString(closeButtonText);
            dest.writeString(actionButtonText);
            dest.writeString(actionUrl);
            dest.writeString(footerText);
            dest.writeByte((byte) (useCustomTitle ? 0x01 : 0x00));
        }
    }
}

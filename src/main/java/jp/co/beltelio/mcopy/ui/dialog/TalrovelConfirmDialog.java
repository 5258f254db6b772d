/*
 * Builds an AlertDialog from a DialogSettings object passed in the fragment's arguments, so the
 * settings are restored when the fragment is recreated. The title is either the builder's plain
 * title or a single-line custom TextView, and each of the two buttons is added only when its flag
 * is set. A button press sends settings.callbackId to the target fragment if that fragment
 * implements OnDialogButtonListener. After that, the positive button dismisses the fragment by the
 * tag "CONFIRM_DIALOG_TAG", and the negative button cancels the dialog.
 */
package jp.co.beltelio.mcopy.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.TextView;

import jp.co.beltelio.mcopy.R;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.DialogUtil;

public class TalrovelConfirmDialog extends BaseTalrovelDialogFragment {

    public static final String TAG = AppLog.formatTag(TalrovelConfirmDialog.class.getSimpleName());

    /**
     * Creates a new instance of {@code TalrovelConfirmDialog}.
     *
     * @param settings the dialog settings bundle.
     * @return the TalrovelConfirmDialog instance.
     */
    public static TalrovelConfirmDialog newInstance(final DialogSettings settings) {
        AppLog.logInfo(TAG, "TalrovelConfirmDialog_newInstance");
        TalrovelConfirmDialog fragment = new TalrovelConfirmDialog();

        Bundle args = new Bundle();
        // This key must match the one onCreateDialog reads back.
        args.putParcelable("BUNDLE_KEY_DIALOG_SETTINGS", settings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "onCreateDialog");
        // This is null when no settings were stored under the key, for example when the fragment
        // was not created through newInstance; that case ends in the explicit NullPointerException
        // below.
        final DialogSettings settings = getArguments().getParcelable("BUNDLE_KEY_DIALOG_SETTINGS");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        if (settings == null) {
            throw new NullPointerException("Dialog setting must not be null!");
        }

        // useCustomTitle chooses between the builder's own title and a styled TextView limited to
        // one line.
        if (settings.useCustomTitle) {
            TextView labelTitle = new TextView(getActivity());
            labelTitle.setText(settings.title);
            // A long title is cut in the middle so it fits on one line instead of wrapping.
            labelTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            labelTitle.setMaxLines(1);
            // setPadding takes raw pixels, so the 48 px margin looks smaller on denser screens.
            labelTitle.setPadding(48, 48, 48, 48);
            DialogUtil.setTextAppearanceCompat(getActivity(), R.style.AlertDialogTitleText, labelTitle);
            dialogBuilder.setCustomTitle(labelTitle);
        } else {
            dialogBuilder.setTitle(settings.title);
        }

        dialogBuilder.setMessage(settings.message);
        // Without the flag, no positive button is added, even if positiveButtonText is set.
        if (settings.hasPositiveButton) {
            dialogBuilder.setPositiveButton(
                    settings.positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment parent = getTargetFragment();
                            // The callback is skipped when there is no target or the target does
                            // not implement the listener, but the dialog is still dismissed.
                            if (parent instanceof OnDialogButtonListener) {
                                ((OnDialogButtonListener) parent).onPositiveClicked(settings.callbackId);
                            }
                            // Dismissal is by tag, so it only finds this dialog if it was shown
                            // under "CONFIRM_DIALOG_TAG".
                            DialogHelper.dismissDialog(getFragmentManager(), "CONFIRM_DIALOG_TAG");
                        }
                    }
            );
        }

        if (settings.hasNegativeButton) {
            dialogBuilder.setNegativeButton(
                    settings.negativeButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment parent = getTargetFragment();
                            if (parent instanceof OnDialogButtonListener) {
                                ((OnDialogButtonListener) parent).onNegativeClicked(settings.callbackId);
                            }
                            // cancel() is used rather than dismiss(), so the dialog's cancel
                            // listeners also run; DialogFragment registers itself as one of them,
                            // so its onCancel is reached.
                            dialog.cancel();
                        }
                    }
            );
        }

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
                // Rebuilds the settings through the Parcel constructor when the arguments Bundle
                // is restored.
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
         * The hasPositiveButton.
         */
        public final boolean hasPositiveButton;
        /**
         * The positive button text.
         */
        public final String positiveButtonText;
        /**
         * The hasNegativeButton.
         */
        public final boolean hasNegativeButton;
        /**
         * The negative button text.
         */
        public final String negativeButtonText;
        /**
         * The callback id.
         */
        public final String callbackId;
        public boolean useCustomTitle;

        /**
         * Reads in the exact order writeToParcel writes: title, message, positive flag, positive
         * text, negative flag, negative text, callbackId, custom title flag. Changing one side
         * requires changing the other.
         */
        public DialogSettings(Parcel in) {
            title = in.readString();
            message = in.readString();
            // Booleans are stored as one byte, written as 1 or 0, and any nonzero byte reads back
            // as true.
            hasPositiveButton = in.readByte() != 0x00;
            positiveButtonText = in.readString();
            hasNegativeButton = in.readByte() != 0x00;
            negativeButtonText = in.readString();
            callbackId = in.readString();
            useCustomTitle = in.readByte() != 0x00;
        }

        /**
         * Each argument maps onto one field and none is checked; a false flag hides its button
         * whatever text is given.
         */
        public DialogSettings(String title, String message, boolean hasPositiveButton,
                              String positiveButtonText, boolean hasNegativeButton,
                              String negativeButtonText, String callbackId, boolean useCustomTitle) {
            this.title = title;
            this.message = message;
            this.hasPositiveButton = hasPositiveButton;
            this.positiveButtonText = positiveButtonText;
            this.hasNegativeButton = hasNegativeButton;
            this.negativeButtonText = negativeButtonText;
            this.callbackId = callbackId;
            this.useCustomTitle = useCustomTitle;
        }

        @Override
        public int describeContents() {
            // 0 means the parcelled data holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // The field order here must match the Parcel constructor exactly, because Parcel
            // values carry no names.
            dest.writeString(title);
            dest.writeString(message);
            dest.writeByte((byte) (hasPositiveButton ? 0x01 : 0x00));
            dest.writeString(positiveButtonText);
            dest.writeByte((byte) (hasNegativeButton ? 0x01 : 0x00));
            dest.writeString(negativeButtonText);
            dest.writeString(callbackId);
            dest.writeByte((byte) (useCustomTitle ? 0x01 : 0x00));
        }
    }
}

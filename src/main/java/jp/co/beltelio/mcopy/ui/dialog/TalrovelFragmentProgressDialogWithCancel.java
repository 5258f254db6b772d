/*
 * Wraps a message dialog built by DialogUtil.createMessageDialog in a DialogFragment, taking its
 * title, message, cancelable flag and callback id from a DialogSettings parcel in the arguments.
 * When the dialog's action fires, the target fragment is told through
 * CancelListener.onCancelClicked with the callback id, so one listener can tell several progress
 * dialogs apart.
 */
package jp.co.beltelio.mcopy.ui.dialog;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogUtil;

public class TalrovelFragmentProgressDialogWithCancel extends BaseTalrovelDialogFragment {

    public static final String TAG = AppLog.formatTag(TalrovelFragmentProgressDialogWithCancel.class.getSimpleName());

    /**
     * Creates a new instance of {@code TalrovelFragmentProgressDialogWithCancel}.
     *
     * @param settings the dialog settings bundle.
     * @return the TalrovelFragmentProgressDialogWithCancel instance.
     */
    public static TalrovelFragmentProgressDialogWithCancel newInstance(final DialogSettings settings) {
        AppLog.logInfo(TAG, "TalrovelFragmentProgressDialogWithCancel_newInstance");
        TalrovelFragmentProgressDialogWithCancel fragment = new TalrovelFragmentProgressDialogWithCancel();

        Bundle args = new Bundle();
        // The settings are stored in the arguments so they are restored with the fragment when it
        // is recreated.
        args.putParcelable("BUNDLE_KEY_DIALOG_SETTINGS", settings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogSettings settings = getArguments().getParcelable("BUNDLE_KEY_DIALOG_SETTINGS");
        // Arguments with no settings under this key end in an explicit NullPointerException
        // instead of a half-built dialog.
        if (settings == null) {
            throw new NullPointerException("Dialog setting must not be null!");
        }

        return DialogUtil.createMessageDialog(
                getActivity(),
                settings.title,
                settings.cancelable,
                settings.message,
                new DialogUtil.OnActionListener() {
                    @Override
                    public void onAction() {
                        // No callback is made when the target is missing or does not implement
                        // CancelListener; in that case this action does nothing else.
                        Fragment parent = getTargetFragment();
                        if (parent instanceof CancelListener) {
                            ((CancelListener) parent).onCancelClicked(settings.callbackId);
                        }
                    }
                }
        );
    }

    /**
     * A callback for when the dialog's cancel action is triggered.
     */
    @SuppressWarnings("unused")
    public interface CancelListener {

        /**
         * Called when the dialog is cancelled.
         *
         * @param callbackId the callback id.
         */
        public void onCancelClicked(final String callbackId);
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
                // Used when the arguments Bundle is unparcelled, to rebuild the settings.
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
         * The callback id.
         */
        public final String callbackId;
        /**
         * The cancelable.
         */
        public final boolean cancelable;

        /**
         * The read order is title, cancelable flag, message, callbackId, which matches
         * writeToParcel and the other constructor's parameter order; reordering one of them
         * without the others mixes up the fields.
         */
        public DialogSettings(Parcel in) {
            title = in.readString();
            // Any nonzero byte reads as true.
            cancelable = in.readByte() != 0x00;
            message = in.readString();
            callbackId = in.readString();
        }

        /**
         * No argument is checked; null strings are written and read back as null by Parcel.
         */
        public DialogSettings(String title, boolean cancelable, String message, String callbackId) {
            this.title = title;
            this.cancelable = cancelable;
            this.message = message;
            this.callbackId = callbackId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(title);
            // The flag is written as one byte, 1 for true and 0 for false.
            dest.writeByte((byte) (cancelable ? 0x01 : 0x00));
            dest.writeString(message);
            dest.writeString(callbackId);
        }
    }
}

/*
 * Builds dialogs and wraps platform calls that differ by API level. On Android O and later,
 * progress and message dialogs use a plain Dialog with a custom layout and a transparent window;
 * earlier versions use a spinner ProgressDialog. Neither kind can be dismissed with the back key,
 * so code or the button must close it. The remaining methods choose between the newer and older
 * forms of drawable lookup, text appearance, date pickers and drawer listeners.
 */
package app.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.talrovel.dialog.CustomDatePickerDialog;
import jp.co.beltelio.mcopy.R;

public class DialogUtil {

    /**
     * Called when the button of a message dialog is pressed.
     */
    public interface OnActionListener {
        void onAction();
    }

    /**
     * Returns the dialog without showing it, so the caller must show and dismiss it. On O and
     * later, the layout's cancel button is hidden because this dialog has no action.
     */
    public static Dialog createProgressDialog(Context context) {
        Dialog progressDialog;
        String message = context.getResources().getString(R.string.wait_message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Button cancelButton;
        TextView messageTextView;
            progressDialog = new Dialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View progressDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_sdk_version_autonumber_manage_update, null);
            progressDialog.setContentView(progressDialogView);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            messageTextView = progressDialogView.findViewById(R.id.tv_message);
            cancelButton = progressDialogView.findViewById(R.id.btn_cancel);

            messageTextView.setText(message);
            cancelButton.setVisibility(View.GONE);
        }else{
            progressDialog = new ProgressDialog(context);
            ((ProgressDialog)progressDialog).setMessage(message);
            ((ProgressDialog)progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }
        return progressDialog;
    }

    public static Dialog createMessageDialog(Context context, final String message,final boolean hasNegative, final String negativeText, @NonNull final OnActionListener listener){
        // Declared final because the click handler below cancels this same dialog.
        final Dialog progressDialog;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Button cancelButton;
            TextView messageTextView;
            progressDialog = new Dialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View progressDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_sdk_version_autonumber_manage_update, null);
            progressDialog.setContentView(progressDialogView);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            messageTextView = progressDialogView.findViewById(R.id.tv_message);
            cancelButton = progressDialogView.findViewById(R.id.btn_cancel);

            messageTextView.setText(message);
            cancelButton.setVisibility(View.VISIBLE);

            // Without a negative button, the button keeps its layout text, and its click runs the
            // listener but leaves the dialog open, so the listener must close it.
            progressDialog.setOnShowListener(new Dialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // A negative button keeps its own handler below, which also closes the dialog.
                    if (hasNegative) {
                        return;
                    }
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onAction();
                        }
                    });
                }
            });
            // With a negative button, the text is replaced, and a click runs the listener and then
            // cancels the dialog.
            if(hasNegative){
                cancelButton.setText(negativeText);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAction();
                        progressDialog.cancel();
                    }
                });
            }
        }else{
            progressDialog = new ProgressDialog(context);
            ((ProgressDialog)progressDialog).setMessage(message);
            ((ProgressDialog)progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);

            // The ProgressDialog's buttons can be fetched only once the dialog has been shown, so
            // the handler is attached in onShow.
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (hasNegative) {
                        return;
                    }
                    (((ProgressDialog)progressDialog)).getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onAction();
                        }
                    });
                }
            });
            if(hasNegative){
                ((ProgressDialog)progressDialog).setButton(ProgressDialog.BUTTON_NEGATIVE,negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAction();
                        dialog.cancel();
                    }
                });
            }
        }

        return progressDialog;
    }

    /**
     * On Lollipop and later, the activity's own theme resolves any theme attributes in the
     * drawable; older versions use the overload without a theme.
     */
    public static Drawable getDrawableCompat(@NonNull Activity activity, int id, @Nullable Resources.Theme theme) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = activity.getResources().getDrawable(id, activity.getTheme());
        } else {
            drawable = activity.getResources().getDrawable(id);
        }
        return drawable;
    }

    /**
     * Android M added the overload that takes only a style; older versions need the Context form.
     */
    public static void setTextAppearanceCompat(@NonNull Context context, int resId, TextView textView){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(resId);
        } else {
            textView.setTextAppearance(context, resId);
        }
    }

    /**
     * The arguments come in the order day, month, year, and the month is passed unchanged, so it
     * follows DatePickerDialog's count from 0. On N and later, a CustomDatePickerDialog in the
     * Holo light theme is set up and shown; earlier versions show a DatePickerDialog with spinners
     * and no calendar.
     */
    public static void showDatePicker(Context context, String title, int date, int month, int year, DatePickerDialog.OnDateSetListener listener){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog);
            datePickerDialog.setTitle(title);
            datePickerDialog.setYear(year);
            datePickerDialog.setMonth(month);
            datePickerDialog.setDay(date);
            datePickerDialog.setOnDateSetListener(listener);
            datePickerDialog.show();
        }
        else{
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, listener, year, month, date);
            datePickerDialog.setTitle(title);
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
            datePickerDialog.getDatePicker().setSpinnersShown(true);
            datePickerDialog.show();
        }
    }

    /**
     * setDrawerListener keeps a single listener and replaces any earlier one, while
     * addDrawerListener adds to a list.
     */
    public static void setDrawerListenerCompat(@NonNull DrawerLayout drawer, DrawerLayout.DrawerListener toggle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            drawer.addDrawerListener(toggle);
        } else {
            drawer.setDrawerListener(toggle);
        }
    }
}

/*
 * Date picker dialog with its own OK and Cancel buttons that reports the chosen date through a
 * DatePickerDialog.OnDateSetListener. year, month and day start as today's date and can be changed
 * with the setters before show. show loads them into the picker and keeps them in step with each
 * change the user makes. OK passes the stored values to the listener and cancels the dialog, while
 * Cancel and a touch outside only cancel it.
 */
package app.talrovel.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import jp.co.beltelio.mcopy.R;

public class CustomDatePickerDialog extends Dialog {

    public DatePicker datePicker;
    public Button okButton;
    public Button cancelButton;
    public int year, month, day;
    public DatePickerDialog.OnDateSetListener onDateSetListener;

    public CustomDatePickerDialog(Context context, int theme)
    {
        super(context, theme);
        View view = getLayoutInflater().inflate(R.layout.custom_date_picker, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        datePicker = (DatePicker) view.findViewById(R.id.datepicker);
        okButton = (Button) view.findViewById(R.id.button_ok);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so month runs from 0 to 11 here, January being 0, and
        // that same value reaches the listener.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must be set before OK is tapped, because it is called without a
                // null check; the values it gets are the fields, which the change listener set up
                // in show keeps current.
                onDateSetListener.onDateSet(datePicker, year, month, day);
                cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    public void setDay(int day)
    {
        this.day = day;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener)
    {
        this.onDateSetListener = onDateSetListener;
    }

    public void setMonth(int month)
    {
        this.month = month;
    }

    public void setYear(int year)
    {
        this.year = year;
    }

    @Override
    public void show()
    {
        // init runs on every show, so values given to the setters after a first show take effect
        // the next time the dialog is shown.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                CustomDatePickerDialog.this.year = year;
                CustomDatePickerDialog.this.month = month;
                CustomDatePickerDialog.this.day = day;
            }
        });
        super.show();
    }
}

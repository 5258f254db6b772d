/*
 * Builds a search form with up to four criteria, each turned on by its own checkbox, plus a
 * switch. When the search button is pressed, it filters the injected document list through
 * DocumentFilter. checkedCount tracks the ticked criteria, is capped at two, and decides whether
 * the search and clear buttons are enabled. Format and period come from a number-picker dialog
 * that remembers the chosen index, and the update date comes from a date picker that stores year,
 * month and day. When a ticked criterion is blank, the confirm dialog's identifier lets
 * onPositiveClicked reopen that input.
 */
package app.talrovel.search;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;

import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.DialogHelper;
import app.util.DialogUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

/**
 * This fragment is used for search document.
 */
public class SearchFragment extends Fragment implements BaseTalrovelDialogFragment.OnDialogButtonListener {
    /**
     * Number of ticked criteria checkboxes; onCheckChanged keeps it between 0 and 2, and resetForm
     * sets it to zero.
     */
    private int checkedCount = 0;
    /**
     * Last picked update date; month is zero-based as in Calendar, so January is 0.
     */
    private int year, month, day;
    private EditText filenameField;
    private EditText formatField;
    private EditText dateUpdatedField;
    private EditText dateRangeField;
    private CheckBox filenameCheck;
    private CheckBox formatCheck;
    private CheckBox dateUpdatedCheck;
    private CheckBox dateRangeCheck;
    private Button searchButton;
    private Button clearButton;
    private View rootView;
    private SearchListener searchListener;
    /**
     * The list the search runs over, set by setDocuments and passed to DocumentFilter as it is.
     */
    private ArrayList<TalrovelDocument> documents;
    /**
     * Index into fileFormatNames, changed only when the picker's OK is pressed; getFormatExtension
     * turns it into the extension used by the search.
     */
    private int fileFormatIndex = 0;
    private String[] fileFormatNames;
    private Switch includeUncheckedSwitch;
    private String[] dateRangeNames;
    /**
     * Index into dateRangeNames, changed only on the picker's OK; it positions the picker, while
     * the search reads the field text.
     */
    private int dateRangeIndex = 0;
    /**
     * Read only in setupViews, so setShowAdvanced takes effect only when it is called before the
     * view is created.
     */
    private boolean showAdvanced = false;

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation, so the layout's strings resolve in whatever locale applyLocale
        // leaves in place.
        applyLocale("ja");

        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.search_fragment, container, false);
        setupViews();
        return rootView;
    }

    /**
     * Reset the search form.
     */
    public void resetForm() {
        // setChecked does not fire the checkboxes' click listeners, so checkedCount is set to zero
        // here directly to match the cleared boxes.
        checkedCount = 0;
        filenameCheck.setChecked(false);
        formatCheck.setChecked(false);
        dateRangeCheck.setChecked(false);
        dateUpdatedCheck.setChecked(false);
        filenameField.setText("");
        formatField.setText("");
        dateUpdatedField.setText("");
        dateRangeField.setText("");
        includeUncheckedSwitch.setChecked(false);
        updateButtons();

        // The indices go back to the first entry, so the next picker opens there.
        dateRangeIndex = 0;
        fileFormatIndex = 0;
    }

    /**
     * Shows a wheel of the given names for one field. OK writes the chosen name into that field
     * and, for format and period, remembers its index; Cancel changes nothing.
     */
    private void showValuePicker(final int viewId, String title, final String values[]) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        dialog.setTitle(title);

        dialog.setContentView(R.layout.number_picker_dialog);

        final Button btnCancel = (Button) dialog.findViewById(R.id.doc_cancel);
        final Button btnOK = (Button) dialog.findViewById(R.id.doc_ok);

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.doc_numberpicker_text);
        // NumberPicker rejects a displayed-values array shorter than its range. The old array is
        // therefore cleared before the range changes and the new one is applied after it. For
        // example, the 3 period names need a max of 2, and the 7 format names a max of 6.
        picker.setDisplayedValues(null);
        picker.setMaxValue(values.length - 1);
        picker.setMinValue(0);
        picker.setWrapSelectorWheel(true);

        picker.setDisplayedValues(values);

        // Opens on the last confirmed choice for that field; any other id does not set the wheel
        // position.
        if (viewId == R.id.search_file_format_field) {
            picker.setValue(fileFormatIndex);
        } else if (viewId == R.id.search_date_range_field) {
            picker.setValue(dateRangeIndex);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = (EditText) rootView.findViewById(viewId);
                // The field gets the name at the chosen index; for example, index 4 of the format
                // list shows the fifth name, which getFormatExtension later maps to pdf.
                editText.setText(values[picker.getValue()]);

                if (viewId == R.id.search_file_format_field) {
                    fileFormatIndex = picker.getValue();
                } else if (viewId == R.id.search_date_range_field) {
                    dateRangeIndex = picker.getValue();
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Show a confirm dialog.
     *
     * @param message    The dialog message.
     * @param identifier The dialog's tag identifier.
     */
    private void showConfirmDialog(String message, String identifier) {
        String title = getString(R.string.search_label);
        String positive = getString(R.string.ok);
        // This fragment is passed as the listener, so the identifier comes back in
        // onPositiveClicked; an empty identifier matches no branch there.
        DialogHelper.showConfirmDialog(getFragmentManager(), this, title, message, positive, identifier);
    }

    /**
     * Set the enabled flag of button.
     *
     * @param enabled The flag of button.
     */
    public void setSearchEnabled(boolean enabled) {
        // updateButtons runs right after this and sets both buttons from checkedCount, so the
        // final state follows the ticked criteria rather than this argument.
        searchButton.setEnabled(enabled);
        updateButtons();
    }

    /**
     * Set up all input views.
     */
    private void setupViews() {
        // Buttons are set up after checkboxes and inputs, and updateButtons runs only once both
        // buttons are found, since it changes both.
        setupCheckBoxes();
        setupInputs();
        setupButtons();
        updateButtons();

        if (!showAdvanced) {
            // INVISIBLE rather than GONE, so the hidden date row still takes up its space in the
            // layout.
            rootView.findViewById(R.id.search_date_updated_layout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps a format index to the extension handed to DocumentFilter, in the same order as
     * fileFormatNames; an index outside 0 to 6 gives an empty string.
     */
    private String getFormatExtension(int index) {
        String format = "";
        switch (index){
            case 0:
                format = "jpg";
                break;
            case 1:
                format = "bmp";
                break;
            case 2:
                format = "tiff";
                break;
            case 3:
                format = "png";
                break;
            case 4:
                format = "pdf";
                break;
            case 5:
                format = "xdw";
                break;
            case 6:
                format = "xps";
                break;
        }
        return format;
    }

    /**
     * Only the update-date field is formatted; any other id leaves its text as it is.
     */
    private void updateDateText(int viewId){
        EditText editText = (EditText)rootView.findViewById(viewId);
        if (viewId == R.id.search_date_updated_field) {
            final Calendar calendar = Calendar.getInstance();
            // Uses the stored year, month and day with the current time of day, formatted in the
            // default locale's date style.
            calendar.set(year, month, day);
            Date date = calendar.getTime();
            editText.setText(DateFormat.getDateInstance().format(date));
        }
    }

    /**
     * Initialize all buttons.
     */
    private void setupButtons() {
        // Setup the clear button
        clearButton = (Button) rootView.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is reset before the dialog shows, and the listener is told to drop any
                // earlier result.
                resetForm();
                showConfirmDialog(getString(R.string.clear_search_criteria), "");
                searchListener.onReleaseSearch();
            }
        });

        // Setup the search button
        searchButton = (Button) rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when no criterion checkbox is ticked and the switch is off.
                if (!filenameCheck.isChecked() && !formatCheck.isChecked() && !dateRangeCheck.isChecked() &&
                        !dateUpdatedCheck.isChecked() && !includeUncheckedSwitch.isChecked()) {
                    return;
                }
                // Each ticked criterion needs a value. The first blank one opens a dialog whose
                // identifier lets onPositiveClicked reopen that input, and the search stops.
                if (filenameCheck.isChecked()) {
                    if (isFilenameEmpty()) {
                        String message = getString(R.string.input_search_criteria);
                        showConfirmDialog(message, "identifier_filename");
                        return;
                    }
                }
                if (formatCheck.isChecked()) {
                    if (isFormatEmpty()) {
                        String message = getString(R.string.input_search_criteria);
                        showConfirmDialog(message, "identifier_file_format");
                        return;
                    }
                }
                if (dateRangeCheck.isChecked()) {
                    if (isDateRangeEmpty()) {
                        String message = getString(R.string.input_search_criteria);
                        showConfirmDialog(message, "identifier_date_range");
                        return;
                    }
                }
                if (dateUpdatedCheck.isChecked()) {
                    if (isDateUpdatedEmpty()) {
                        String message = getString(R.string.input_search_criteria);
                        showConfirmDialog(message, "identifier_date_updated");
                        return;
                    }
                }

                // Unticked criteria are passed as empty strings, and the format is sent as its
                // extension from fileFormatIndex rather than as the field text.
                String filename = "";
                String extension ="";
                String dateText = "";
                String term = "";

                if (filenameCheck.isChecked()) {
                    filename = filenameField.getText().toString();
                }
                if (formatCheck.isChecked()) {
                    extension = getFormatExtension(fileFormatIndex);
                }

                if (dateUpdatedCheck.isChecked()) {
                    dateText = dateUpdatedField.getText().toString();
                }

                if (dateRangeCheck.isChecked()) {
                    term = dateRangeField.getText().toString();
                }

                final DocumentFilter filter = new DocumentFilter(filename, extension,
                        dateText,  term, dateUpdatedCheck.isChecked(),
                        includeUncheckedSwitch.isChecked(), documents, SearchFragment.this);
                final ArrayList<TalrovelDocument> result = filter.filterDocuments();

                String message;
                // The listener is told only when something was found; an empty result just shows
                // the dialog.
                if (result.size() > 0) {
                    searchListener.onHasSearchResult(result);
                    // The count shown leaves out any folders in the result.
                    message = getString(R.string.found_documents, countActiveDocuments(result), getString(R.string.documents));
                } else {
                    message = getString(R.string.no_document_found);
                }
                showConfirmDialog(message, "");
            }
        });
        // Starts disabled; the updateButtons call inside sets the real state from checkedCount,
        // which is zero at this point.
        setSearchEnabled(false);
    }

    /**
     * Initialize all check boxes.
     */
    private void setupCheckBoxes() {
        filenameCheck = (CheckBox) rootView.findViewById(R.id.search_file_name_check);
        filenameCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before updateButtons, so the button state reflects the count after this
                // tick.
                onCheckChanged((CheckBox) view);
                updateButtons();
            }
        });

        formatCheck = (CheckBox) rootView.findViewById(R.id.search_file_format_check);
        formatCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckChanged((CheckBox) view);
                updateButtons();
            }
        });

        dateRangeCheck = (CheckBox) rootView.findViewById(R.id.search_date_range_check);
        dateRangeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckChanged((CheckBox) view);
                updateButtons();
            }
        });

        dateUpdatedCheck = (CheckBox) rootView.findViewById(R.id.search_date_updated_check);
        dateUpdatedCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckChanged((CheckBox) view);
                updateButtons();
            }
        });
    }


    /**
     * Initialize all inputs.
     */
    private void setupInputs() {
        // The order must match getFormatExtension, because the chosen index into these names picks
        // the extension.
        fileFormatNames = new String[] { getString(R.string.jpg),getString(R.string.bmp),getString(R.string.tiff),
                getString(R.string.png),getString(R.string.pdf), getString(R.string. xdw), getString(R.string.xps)};

        dateRangeNames = new String[] { getString(R.string.searchfilter_newer), getString(R.string.searchfilter_on), getString(R.string.searchfilter_older)};

        filenameField = (EditText) rootView.findViewById(R.id.search_file_name_field);
        formatField = (EditText) rootView.findViewById(R.id.search_file_format_field);
        dateRangeField = (EditText) rootView.findViewById(R.id.search_date_range_field);
        dateUpdatedField = (EditText) rootView.findViewById(R.id.search_date_updated_field);
        includeUncheckedSwitch = (Switch) rootView.findViewById(R.id.search_include_thumbnails);

        setupPickerField(formatField, R.id.search_file_format_field);
        setupPickerField(dateRangeField, R.id.search_date_range_field);
        setupPickerField(dateUpdatedField, R.id.search_date_updated_field);

        filenameField.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int length = text.length();
                int byteLength = text.getBytes().length;
                // The limits are 200 characters and 255 bytes in the default charset, which is
                // UTF-8 on Android. For example, 100 Japanese characters of 3 bytes each make 300
                // bytes and are cut to 85 characters, which is 255 bytes.
                if (length > 200 || byteLength > 255) {
                    // Cut to the limit at once, so the setText below passes this check and shows
                    // one error only.
                    while (text.length() > 200 || text.getBytes().length > 255) {
                        text = text.substring(0, text.length() - 1);
                    }
                    filenameField.setText(text);
                    String fileNameLengthError = getString(R.string.file_name_max_length_error);
                    showConfirmDialog(fileNameLengthError, "");
                }
            }
        });
    }

    /**
     * Checks whether the file format string is empty or not.
     *
     * @return true if the string is empty, otherwise false.
     */
    private boolean isFormatEmpty() {
        final String text = formatField.getText().toString();
        return TextUtils.isEmpty(text);
    }


    /**
     * Checks whether the date updated string is empty or not.
     *
     * @return true if the string is empty, otherwise false.
     */
    private boolean isDateUpdatedEmpty() {
        final String text = dateUpdatedField.getText().toString();
        return TextUtils.isEmpty(text);
    }

    /**
     * Checks whether the date range string is empty or not.
     *
     * @return true if the string is empty, otherwise false.
     */
    private boolean isDateRangeEmpty() {
        final String text = dateRangeField.getText().toString();
        return TextUtils.isEmpty(text);
    }

    /**
     * Checks whether the file name string is empty or not.
     *
     * @return true if the string is empty, otherwise false.
     */
    private boolean isFilenameEmpty() {
        final String text = filenameField.getText().toString();
        return TextUtils.isEmpty(text);
    }

    /**
     * Open the calendar for setting date.
     */
    private void openDatePicker() {
        String title = getResources().getString(R.string.select_a_date);
        // The picker opens on today when the field is empty, and otherwise on the last date
        // picked.
        resetDateIfEmpty();
        DialogUtil.showDatePicker(getActivity(), title, day, month, year, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)  {
                // The picked date is kept in fields so the next opening starts from it;
                // monthOfYear is zero-based like Calendar.MONTH.
                SearchFragment.this.year = year;
                SearchFragment.this.month = monthOfYear;
                SearchFragment.this.day = dayOfMonth;
                Log.d("DatePicker", "year:" + year + " monthOfYear:" + monthOfYear + " dayOfMonth:" + dayOfMonth);
                updateDateText(R.id.search_date_updated_field);
            }
        });
    }

    /**
     * Set the date to today if the date updated field is empty.
     */
    private void resetDateIfEmpty() {
        final String text = dateUpdatedField.getText().toString();
        if (TextUtils.isEmpty(text)) {
            final Calendar calendar = Calendar.getInstance();
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Update buttons.
     */
    private void updateButtons() {
        // Both buttons follow one rule: they are enabled only while at least one criterion
        // checkbox is ticked, so the switch alone enables neither.
        if (checkedCount > 0) {
            searchButton.setEnabled(true);
            clearButton.setEnabled(true);
        } else {
            searchButton.setEnabled(false);
            clearButton.setEnabled(false);
        }
    }

    /**
     * Called when dialog negative button was clicked.
     *
     * @param identifier The dialog's tag identifier.
     */
    @Override
    public void onNegativeClicked(String identifier) {

    }

    /**
     * Called when dialog positive button was clicked.
     *
     * @param identifier The dialog's tag identifier.
     */
    @Override
    public void onPositiveClicked(String identifier) {
        // Each identifier reopens the blank criterion's input found by the search check: the
        // keyboard for the file name, a picker for format or period, and the date picker for the
        // update date.
        if (identifier.equals("identifier_filename")) {
            filenameField.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        if (identifier.equals("identifier_file_format")) {
            String title = getResources().getString(R.string.select_from_list);
            showValuePicker(R.id.search_file_format_field, title, fileFormatNames);
        }
        if (identifier.equals("identifier_date_range")) {
            String title = getResources().getString(R.string.select_a_period);
            showValuePicker(R.id.search_date_range_field, title, dateRangeNames);
        }
        if (identifier.equals("identifier_date_updated")) {
            openDatePicker();
        }
    }

    /**
     * Called when check box checked changed.
     *
     * @param checkBox The instance of CheckBox.
     */
    private void onCheckChanged(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            // Caps ticked criteria at two. A third tick shows an error and is undone without
            // changing the count; for example, with filename and format ticked, ticking the period
            // box leaves the count at 2.
            if (checkedCount >= 2) {
                CharSequence message;
                // Only a Japanese locale fills the second placeholder with the documents word;
                // otherwise it gets an empty string.
                if (TalrovelHelper.isCurrentLocale("ja")) {
                    message = String.format(getString(R.string.maximum_select_identifiers_error_message), 2, getString(R.string.documents));
                } else {
                    message = String.format(getString(R.string.maximum_select_identifiers_error_message), 2, "");
                }
                showConfirmDialog(message.toString(), "");
                checkBox.setChecked(false);
            } else {
                checkedCount++;
            }
        } else {
            // An untick always lowers the count; a box unticked by the cap above never reaches
            // this, since setChecked does not call the click listener.
            checkedCount--;
        }
    }

    private void setupPickerField(EditText et, final int id) {
        final EditText edittext = (EditText) rootView.findViewById(id);
        // Clicking the field opens its chooser instead of typing, and the id of the clicked view
        // selects which chooser opens.
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.search_file_format_field:
                        String  title = getResources().getString(R.string.select_from_list);
                        showValuePicker(id, title, fileFormatNames);
                        break;
                    case R.id.search_date_updated_field:
                        openDatePicker();
                        break;
                    case R.id.search_date_range_field:
                        String periodTitle = getResources().getString(R.string.select_a_period);
                        showValuePicker(id, periodTitle, dateRangeNames);
                        break;
                }
            }
        });
    }

    /**
     * Set search listener for this fragment.
     *
     * @param listener The search listener.
     */
    public void setSearchListener(SearchListener listener) {
        // Both button handlers call this listener, so it has to be set before either button is
        // pressed.
        searchListener = listener;
    }

    /**
     * Set search documents for this fragment.
     *
     * @param documents The search documents.
     */
    public void setDocuments(ArrayList<TalrovelDocument> documents) {
        // Stored by reference and read when the search button is pressed, so each search runs over
        // the list's current contents.
        this.documents = documents;
    }

    /**
     * Set the flag to control if show the advanced date field.
     *
     * @param value true to show the date updated field.
     */
    public void setShowAdvanced(boolean value) {
        showAdvanced = value;
    }

    /**
     * Count the number of active documents from documents.
     *
     * @param documents The documents to count.
     *
     * @return The number of active documents.
     */
    private int countActiveDocuments(ArrayList<TalrovelDocument> documents) {
        int count = 0;
        final Iterator<TalrovelDocument> iterator = documents.iterator();
        while (iterator.hasNext()) {
            final TalrovelDocument document = iterator.next();
            if (!document.isFolder()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Switch to the English locale when the current language differs from the given one.
     *
     * @param language Language to compare with.
     */
    private void applyLocale(String language) {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        // An empty language, or one that matches the current locale, leaves the configuration as
        // it is; any other language switches the resources and the default locale to English.
        if (TextUtils.isEmpty(language) || config.locale.getLanguage().equals(language)) {
            return;
        }
        config.locale = new Locale("en_US");
        Locale.setDefault(Locale.ENGLISH);
        res.updateConfiguration(config, null);
    }

    /**
     * Search events listener interface.
     */
    public interface SearchListener {
        /**
         * Called when it has search result.
         *
         * @param result The search result.
         */
        void onHasSearchResult(ArrayList<TalrovelDocument> result);

        /**
         * Called when release search result.
         */
        void onReleaseSearch();
    }
}

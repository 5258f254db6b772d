/*
 * Dialog that lists the app's own package followed by the packages AndroidHelper reports as
 * pickers, and passes a tapped package name to the listener given to setListener. onCreate sets
 * the fixed layout and finds the list and close button, then populateList builds the adapter.
 * Because the adapter keeps the listener it was given at that moment, setListener must be called
 * before the dialog is created for taps to be reported.
 */
package app.talrovel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util.AndroidHelper;
import jp.co.beltelio.mcopy.R;

/**
 * 他アプリ選択ダイアログ
 */
public class ChooseApplicationDialog extends Dialog {

    public interface OnAppSelectedListener {
        void onAppSelected(String packageName);
    }

    public Context context;
    public List<String> packageNames;
    public OnAppSelectedListener listener;
    public AppListAdapter adapter;
    public ListView appListView;
    public Button closeButton;

    public void setListener(OnAppSelectedListener listener) {
        this.listener = listener;
    }

    public ChooseApplicationDialog(Context context) {
        super(context);
        this.packageNames = new ArrayList<>();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = (TextView) findViewById(android.R.id.title);
        title.setSingleLine(false);
        setTitle(context.getString(R.string.choose_application_dialog_title));
        setContentView(R.layout.manager_choose_app);

        appListView = (ListView) findViewById(R.id.manage_choose_app_list);
        closeButton = (Button) findViewById(R.id.choose_app_close_button);
        populateList();
    }

    public final void populateList() {

        // Entries are appended to the existing list, so each call adds the own package and the
        // picker packages again.
        packageNames.add("jp.co.beltelio.mcopy");
        packageNames.addAll(AndroidHelper.getPickerPackageNames(context.getApplicationContext()));

        // The adapter takes the listener as it is now; a later setListener does not reach it.
        this.adapter = new AppListAdapter(context, packageNames, this.listener);
        appListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void setContentView(int layoutResId) {
        // The requested id is ignored, and the choose-app layout is always set.
        super.setContentView(R.layout.manager_choose_app);
    }
}

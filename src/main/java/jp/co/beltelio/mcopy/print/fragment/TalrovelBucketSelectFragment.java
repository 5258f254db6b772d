/*
 * Lists folder entries found by an asynchronous SearchBucketEntryTask. Tapping an entry opens
 * TalrovelMultiFileSelectActivity for the gallery search type with the entry's key and title, and
 * finishes this activity. onCreate starts the search before onCreateView inflates rootView. Each
 * search callback dismisses the progress dialog, replaces the buckets field and rebinds the one
 * shared adapter. Cancelling the progress dialog or destroying the fragment stops the running
 * search, while a media eject or mount starts a new one. An empty result shows an error dialog
 * whose OK button finishes the activity.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.scan.callbacks.ScanProgressCallback;
import app.adapter.talrovel.TalrovelBucketListAdapter;
import app.file.DocumentInfo;
import app.filetask.SearchBucketEntryTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelFragmentProgressDialogWithCancel;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

/**
 * Lists the folders found by SearchBucketEntryTask. Tapping one opens TalrovelMultiFileSelectActivity
 * for the gallery search type and finishes the current activity.
 */
public class TalrovelBucketSelectFragment extends TalrovelBaseFragment implements ScanProgressCallback,
        BaseTalrovelDialogFragment.OnDialogButtonListener, TalrovelFragmentProgressDialogWithCancel.CancelListener {
    public static final String TAG = AppLog.formatTag("TalrovelBucketSelectFragment");

    public View rootView;
    public ListView listView;
    public ImageButton refreshButton;
    public LinearLayout countLayout;
    public TextView countText;

    /**
     * The latest search result, replaced as a whole by each partial and final callback. The click
     * listener indexes it by list position, so it has to be the same list the adapter shows.
     */
    public ArrayList<DocumentInfo> buckets;
    /**
     * Created on the first updateAdapter call and reused afterwards; later lists reach it through
     * setBuckets.
     */
    public TalrovelBucketListAdapter adapter;
    /**
     * The most recent search, kept so onCancelClicked and onDestroy can stop it.
     */
    public SearchBucketEntryTask searchTask;

    @Override
    public String getLogName() {
        return "TalrovelBucketSelectFragment";
    }

    /**
     * The adapter is created with rootView's context only once. It is set on listView on every
     * call because setupViews may have found a new ListView since the adapter was last attached.
     */
    public final void updateAdapter() {
        if (adapter == null) {
            adapter = new TalrovelBucketListAdapter(rootView.getContext(), buckets);
        } else {
            adapter.setBuckets(buckets);
        }

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the views again from the current rootView. The adapter is rebound only when a search
     * has already delivered buckets, so no adapter is built around a null list.
     */
    public final void refreshViews() {
        setupViews();

        if (buckets != null) {
            updateAdapter();
        }
    }

    public final void dismissDialog() {
        DialogHelper.dismissProgressDialog(getFragmentManager());
    }

    // Setup the views in fragment
    public final void setupViews() {
        // Get the ListView and set the item click listener
        listView = (ListView) rootView.findViewById(R.id.folder_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes buckets directly; this holds only while the adapter shows that
                // same list.
                final DocumentInfo bucket = buckets.get(position);
                final Intent intent = new Intent(getActivity().getApplicationContext(),
                        TalrovelMultiFileSelectActivity.class);
                // A null or empty key or title is sent as an empty string, so these extras are
                // never null.
                intent.putExtra("INTENT_KEY_SELECTED_BUCKET_ID", TextUtils.isEmpty(bucket.key) ?
                        "" : bucket.key);
                intent.putExtra("INTENT_KEY_SELECTED_BUCKET_NAME", TextUtils.isEmpty(bucket.title) ?
                        "" : bucket.title);
                intent.putExtra("FILE_SEARCH_TYPE", FileSearchType.GALLERY);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.open_in, R.anim.close_out);
                // Finishing removes the folder list, so it is not kept behind the file list it
                // just opened.
                getActivity().finish();
            }
        });

        refreshButton = (ImageButton) rootView.findViewById(R.id.refresh_button);
        // The button is re-enabled and its image reset each time setupViews runs.
        refreshButton.setEnabled(true);
        refreshButton.setImageResource(R.drawable.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates and starts a new search task.
                searchBuckets();
            }
        });

        countLayout = (LinearLayout) rootView.findViewById(R.id.bucket_count_layout);
        countText = (TextView) rootView.findViewById(R.id.bucket_count_number);
    }

    /**
     * Start the task which searches the buckets
     */
    public void searchBuckets() {
        AppLog.logInfo(TAG, "refreshList");
        // The progress dialog is shown before the task starts, and every listener callback
        // dismisses it first.
        showSearchDialog();
        searchTask = new SearchBucketEntryTask(this.getActivity().getApplicationContext(),
                new SearchBucketEntryTask.SearchBucketListener() {
            @Override
            public void onNoEntries() {
                dismissDialog();
                DialogHelper.showConfirmDialog(getFragmentManager(),
                        TalrovelBucketSelectFragment.this,
                        getString(R.string.confirm_caption),
                        getString(R.string.file_access_error),
                        getString(R.string.ok_button),
                        "FILE_NOTHING_ERROR_DIALOG"
                );
            }

            @Override
            public void onPartialResult(ArrayList<DocumentInfo> partial) {
                dismissDialog();
                buckets = partial;
                updateAdapter();
            }

            /**
             * Updates the list and the count view
             * @param result list of buckets
             */
            @Override
            public void onEntriesFound(ArrayList<DocumentInfo> result) {
                dismissDialog();
                buckets = result;
                updateAdapter();
                updateCountView();
            }
        });

        // execute task in special thread pool executor
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Show progress dialog.
     */
    public final void showSearchDialog() {
        // Tagged DIALOG_TAG_CANCEL_SEARCH, with this fragment passed as the listener for the
        // cancel button.
        DialogHelper.showProgressDialog(getFragmentManager(),
                this, AppBean.getInstance().getString(R.string.search_png_title),
                AppBean.getInstance().getString(R.string.cancel_button),
                "DIALOG_TAG_CANCEL_SEARCH");
    }

    public final void updateCountView() {
        // Counts adapter rows, not buckets. For example, 0 rows hides the row and leaves the old
        // text, while 5 rows shows the row reading "5".
        final int count = adapter.getCount();
        if (count == 0) {
            countLayout.setVisibility(View.GONE);
        } else {
            countLayout.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(count));
        }
    }

    @Override
    public void onCancelClicked(String identifier) {
        AppLog.logInfo(TAG, "onCancelClicked()" + identifier);
        // The identifier is not checked, so any cancel stops the current search; nothing happens
        // if no search has been started.
        if (searchTask != null) {
            AppLog.logInfo(TAG, "mSearchBucketEntryTask cancel");
            searchTask.cancelSearch();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logInfo(TAG, "onConfigurationChanged");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On recreation, dialogs left from the previous instance are dismissed before the new
            // search shows its own.
            DialogHelper.dismissForciblyDialog(getFragmentManager());
        }

        // The search starts here, before onCreateView has inflated rootView.
        searchBuckets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelBucketSelectFragment-CreateView");
        rootView = inflater.inflate(R.layout.talrovel_bucket_select_layout, container, false);
        getActivity().setTitle(R.string.folder_select);
        // refreshViews reads rootView, so it must run after the inflate.
        refreshViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running search, so its callbacks do not reach the destroyed fragment.
        if (searchTask != null) {
            searchTask.cancelSearch();
        }
    }

    /**
     * When the negative button of the dialog was pushed.
     */
    @Override
    public void onNegativeClicked(String identifier) {
        AppLog.logInfo(TAG, "onNegativeClicked identifier : " + identifier);
    }

    /**
     * When the positive button of the dialog was pushed.
     */
    @Override
    public void onPositiveClicked(String identifier) {
        AppLog.logInfo(TAG, "onPositiveClicked identifier : " + identifier);
        // Only the no-entries dialog closes the screen; other identifiers are just logged.
        if ("FILE_NOTHING_ERROR_DIALOG".equals(identifier)) {
            getActivity().finish();
        }
    }

    @Override
    public void onMediaEject() {
        // Both onMediaEject and onMediaMounted restart the search and rebind the views; onComplete
        // does nothing.
        searchBuckets();
        // Rebinds whatever buckets held before the new search returns; the search callbacks update
        // the list again later.
        refreshViews();
    }

    @Override
    public void onMediaMounted() {
        searchBuckets();
        refreshViews();
    }

    @Override
    public void onComplete() {
    }
}

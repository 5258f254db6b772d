/*
 * Lists the files found by a background file search, lets the user pick some and imports the
 * picked ones. onCreate reads the search type from the launching intent and starts
 * SearchFileListTask. onFound sorts the hits and hands them to both the search drawer and the list
 * adapter. Search hits from SearchFragment replace the shown list, and a reload while hits are
 * shown asks for confirmation first. onComplete imports the selected paths through importCallback.
 * On failure, the pending batches and error results are kept in fields, and onPositiveClicked
 * walks through them one dialog at a time; when both are empty it opens the imported-file list.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.file.DocumentFileOperator;
import app.filetask.FileImportTask;
import app.filetask.SearchFileListTask;
import app.adapter.talrovel.TalrovelImportedDocumentFileListAdapter;
import app.scan.callbacks.ScanProgressCallback;
import app.model.ImportBatch;
import app.talrovel.search.SearchFragment;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.DialogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelFragmentProgressDialogWithCancel;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelDocumentFileSelectFragment extends TalrovelBaseFileSelectFragment implements ScanProgressCallback, BaseTalrovelDialogFragment.OnDialogButtonListener, TalrovelFragmentProgressDialogWithCancel.CancelListener,
        TalrovelImportedDocumentFileListAdapter.ImportedDocumentChangeListener, SearchFragment.SearchListener {
    /**
     * TAG
     */
    public final static String TAG = AppLog.formatTag("TalrovelDocumentFileSelectFragment");
    /**
     * DrawerLayout
     */
    private DrawerLayout drawerLayout;

    /**
     * DocumentListAdapter
     */
    private TalrovelImportedDocumentFileListAdapter adapter;

    /**
     * documentList
     */
    private ArrayList<TalrovelDocument> documents;
    /**
     * displaydocumentList
     */
    private ArrayList<TalrovelDocument> displayDocuments;

    /**
     * File importer
     */
    private final DocumentFileOperator importer = new DocumentFileOperator();
    /**
     * Failed import results not yet shown. importNextResult consumes them from the front, one
     * error dialog per result.
     */
    private ArrayList<ImportResults> importResults;
    /**
     * Batches left unimported after a failure. onPositiveClicked restarts them once every stored
     * error result has been shown.
     */
    private ArrayList<ImportBatch> pendingItems;

    /**
     * listView
     */
    private ListView listView;

    /**
     * ImageButton
     */
    private ImageButton reloadButton, drawerButton;

    /**
     * SearchFragment
     */
    private SearchFragment searchFragment;

    /**
     * Search started by the latest loadDocuments call; each call replaces it. onCancelClicked and
     * onDestroy cancel it.
     */
    private SearchFileListTask loadTask;

    /**
     * ファイル種別
     */
    private FileSearchType searchType;

    /**
     * 検索状態
     */
    private boolean hasSearchResult = false;

    @Override
    public String getLogName() {
        return "TalrovelDocumentFileSelectFragment";
    }

    /**
     * Runs on every reloadView, so it rebinds the list view, its scroll listener and both buttons
     * to the current rootView.
     */
    @Override
    public void findViews() {
        super.findViews();
        listView = (ListView) rootView.findViewById(R.id.document_structure_list);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // When scrolling stops, the adapter's all-checked flag is cleared and the list
                    // redrawn. A touch drag sets it without a redraw, and a fling leaves it
                    // unchanged.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        AppLog.logInfo(TAG, "スクロールしていない OnScrollListener.SCROLL_STATE_IDLE");
                        adapter.setAllChecked(false);
                        adapter.notifyDataSetChanged();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        AppLog.logInfo(TAG, "スクロール中 OnScrollListener.SCROLL_STATE_TOUCH_SCROLL");
                        adapter.setAllChecked(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        AppLog.logInfo(TAG, "はじいたとき OnScrollListener.SCROLL_STATE_FLING");
                        break;
                    default:
                        break;
                }

            }

            /** {@inheritDoc} */
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                String message = String.format("firstVisibleItem=>%d visibleItemCount=>%d totalItemCount=>%d",
                        firstVisibleItem, visibleItemCount, totalItemCount);
                AppLog.logInfo(TAG, "onScroll " + message);
            }
        });

        // The buttons must be found here, because onHasSearchResult, onReleaseSearch and
        // loadDocuments change drawerButton's image.
        setupButtons();
    }

    /**
     * Creates the adapter on the first call and only swaps its list on later calls, so adapter
     * state kept across calls survives. It then rebinds the list view and refreshes the file and
     * selection counts. listView must already have been found by findViews.
     */
    private void updateAdapter() {
        if (null == adapter) {
            adapter = new TalrovelImportedDocumentFileListAdapter(this, rootView.getContext(), documents);
            adapter.setFragment(this);
        } else {
            adapter.setDocuments(documents);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        updateCounts(adapter.countFiles(), adapter.getSelectedCount());
    }

    /**
     * Rebuilds views and the search drawer for the current rootView. The adapter is rebound only
     * when a search has already delivered documents; otherwise onFound binds it later.
     */
    private void reloadView() {
        findViews();
        setupSearchFragment();
        if (documents != null) {
            updateAdapter();
            adapter.setAllChecked(false);
        }
        updateActionBar();
    }

    private void dismissProgressDialog() {
        AppLog.logInfo(TAG, "dismissProgressDialog");
        DialogHelper.dismissProgressDialogWithCancel(this.getFragmentManager());
    }

    /**
     * A new SearchFragment replaces whatever is in the container on each call. commit() only
     * schedules the transaction, so the listener and options are set on the instance before it is
     * attached.
     */
    private void setupSearchFragment() {
        searchFragment = new SearchFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.document_search_fragment_container, searchFragment)
                .commit();
        searchFragment.setSearchListener(this);
        searchFragment.setShowAdvanced(false);
        setupDrawer();
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        // Sliding the drawer hides the soft keyboard. Opening it turns off selection on the host
        // activity, and closing it turns selection back on. The host must be a
        // TalrovelMultiFileSelectActivity for the casts to succeed.
        DialogUtil.setDrawerListenerCompat(drawerLayout, new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                final Activity activity = getActivity();
                InputMethodManager inputMethodManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != inputMethodManager) {
                    inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ((TalrovelMultiFileSelectActivity) getActivity()).setSelectable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                ((TalrovelMultiFileSelectActivity) getActivity()).setSelectable(true);
            }
        });
    }

    @Override
    public void onHasSearchResult(ArrayList<TalrovelDocument> documents) {
        updateDocuments(documents);
        updateActionBar();

        Drawable drawable = DialogUtil.getDrawableCompat(getActivity(),
                R.drawable.talrovel_ic_search_inupt, getActivity().getTheme());
        drawerButton.setImageDrawable(drawable);
        hasSearchResult = true;
    }

    @Override
    public void onReleaseSearch() {
        // Restores the full list by running a new file search rather than reusing the earlier
        // documents.
        loadDocuments();
        Drawable drawable = DialogUtil.getDrawableCompat(getActivity(),
                R.drawable.talrovel_ic_search, getActivity().getTheme());
        drawerButton.setImageDrawable(drawable);
        hasSearchResult = false;
    }

    private void setupButtons() {
        drawerButton = (ImageButton) rootView.findViewById(R.id.drawer_button);
        drawerButton.setImageResource(R.drawable.talrovel_ic_search);
        drawerButton.setEnabled(true);
        drawerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        reloadButton = (ImageButton) rootView.findViewById(R.id.reload_button);
        reloadButton.setEnabled(true);
        reloadButton.setImageResource(R.drawable.talrovel_ic_refresh);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While search hits are shown, reload first shows a confirmation dialog tagged
                // reload_confirm_dialog. Its positive button reloads and clears the search form in
                // onPositiveClicked.
                if (hasSearchResult) {
                    showErrorDialog("reload_confirm_dialog");
                } else {
                    loadDocuments();
                }
            }
        });
    }

    /**
     * Selection is cleared before the list is swapped, because the adapter's selection holds row
     * indices. onComplete resolves those indices against the current list, so stale ones would
     * point at other rows.
     */
    private void updateDocuments(ArrayList<TalrovelDocument> documents) {
        this.documents = documents;
        if (adapter != null) {
            adapter.clearSelection();
        }
        updateAdapter();
        drawerLayout.closeDrawers();
    }

    /**
     * The argument becomes the dialog tag, which onPositiveClicked uses to choose the action.
     */
    private void showErrorDialog(String confirmDialog) {
        DialogHelper.showConfirmDialogWithNegative(this.getFragmentManager(), this,
                getString(R.string.talrovel_dialog_title_error),
                getString(R.string.talrovel_error_reloadsuccess), getString(R.string.talrovel_dialog_ok),
                getString(R.string.talrovel_dialog_cancel_message), confirmDialog);
    }

    @Override
    public void onCancelClicked(String tag) {
        AppLog.logInfo(TAG, "onCancelClicked()" + tag);
        // loadTask is set by loadDocuments, which onCreate calls before any progress dialog can
        // appear.
        loadTask.cancel(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation from saved state, dialogs restored by the fragment manager are
        // dismissed before the new search shows its own progress dialog.
        if (savedInstanceState != null) {
            DialogHelper.dismissForciblyDialog(this.getFragmentManager());
        }
        // onCreateView calls equals on this value, so the intent must carry the FILE_SEARCH_TYPE
        // extra.
        searchType = (FileSearchType) getActivity().getIntent().getSerializableExtra("FILE_SEARCH_TYPE");
        // The search starts before onCreateView builds the views. Its hits are bound to the list
        // when onFound runs.
        loadDocuments();
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelDocumentFileSelectFragment-CreateView");
        rootView = inflater.inflate(R.layout.talrovel_document_file_select_fragment, container, false);
        // Only DOCUMENT and OTHER set a title; any other type keeps the activity's existing title.
        if (searchType.equals(FileSearchType.DOCUMENT)) {
            getActivity().setTitle(R.string.talrovel_searchtype_docx);
        } else if (searchType.equals(FileSearchType.OTHER)) {
            getActivity().setTitle(R.string.talrovel_searchtype_other);
        }
        reloadView();
        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running import and search so their callbacks do not act on a destroyed
        // fragment.
        importer.cancelImportTask();
        if (loadTask != null) {
            loadTask.cancelSearch();
        }
    }

    @Override
    public void onMediaEject() {
        // Unlike onMediaMounted, this clears the selection first, then searches again and rebuilds
        // the views.
        if (adapter != null) {
            adapter.clearSelection();
        }
        loadDocuments();
        reloadView();
    }

    @Override
    public void onComplete() {
        // The adapter's selected row indices are turned into file paths. The importer then
        // receives positions into that path list: for selected rows {2, 5} the paths are [p2, p5]
        // and the selection is [0, 1]. With nothing selected, no import starts.
        Collection<Integer> items = adapter.getSelectedItems();
        if (!items.isEmpty()) {
            ArrayList<String> paths = new ArrayList<String>();
            for (Integer selectedindex : items) {
                paths.add(adapter.getItem(selectedindex).getPath());
            }
            LinkedList<Integer> selection = new LinkedList<Integer>();
            for (int i = 0; i < paths.size(); i++) {
                selection.add(i);
            }
            // The progress dialog stays up until importCallback dismisses it on success or
            // failure.
            showProgressDialog();
            importer.startImportSelected(selection, importCallback, paths);
        }
    }

    @Override
    public void onMediaMounted() {
        loadDocuments();
        reloadView();
    }

    /**
     * Resets the search state and icon, then starts a fresh search behind a progress dialog.
     * drawerButton is null when this runs from onCreate, before the views exist.
     */
    public void loadDocuments() {
        AppLog.logInfo(TAG, "refreshList");
        hasSearchResult = false;
        if (drawerButton != null) {
            drawerButton.setImageResource(R.drawable.talrovel_ic_search);
        }
        showProgressDialog();

        loadTask = new SearchFileListTask(getActivity().getApplicationContext(),
                new SearchFileListTask.SearchListener() {

                    @Override
                    public void onFound(SearchFileListTask.SearchResult result) {
                        dismissProgressDialog();
                        // Hits are ordered by display path using String.compareTo, which is
                        // case-sensitive and lexicographic, so "A/x" comes before "a/x" and "a/b"
                        // before "b".
                        Collections.sort(result.getDocuments(), new Comparator<TalrovelDocument>() {

                            @Override
                            public int compare(TalrovelDocument lhs, TalrovelDocument rhs) {
                                return lhs.getDisplayPath().compareTo(rhs.getDisplayPath());
                            }
                        });
                        documents = result.getDocuments();
                        // displayDocuments is the same list object as documents, so the search
                        // drawer and the adapter share one list.
                        displayDocuments = documents;
                        searchFragment.setDocuments(displayDocuments);
                        searchFragment.setSearchEnabled(true);
                        updateAdapter();
                    }

                    @Override
                    public void onNoResults() {
                        dismissProgressDialog();
                        DialogHelper.showConfirmDialog(getFragmentManager(), TalrovelDocumentFileSelectFragment.this,
                                getString(R.string.talrovel_dialog_title_error),
                                getString(R.string.talrovel_does_not_exsit),
                                getString(R.string.talrovel_success_quit), "FILE_NOTHING_ERROR_DIALOG");
                    }

                    @Override
                    public void onPartialResult(SearchFileListTask.SearchResult result) {
                        // A partial result closes the activity with a slide-out transition, and
                        // the result is not shown. A search cancelled by onDestroy ends here after
                        // the fragment is detached.
                        if (!isAdded()) {
                            return;
                        }
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.talrovel_slide_in_left, R.anim.talrovel_slide_out_right);
                    }
                }, searchType, null);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The confirm button is enabled only when at least one row is selected; before the adapter
     * exists, the count is 0.
     */
    private void updateActionBar() {
        int count = 0;
        if (null != adapter) {
            count = adapter.getSelectedCount();
        }
        ((TalrovelMultiFileSelectActivity) getActivity()).setConfirmButtonEnabled(count > 0);
    }

    @Override
    public void onPositiveClicked(String tag) {
        if ("FILE_NOTHING_ERROR_DIALOG".equals(tag)) {
            getActivity().finish();
            return;
        } else if ("FILE_ADD_FAILURE_ERROR_DIALOG".equals(tag)) {
            // Both fields are null until an import has failed, so this tag does nothing before
            // that.
            if (importResults == null && pendingItems == null) {
                return;
            }
            // Stored error results are shown first, one per click. Once they are used up, the
            // pending batches are imported again through the same callback. When both are empty,
            // the imported-file list opens and the activity finishes with RESULT_OK.
            if (!importResults.isEmpty()) {
                importNextResult();
            } else if (!pendingItems.isEmpty()) {
                DialogHelper.showIndeterminateProgress(this.getFragmentManager());
                importer.startImport(importCallback, pendingItems);
            } else {
                final Intent intent = new Intent(getActivity().getApplicationContext(),
                        TalrovelImportedFileListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dismissProgressDialog();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else if ("reload_confirm_dialog".equals(tag)) {
            // The search form is reset after the reload starts, so the drawer no longer shows the
            // old query.
            loadDocuments();
            searchFragment.resetForm();
        }
    }

    /**
     * Every negative button is a no-op here; cancelling the reload confirmation keeps the current
     * search hits.
     */
    @Override
    public void onNegativeClicked(String tag) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNotifyChanged() {
        // Called by the adapter when its selection changes, so the confirm button and counts
        // follow each check or uncheck.
        updateActionBar();
        updateCounts(adapter.countFiles(), adapter.getSelectedCount());
    }

    /**
     * ファイルインポート結果の終了コールバック
     */
    private final FileImportTask.ImportFinishCallback importCallback = new FileImportTask.ImportFinishCallback() {
        @Override
        public void onImported() {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing imported-file list activity in the task
            // and clears activities above it. This activity then finishes with RESULT_OK.
            final Intent intent = new Intent(getActivity().getApplicationContext(),
                    TalrovelImportedFileListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            dismissProgressDialog();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onFailed(ArrayList<ImportBatch> pendingItems,
                             ArrayList<ImportResults> importResults) {
            // The result is set to RESULT_CANCELED before the errors are walked. Only the final
            // branch of onPositiveClicked changes it back to RESULT_OK.
            dismissProgressDialog();
            getActivity().setResult(Activity.RESULT_CANCELED);
            TalrovelDocumentFileSelectFragment.this.pendingItems = pendingItems;
            TalrovelDocumentFileSelectFragment.this.importResults = importResults;
            importNextResult();
        }
    };

    /**
     * Shows the first stored error result and removes it first, so each later call moves on to the
     * next. An empty or null list shows nothing.
     */
    private void importNextResult() {
        if (importResults == null) {
            return;
        }
        if (!importResults.isEmpty()) {
            final ImportResults result = importResults.get(0);
            final int pendingCount = removeImportResult(result);
            TalrovelHelper.showImportErrorDialog(result, getFragmentManager(), this, false, pendingCount);
        }
    }

    /**
     * インポート結果をリストから取り除く。
     */
    private int removeImportResult(ImportResults result) {
        int pendingCount = 0;
        if (importResults == null || importResults.size() == 0) {
            return pendingCount;
        }
        // Matching uses reference equality, so every entry that is the same object is removed and
        // counted. For [r, s, r] and r, the list becomes [s] and 2 is returned.
        for (Iterator<ImportResults> iterator = importResults.iterator(); iterator.hasNext();) {
            final ImportResults importResult = iterator.next();
            if (result == importResult) {
                ++pendingCount;
                iterator.remove();
            }
        }
        return pendingCount;

    }
    private void showProgressDialog() {
        AppLog.logInfo(TAG, "showProgressDialog");
        DialogHelper.showIndeterminateProgress(this.getFragmentManager());
    }

}

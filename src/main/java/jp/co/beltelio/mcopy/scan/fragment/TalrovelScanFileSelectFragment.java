/*
 * Lists scanned documents so the user can pick some to import, then imports them and reports any
 * failures one dialog at a time. onCreate starts a background scan through refreshList; its
 * onLoaded callback stores the result, feeds the search fragment and builds the list adapter
 * through showScanResult. Search results replace the list through showDocuments, and releasing the
 * search rescans. onComplete imports the checked documents. importListener either opens the
 * imported-file list or stores pendingItems and importResults. onPositiveClicked then steps
 * through those stored lists. Storage eject and mount events rescan and rebuild the views.
 */
package jp.co.beltelio.mcopy.scan.fragment;

import android.app.Activity;
import android.app.FragmentManager;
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ListView;

import app.file.DocumentFileOperator;
import app.scan.adapter.ScanFileListAdapter;
import app.scan.adapter.ScanFileListBaseAdapter;
import app.filetask.FileImportTask;
import app.filetask.ScanFilesTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.model.ImportBatch;
import app.scan.callbacks.ScanProgressCallback;
import app.talrovel.search.SearchFragment;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.DialogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;
import jp.co.beltelio.mcopy.print.fragment.TalrovelBaseFileSelectFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelScanFileSelectFragment extends TalrovelBaseFileSelectFragment implements ScanProgressCallback, BaseTalrovelDialogFragment.OnDialogButtonListener, ScanFileListBaseAdapter.NotifyListener, SearchFragment.SearchListener
{
    private static final String TAG = AppLog.formatTag("TalrovelScanFileSelectFragment");
    private ListView listView;
    private ImageButton menuButton;
    private ScanFileListAdapter adapter = null;
    private DrawerLayout drawerLayout;
    private SearchFragment searchFragment;

    /**
     * One operator serves the scan task, both import calls and the empty-result check in onLoaded,
     * and onDestroy cancels its import task.
     */
    private final DocumentFileOperator importManager = new DocumentFileOperator();
    /**
     * The documents from the latest scan, which are also handed to the search fragment as the set
     * it searches.
     */
    private ArrayList<TalrovelDocument> documents;
    /**
     * Import batches handed back by a failed import; a positive click on the failure dialog can
     * start them again once every stored result has been shown.
     */
    private ArrayList<ImportBatch> pendingItems;
    /**
     * Failure results still waiting to be shown. showNextImportResult takes them from the front,
     * one at a time.
     */
    private ArrayList<ImportResults> importResults;
    /**
     * Holds the last finished scan. A non-null value lets initViews rebuild the list without
     * scanning again.
     */
    private ScanFilesTask.ScanResult loadResult;

    /**
     * Shared by onComplete and the retry in onPositiveClicked, so both import paths end the same
     * way.
     */
    private final FileImportTask.ImportFinishCallback importListener = new FileImportTask.ImportFinishCallback()
    {
        @Override
        public void onImported()
        {
            Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelImportedFileListActivity.class);
            // CLEAR_TOP removes any activities above an existing instance of the list activity,
            // instead of stacking a second copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            dismissProgressDialog();
            // The result is set before finish so that the calling activity receives RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

        }

        @Override
        public void onFailed(ArrayList<ImportBatch> pendingItems, ArrayList<ImportResults> importResults)
        {
            dismissProgressDialog();
            getActivity().setResult(Activity.RESULT_CANCELED);
            // Both lists are kept in fields because the failure dialogs are shown one per positive
            // click, across several callbacks.
            TalrovelScanFileSelectFragment.this.pendingItems = pendingItems;
            TalrovelScanFileSelectFragment.this.importResults = importResults;
            showNextImportResult();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs only when saved state exists, that is after a recreation. A fresh scan with
        // its own progress dialog starts on the next line.
        if (savedInstanceState != null) DialogHelper.dismissForciblyDialog(getFragmentManager());
        // The scan starts before onCreateView has built the list. onLoaded later relies on
        // searchFragment, listView and the adapter views being in place.
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppLog.logInfo(TAG, "TalrovelScanFileSelectFragment-CreateView");
        rootView = inflater.inflate(R.layout.fragment_talrovel_scan_file_select, container, false);
        getActivity().setTitle(R.string.talrovel_scan_file_select_title);
        initViews();
        return rootView;
    }

    @Override
    public void findViews()
    {
        super.findViews();
        // This screen shows only the footer row and hides the selection and file-operator rows,
        // which the base layout shares with other screens.
        rootView.findViewById(R.id.footer_area_row_ll).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.docs_select_ll).setVisibility(View.GONE);
        rootView.findViewById(R.id.file_operator_ll).setVisibility(View.GONE);

        listView = rootView.findViewById(R.id.document_select_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                AppLog.logInfo(TAG, "onScroll " + String.format("firstVisibleItem=>%d visibleItemCount=>%d totalItemCount=>%d", firstVisibleItem, visibleItemCount, totalItemCount));
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch (scrollState)
                {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        //指の動きでは、スクロールしていない
                        AppLog.logInfo(TAG, "スクロールしていない OnScrollListener.SCROLL_STATE_IDLE");
                        // When scrolling stops, full rows come back and the list is redrawn, so
                        // rows that were bound in icon-only mode get their details.
                        adapter.setIconsOnly(false);
                        adapter.notifyDataSetChanged();
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        //指の動きに応じて、スクロール中
                        AppLog.logInfo(TAG, "スクロール中 OnScrollListener.SCROLL_STATE_TOUCH_SCROLL");
                        // Touch scrolling turns icon-only mode on without a redraw. A fling leaves
                        // the mode as it was, so it stays on until the list goes idle.
                        adapter.setIconsOnly(true);
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        AppLog.logInfo(TAG, "はじいたとき OnScrollListener.SCROLL_STATE_FLING");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public String getLogName()
    {
        return "TalrovelScanFileSelectFragment";
    }

    /**
     * Called from onCreateView and again after storage events. When a scan has already finished,
     * the list is rebuilt from loadResult instead of waiting for a new scan.
     */
    private void initViews()
    {
        findViews();
        setupSearchFragment();
        if (loadResult != null)
        {
            showScanResult();
            adapter.setIconsOnly(false);
        }
        updateBottomBtnState();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        importManager.cancelImportTask();
    }

    /**
     * The confirm button is enabled only when an adapter exists and at least one row is checked.
     * The cast means the host activity must be a TalrovelMultiFileSelectActivity.
     */
    private void updateBottomBtnState()
    {
        boolean enableBtn = false;
        if (adapter != null)
        {
            int selectedCount = adapter.getSelectedCount();
            enableBtn = selectedCount > 0;
        }

        ((TalrovelMultiFileSelectActivity) getActivity()).setConfirmButtonEnabled(enableBtn);
    }


    /**
     * Hides the soft keyboard as soon as the drawer starts to slide. Row selection in the host
     * activity is turned off while the drawer is open and back on when it closes.
     */
    private void setupDrawer()
    {
        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        DialogUtil.setDrawerListenerCompat(drawerLayout, new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, so the keyboard is hidden only when a manager
                // exists.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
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

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

    }

    private void setupMenuButton()
    {
        menuButton = rootView.findViewById(R.id.base_hamburger);
        menuButton.setImageResource(R.drawable.baseline_view_headline_24);
        menuButton.setEnabled(true);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // START is the left edge in left-to-right layouts and the right edge in
                // right-to-left ones.
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    private void setupSearchFragment()
    {
        FragmentManager fragmentManager = getFragmentManager();
        // One search fragment serves every rebuild of the views; it also survives a recreation.
        searchFragment = (SearchFragment) fragmentManager.findFragmentById(R.id.search_container);
        if (searchFragment == null)
        {
            searchFragment = new SearchFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.search_container, searchFragment)
                    .commit();
        }
        // The listener is registered again on every call, so a reused instance found in the
        // fragment manager reports to this fragment.
        searchFragment.setSearchListener(TalrovelScanFileSelectFragment.this);
        searchFragment.setShowAdvanced(false);
        // The drawer and the menu button are set up only here, so code that touches them must run
        // after this method.
        setupDrawer();
        setupMenuButton();
    }

    /**
     * Puts the plain menu icon back, since a search result swaps it, then scans on the thread pool
     * executor so the scan can run alongside other AsyncTasks instead of queuing on the serial
     * default.
     */
    public void refreshList()
    {
        AppLog.logInfo(TAG, "refreshList");
        if (menuButton != null)
        {
            Drawable drawable = DialogUtil.getDrawableCompat(getActivity(), R.drawable.baseline_view_headline_24, getActivity().getTheme());
            menuButton.setImageDrawable(drawable);
        }
        showProgressDialog();
        ScanFilesTask scanFilesTask = new ScanFilesTask(importManager, new ScanFilesTask.ScanListener()
        {
            @Override
            public void onLoaded(ScanFilesTask.ScanResult result)
            {
                loadResult = result;
                // The cast holds only if the scan returns an ArrayList; any other collection type
                // would throw ClassCastException here.
                documents = (ArrayList<TalrovelDocument>) loadResult.getDocuments();
                searchFragment.setDocuments(documents);
                searchFragment.setSearchEnabled(true);
                showScanResult();
                dismissProgressDialog();
                // When the operator's filtered listing is empty, this dialog is shown; its
                // positive button finishes the activity in onPositiveClicked.
                if (importManager.listDocumentsWithFilter().size() == 0)
                    DialogHelper.showConfirmDialog(getFragmentManager(), TalrovelScanFileSelectFragment.this, getString(R.string.file_nothing_error_title), getString(R.string.file_nothing_error_message), getString(R.string.file_nothing_error_confirm_text), "FILE_NOTHING_ERROR_DIALOG");
            }

            @Override
            public void onFinish()
            {
                // Dismissing here as well clears the progress dialog on a path where onLoaded is
                // not called.
                dismissProgressDialog();
            }
        });
        scanFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReleaseSearch()
    {
        // Releasing a search runs a full rescan rather than reusing the previous list, so the list
        // shows current storage contents.
        refreshList();
        Drawable drawable = DialogUtil.getDrawableCompat(getActivity(), R.drawable.baseline_view_headline_24, getActivity().getTheme());
        menuButton.setImageDrawable(drawable);
    }

    @Override
    public void onPositiveClicked(String tag)
    {
        // Each branch is chosen by the tag of the dialog that was clicked.
        if("FILE_NOTHING_ERROR_DIALOG".equals(tag))
        {
            this.getActivity().finish();
        }
        else if ("SD_EJECT_DIALOG".equals(tag))
        {
            // Yes on the eject prompt moves saving to internal storage, drops the checked rows,
            // rescans and rebuilds the views.
            AppBean.getInstance().switchToInternalStorage();
            if (adapter != null) adapter.uncheckAll();
            refreshList();
            initViews();
        }
        else if ("FILE_ADD_FAILURE_ERROR_DIALOG".equals(tag))
        {
            // Both lists null means no failed import is in progress, so the click is ignored.
            if (importResults == null && pendingItems == null)
            {
                return;
            }
            else if (importResults == null || !importResults.isEmpty())
            {
                showNextImportResult();
                return;
            }
            else if (!pendingItems.isEmpty())
            {
                DialogHelper.showIndeterminateProgress(getFragmentManager());
                importManager.startImport(importListener, pendingItems);
                return;
            }
            // Once results and batches are both used up, this ends like a successful import.
            Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelImportedFileListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            dismissProgressDialog();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onNegativeClicked(String tag)
    {
        // No on the eject prompt keeps the storage setting and only rescans and rebuilds the
        // views.
        if ("SD_EJECT_DIALOG".equals(tag))
        {
            refreshList();
            initViews();
        }
    }

    @Override
    public void onMediaEject()
    {
        // The prompt appears only when scans are saved to the SD card; otherwise the eject is
        // ignored.
        if (AppBean.getInstance().isScanSaveToSdCard())
        {
            DialogHelper.showConfirmDialogWithNegative(getFragmentManager(), this,
                    null,
                    getString(R.string.sd_eject_error_msg),
                    getString(R.string.yes_btn_text),
                    getString(R.string.no_btn_text), "SD_EJECT_DIALOG");
        }
    }

    @Override
    public void onMediaMounted()
    {
        // Any open confirm dialog tagged CONFIRM_DIALOG_TAG is closed before the rescan.
        DialogHelper.dismissDialog(getFragmentManager(), "CONFIRM_DIALOG_TAG");
        refreshList();
        initViews();
    }

    /** 取り込み指定イメージ取込 */
    @Override
    public void onComplete()
    {
        // Collects the paths of the checked documents. With nothing checked, the method does
        // nothing and no progress dialog appears.
        Collection<TalrovelDocument> docs = adapter.getSelectedDocuments();
        if (!docs.isEmpty())
        {
            ArrayList<String> filePaths = new ArrayList<>();
            for (TalrovelDocument doc : docs)
                filePaths.add(doc.getPath());
            // Indices 0 to n-1 that run parallel to filePaths; three selected documents give [0, 1,
            // 2].
            LinkedList<Integer> indices = new LinkedList<>();
            for (int i = 0; i < filePaths.size(); i++)
                indices.add(i);
            showProgressDialog();
            importManager.startImportSelected(indices, importListener, filePaths);
        }
    }

    @Override
    public void onHasSearchResult(ArrayList<TalrovelDocument> documentList)
    {
        // showDocuments clears every checkbox, so a new search result always starts with nothing
        // selected.
        showDocuments(documentList);
        updateBottomBtnState();
        // The menu button shows a different icon while search results are listed. refreshList and
        // onReleaseSearch put the plain icon back.
        Drawable drawable = DialogUtil.getDrawableCompat(getActivity(), R.drawable.baseline_dialogs_24, getActivity().getTheme());
        menuButton.setImageDrawable(drawable);
    }

    @Override
    public void onNotifyChanged()
    {
        updateBottomBtnState();
        // Keeps the counts and the confirm button in step with each checkbox change that the
        // adapter reports.
        updateCounts(adapter.countActive(), adapter.getSelectedCount());
    }

    /**
     * Reuses the adapter when one exists. Unlike showScanResult, it never calls setFragment and
     * never enables or disables the menu, and it closes any open drawer.
     */
    private void showDocuments(ArrayList<TalrovelDocument> documents)
    {
        if (adapter == null)
        {
            adapter = new ScanFileListAdapter(TalrovelScanFileSelectFragment.this, rootView.getContext(), documents);
        }
        else
        {
            adapter.setDocuments(documents);
        }
        adapter.uncheckAll();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        updateCounts(adapter.countActive(), adapter.getSelectedCount());
        drawerLayout.closeDrawers();
    }

    private void showScanResult()
    {
        if (adapter == null)
        {
            // setFragment is called only when the adapter is first created; later scans just swap
            // its documents.
            adapter = new ScanFileListAdapter(TalrovelScanFileSelectFragment.this, rootView.getContext(), loadResult.getDocuments());
            adapter.setFragment(this);
        }
        else
        {
            adapter.setDocuments(loadResult.getDocuments());
        }
        // Every rescan clears the selection, so checked rows never carry over from an earlier
        // scan.
        adapter.uncheckAll();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        updateCounts(adapter.countActive(), adapter.getSelectedCount());
        // An empty scan disables the menu button and the drawer, so the search cannot be opened
        // when there is nothing to search.
        if (adapter.getDocuments().isEmpty())
        {
            menuButton.setEnabled(false);
            drawerLayout.setEnabled(false);
        }
        else
        {
            drawerLayout.setEnabled(true);
            menuButton.setEnabled(true);
        }
    }

    // Removes every entry identical to the given result and returns how many were removed
    private int removeImportResult(ImportResults importResult)
    {
        if (importResults == null || importResults.size() == 0)
            return 0;
        int removeFileCount = 0;
        Iterator<ImportResults> iter = importResults.iterator();
        while (iter.hasNext()) {
            ImportResults curResult = iter.next();
            // Matching uses == (the same object), not equals. For example, [A, B, A] with A
            // removes 2 entries and leaves [B].
            if (curResult == importResult) {
                iter.remove();
                removeFileCount++;
            }
        }
        return removeFileCount;
    }

    private void showNextImportResult()
    {
        // Null results do nothing here; an empty list also shows nothing.
        if(importResults == null)return;
        if (!importResults.isEmpty())
        {
            ImportResults importResult = importResults.get(0);
            // The removal count is worked out as an argument before the dialog call, so the list
            // has already shrunk when the dialog opens, and the count tells how many identical
            // entries the dialog covers.
            TalrovelHelper.showImportErrorDialog(importResult, getFragmentManager(), this, false, removeImportResult(importResult));
        }
    }

    private void showProgressDialog()
    {
        AppLog.logInfo(TAG, "showProgressDialog");
        // The progress dialog is shown through the fragment manager, and dismissProgressDialog
        // closes it the same way.
        DialogHelper.showIndeterminateProgress(getFragmentManager());
    }

    private void dismissProgressDialog()
    {
        AppLog.logInfo(TAG, "dismissProgressDialog");
        DialogHelper.dismissProgressDialog(getFragmentManager());
    }
}

/*
 * Lists the documents of one gallery bucket in a grid, lets the user select several, and imports
 * the selected files. onCreate reads the search type and bucket from the intent and starts a
 * SearchFileListTask. Its results become `documents`, which bindGridAdapter pushes into the grid
 * adapter. Sorting, drawer search results and media mount or eject events each replace `documents`
 * and rebind the grid, and each clears the selection. onComplete turns the selected positions into
 * file paths for DocumentFileOperator. A failed import leaves `pendingItems` and `importResults`
 * behind, which the error dialogs work through one at a time until the pending batches are retried
 * or the screen is left.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.file.DocumentFileOperator;
import app.filetask.FileImportTask;
import app.filetask.SearchFileListTask;
import app.filetask.SortDocumentsTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.talrovel.dialog.NotEligibleForPrintWarningDialog;
import app.model.ImportBatch;
import app.model.PrintableSizeCache;
import app.model.ThumbnailCellSize;
import app.talrovel.search.SearchFragment;
import app.adapter.talrovel.TalrovelGalleryFileListAdapter;
import app.scan.callbacks.ScanProgressCallback;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.DialogUtil;
import app.util.FileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.PreviewType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.app.SortType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelFragmentProgressDialogWithCancel;
import jp.co.beltelio.mcopy.ui.views.AnimatingRelativeLayout;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

/**
 * Serves as the listener for every dialog it opens, and the callbacks tell those dialogs apart by
 * the identifier string passed when each dialog was shown.
 */
public class TalrovelGalleryFileSelectFragment extends TalrovelBaseFileSelectFragment
        implements ScanProgressCallback, BaseTalrovelDialogFragment.OnDialogButtonListener,
        BaseTalrovelDialogFragment.OnDialogCancelListener,
        TalrovelFragmentProgressDialogWithCancel.CancelListener, SearchFragment.SearchListener {
    /**
     * Also used as the fragment-manager tag when the not-eligible warning dialog is shown.
     */
    private static final String LOG_TAG = AppLog.formatTag("TalrovelGalleryFileSelectFragment");

    /**
     * These toolbar buttons reuse the edit, send and preview view ids: edit becomes the sort
     * button, send the reload button and preview the search drawer button, each with its own icon
     * set in code.
     */
    private ImageButton sortButton;
    private ImageButton drawerButton;
    private ImageButton reloadButton;
    private TextView dateLabel;
    private AnimatingRelativeLayout animatingLayout;
    private DrawerLayout drawerLayout;
    private SearchFragment searchFragment;
    private TextView messageView;

    private GridView gridView;
    private TalrovelGalleryFileListAdapter gridAdapter;
    /**
     * Supplies the thumbnail cell size, which sets both the grid column count and the adapter's
     * cell size.
     */
    private ThumbnailCellSize layoutHelper;

    /**
     * These three come from the launching intent and are passed unchanged to every
     * SearchFileListTask.
     */
    private FileSearchType fileSearchType;
    private String selectedBucketId;
    private String selectedBucketName;

    /**
     * Only the search callbacks assign this. They set it to the same list as `documents`, and it
     * is handed to the search drawer as the set it searches within.
     */
    private ArrayList<TalrovelDocument> sortedDocuments;
    /**
     * The list the grid currently shows; grid positions from clicks index straight into it.
     */
    private ArrayList<TalrovelDocument> documents;
    /**
     * The most recently started search; the progress dialog's cancel and onDestroy both cancel it.
     */
    private SearchFileListTask searchTask;

    private final DocumentFileOperator fileImporter = new DocumentFileOperator();

    private int firstVisiblePosition = 0;
    /**
     * Only pendingPosition gets INVALID_POSITION. scrollState starts at the default 0, which is
     * SCROLL_STATE_IDLE, so onScroll ignores calls until a real scroll state change arrives.
     * pendingPosition holds the cell awaiting an answer to the not-eligible warning.
     */
    private int scrollState,pendingPosition = AbsListView.INVALID_POSITION;
    /**
     * Newest-first by default, which matches the sort_new icon that findViews puts on the sort
     * button.
     */
    private SortType sortType = SortType.DATEMODIFIED_DESC;
    /**
     * True while the grid shows a drawer search result; it makes the reload button ask for
     * confirmation first.
     */
    private boolean searchResultShown = false;
    /**
     * Both lists are filled by importCallback.onFailed. importResults is consumed one entry per
     * error dialog, and pendingItems is retried only once importResults is empty.
     */
    private ArrayList<ImportBatch> pendingItems;
    private ArrayList<ImportResults> importResults;

    /**
     * Shared by the first import in onComplete and by every retry, so all outcomes come back
     * through these two methods.
     */
    private final FileImportTask.ImportFinishCallback importCallback = new FileImportTask.ImportFinishCallback() {

        @Override
        public void onImported() {

            // CLEAR_TOP removes any activities above an existing imported-file list before this
            // screen finishes with RESULT_OK.
            Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelImportedFileListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            dismissDialog();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onFailed(ArrayList<ImportBatch> pendingItem, ArrayList<ImportResults> results) {
            dismissDialog();
            // RESULT_CANCELED is set now. The positive button of the last error dialog can still
            // change it to RESULT_OK if nothing is left pending.
            getActivity().setResult(Activity.RESULT_CANCELED);
            pendingItems = pendingItem;
            importResults = results;
            showImportResult();
        }
    };

    /**
     * Positions selected in the old list would point at the wrong items, so the selection is
     * cleared before rebinding. The drawer is closed because this path follows a drawer search or
     * a sort.
     */
    private void applyDocuments(ArrayList<TalrovelDocument> documents) {
        this.documents = documents;
        if (this.gridAdapter != null) {
            this.gridAdapter.clearSelection();
        }
        bindGridAdapter();
        drawerLayout.closeDrawers();
    }

    @Override
    public void onMediaEject() {
        if (gridAdapter != null) {
            gridAdapter.clearSelection();
        }
        refreshSearchList();
        initializeViews();
    }

    /**
     * Order matters: bindGridAdapter touches the grid, the reload and drawer buttons and the
     * drawer layout. findViews and setupSearchFragment must assign those first, and rootView must
     * already be inflated.
     */
    private void initializeViews() {
        findViews();
        setupSearchFragment();

        // `documents` stays null until the first search reports back, so the grid is bound later
        // by that callback.
        if (documents != null) {
            bindGridAdapter();
        }

        updateSelectionState();
        showMessageAfterLayout();
    }

    @Override
    public void onComplete() {
        // The adapter must already exist. Selected grid positions are mapped to paths; for
        // example, selections {4, 9} give the paths of items 4 and 9.
        Collection<Integer> selectedItems = gridAdapter.getSelectedItems();
        updateSelectionState();
        if (selectedItems.isEmpty()) {
            return;
        }

        ArrayList<String> filePaths = new ArrayList<String>();
        for (Integer i : selectedItems) {
            String filePath = gridAdapter.getItem(i).getPath();
            filePaths.add(filePath);
        }

        // One index per path, in path order; three paths give [0, 1, 2].
        LinkedList<Integer> indexes = new LinkedList<Integer>();
        for (int i = 0; i < filePaths.size(); i++) {
            indexes.add(i);
        }

        showImportProgress();

        fileImporter.startImportSelected(indexes, importCallback, filePaths);
    }

    @Override
    public void onMediaMounted() {
        refreshSearchList();
        initializeViews();
    }

    @Override
    public void onCancelClicked(String identifier) {
        AppLog.logInfo(LOG_TAG, "onCancelClicked()" + identifier);
        // Cancels the current search whatever the identifier, including the sort dialog's empty
        // one.
        searchTask.cancelSearch();
    }

    @Override
    public void onDialogCancel(String identifier) {
        AppLog.logInfo(LOG_TAG, "onCancel identifier : " + identifier);
        if ("NOT_ELIGIBLE_FOR_PRINT_WARNING_DIALOG".equals(identifier)) {
            // The user dismissed the warning, so the held position is dropped and that cell is
            // left as it is.
            pendingPosition = AbsListView.INVALID_POSITION;
        }
    }

    @Override
    public void onNegativeClicked(String identifier) {
        AppLog.logInfo(LOG_TAG, "onNegativeClicked identifier : " + identifier);
    }

    @Override
    public void onPositiveClicked(String identifier) {
        AppLog.logInfo(LOG_TAG, "onPositiveClicked identifier : " + identifier);

        // Shown when a search found nothing; confirming it closes the screen.
        if ("FILE_NOTHING_ERROR_DIALOG".equals(identifier)) {
            getActivity().finish();

        } else if ("FILE_ADD_FAILURE_ERROR_DIALOG".equals(identifier)) {

            // Both null means no import has failed yet, so there is nothing to continue.
            if ((importResults == null) && (pendingItems == null)) {
                return;
            }

            // An empty result list means every error dialog has been shown. What remains is either
            // retrying the pending batches or leaving the screen.
            if ((importResults != null) && importResults.isEmpty()) {

                if (!pendingItems.isEmpty()) {
                    DialogHelper.showIndeterminateProgress(getFragmentManager());
                    // The retry uses the same callback, so a further failure refills the two lists
                    // and shows the error dialogs again.
                    fileImporter.startImport(importCallback, pendingItems);
                    return;
                } else {

                    //保留分がない場合は画面を移動する
                    Intent intent;
                    // If the current directory tree holds no files, the main menu is opened;
                    // otherwise the imported-file list is opened.
                    if (FileHelper.isDirectoryTreeEmpty(new File(AppBean.getInstance().getCurrentDir()))) {
                        intent = new Intent(getActivity().getApplicationContext(),
                                TalrovelMainMenuActivity.class);
                    } else {
                        intent = new Intent(getActivity().getApplicationContext(),
                                TalrovelImportedFileListActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    dismissDialog();
                    getActivity().setResult(Activity.RESULT_OK);
                }
                // Reached only when nothing was pending, because the retry branch returns first.
                getActivity().finish();
            } else {
                // Error results remain, so the next one is shown; each positive press advances by
                // one result.
                showImportResult();
            }
        } else if ("NOT_ELIGIBLE_FOR_PRINT_WARNING_DIALOG".equals(identifier)) {

            // Looks up the held cell by a tag equal to its position as text. If it is not found, a
            // warning is logged and the selection is left unchanged.
            View selectedView = DialogHelper.findViewByTag(getActivity(), R.id.gallery_grid,
                    String.valueOf(pendingPosition));
            if (selectedView != null) {
                // This runs after the user has accepted the warning. It passes false where the
                // click handler passes true, then refreshes the confirm button and the counts.
                gridAdapter.toggleSelection(pendingPosition, selectedView, false);
                updateSelectionState();
                updateCounts(gridAdapter.getCount(), gridAdapter.getSelectedCount());
            } else {
                AppLog.logWarn(LOG_TAG, "getAbsListViewCell return null...");
            }
        } else if ("reload_confirm_dialog".equals(identifier)) {
            // A confirmed reload discards the drawer result: the full list is searched again and
            // the search form is reset.
            refreshSearchList();
            searchFragment.resetForm();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logInfo(LOG_TAG, "onConfigurationChanged");

        // The column count is recomputed from the fixed cell size for the new screen width.
        gridView.setNumColumns(DialogHelper.columnCount(rootView.getContext(), this.layoutHelper.getCellSize()));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // サイズキャッシュをクリア
        PrintableSizeCache.getInstance().clear();
        if (savedInstanceState != null) {
            // When the fragment is recreated, dialogs restored from saved state are dismissed so
            // they do not outlive the callbacks that opened them.
            DialogHelper.dismissForciblyDialog(getFragmentManager());
        }

        // Built here because onCreateView, which runs later, needs the cell size for the grid.
        layoutHelper = new ThumbnailCellSize(getActivity().getApplicationContext());

        Intent intent = getActivity().getIntent();
        // The extras must be read before refreshSearchList, because the search task is built from
        // them.
        this.fileSearchType = (FileSearchType) intent.getSerializableExtra("FILE_SEARCH_TYPE");
        this.selectedBucketId = intent.getStringExtra("INTENT_KEY_SELECTED_BUCKET_ID");
        this.selectedBucketName = intent.getStringExtra("INTENT_KEY_SELECTED_BUCKET_NAME");

        // The search starts before any view exists; refreshSearchList checks the drawer button for
        // null because of this.
        refreshSearchList();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(LOG_TAG, "TalrovelGalleryFileSelectFragment-CreateView");

        // rootView is inherited from the base class and must be set before initializeViews, since
        // every view lookup goes through it.
        this.rootView = inflater.inflate(R.layout.fragment_talrovel_gallery_file_select, container, false);

        getActivity().setTitle(this.selectedBucketName);

        initializeViews();

        return this.rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any running import and search are stopped. A cancelled search can still call back
        // through onPartialResult, which checks isAdded.
        fileImporter.cancelImportTask();
        if (searchTask != null) {
            searchTask.cancelSearch();
        }
    }

    @Override
    public void onHasSearchResult(ArrayList<TalrovelDocument> documents) {
        // 検索結果を表示
        applyDocuments(documents);

        Drawable drawable = DialogUtil.getDrawableCompat(getActivity(),R.drawable.talrovel_ic_search_inupt,getActivity().getTheme());
        drawerButton.setImageDrawable(drawable);

        searchResultShown = true;
    }

    @Override
    public void onReleaseSearch() {
        // refreshSearchList already resets the icon and the flag; the lines below set the same
        // values through the compat drawable helper.
        refreshSearchList();

        Drawable drawable = DialogUtil.getDrawableCompat(getActivity(),R.drawable.talrovel_ic_search,getActivity().getTheme());
        drawerButton.setImageDrawable(drawable);

        searchResultShown = false;
    }

    @Override
    public String getLogName() {
        return "TalrovelGalleryFileSelectFragment";
    }

    @Override
    public void findViews() {
        super.findViews();
        sortButton = (ImageButton) rootView.findViewById(R.id.edit_button);
        sortButton.setImageResource(R.drawable.talrovel_ic_sort_new);
        reloadButton = (ImageButton) rootView.findViewById(R.id.send_button);
        reloadButton.setImageResource(R.drawable.talrovel_ic_refresh);
        dateLabel = (TextView) rootView.findViewById(R.id.date_label);
        animatingLayout = (AnimatingRelativeLayout) rootView.findViewById(R.id.date_label_layout);

        messageView = (TextView) rootView.findViewById(R.id.message);
        // An empty listener still makes the message clickable, so taps on it are consumed and do
        // not reach the grid beneath.
        messageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        gridView = (GridView) rootView.findViewById(R.id.gallery_grid);
        gridView.setNumColumns(DialogHelper.columnCount(rootView.getContext(),this.layoutHelper.getCellSize()));
        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The limit is checked only when adding. With n items selected, n + 1 is checked,
                // so deselecting is never blocked.
                if (!gridAdapter.isSelected(position)) {
                    // 選択数の上限チェック
                    if (!TalrovelHelper.checkFileCountLimit(TalrovelGalleryFileSelectFragment.this,
                            gridAdapter.getSelectedCount() + 1)) {
                        return;
                    }
                }

                // When the toggle reports false, the not-eligible warning opens for that document.
                // Its position is kept in pendingPosition for onPositiveClicked or onDialogCancel.
                boolean isSelected = gridAdapter.toggleSelection(position, view, true);

                if (!isSelected) {
                    NotEligibleForPrintWarningDialog dialog = NotEligibleForPrintWarningDialog.newInstance(
                            documents.get(position).getPath(), "NOT_ELIGIBLE_FOR_PRINT_WARNING_DIALOG");
                    dialog.setTargetFragment(TalrovelGalleryFileSelectFragment.this, 0);
                    dialog.show(getFragmentManager(), LOG_TAG);
                    pendingPosition = position;
                } else {
                    updateSelectionState();
                    updateCounts(TalrovelGalleryFileSelectFragment.this.gridAdapter.getCount(), TalrovelGalleryFileSelectFragment.this.gridAdapter.getSelectedCount());
                }
            }
        });

        gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens a preview without touching the selection; returning true
                // stops a click from firing as well.
                TalrovelDocument document = documents.get(position);
                TalrovelHelper.openDocumentPreview(getActivity(), TalrovelGalleryFileSelectFragment.this, document,
                        PreviewType.Gallery_PREVIEW);
                return true;

            }
        });

        // These need gridView and the buttons found above, so they run last.
        setupScrollListener();
        setupSortMenu();
        setupReloadButton();
    }

    /**
     * Each call replaces the SearchFragment in the container with a new one; the listener and
     * options are set right after commit.
     */
    private void setupSearchFragment() {
        // The drawer and its button are set up from here, so they are rebuilt together with the
        // search fragment.
        searchFragment = new SearchFragment();
        getFragmentManager().beginTransaction().replace(R.id.gallery_search_container, searchFragment).commit();
        searchFragment.setSearchListener(this);
        searchFragment.setShowAdvanced(true);

        setupDrawer();
        setupDrawerButton();
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        DialogUtil.setDrawerListenerCompat(drawerLayout, new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // The keyboard is hidden on every slide event, so the search form's keyboard never
                // stays over the grid.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
            }

            // Selection in the host activity is disabled while the drawer is open and enabled
            // again when it closes. This cast, like the one in updateSelectionState, requires the
            // host to be TalrovelMultiFileSelectActivity.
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

    private void setupDrawerButton() {

        // Setup ImageButton for opening the search drawer
        drawerButton = (ImageButton) rootView.findViewById(R.id.preview_button);
        // Starts with the plain search icon and enabled; bindGridAdapter later disables it when
        // the list is empty.
        drawerButton.setImageResource(R.drawable.talrovel_ic_search);
        drawerButton.setEnabled(true);
        drawerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Runs a full search with the current sortType and leaves the unfiltered state. The null check
     * covers calls from onCreate before findViews has run.
     */
    public void refreshSearchList() {

        AppLog.logInfo(LOG_TAG, "refreshList");

        searchDocuments(sortType);

        // Reset the icon of search button
        if (drawerButton != null) {
            drawerButton.setImageResource(R.drawable.talrovel_ic_search);
        }

        searchResultShown = false;
    }

    private void bindGridAdapter() {

        // The adapter is created on the first bind and reused afterwards with the new list.
        // Clearing the selection is left to the callers.
        if (this.gridAdapter == null) {
            this.gridAdapter = new TalrovelGalleryFileListAdapter(rootView.getContext(), this.documents,
                    this.layoutHelper.getCellSize());
        } else {
            this.gridAdapter.setDocuments(this.documents);
        }

        updateSelectionState();
        gridView.setAdapter(this.gridAdapter);
        this.gridAdapter.notifyDataSetChanged();

        // With an empty list, reload, the search button and the drawer are all disabled; a single
        // document enables all three.
        reloadButton.setEnabled(!this.gridAdapter.getDocuments().isEmpty());
        if (this.gridAdapter.getDocuments().isEmpty()) {
            drawerButton.setEnabled(false);
            drawerLayout.setEnabled(false);
        } else {
            drawerLayout.setEnabled(true);
            drawerButton.setEnabled(true);
        }

        updateCounts(this.gridAdapter.getCount(), this.gridAdapter.getSelectedCount());



    }

    private void updateSelectionState() {
        int selected = 0;
        // Counts as zero before the first bind, so the host's confirm button stays disabled until
        // at least one cell is selected.
        if(gridAdapter != null) {
            selected = gridAdapter.getSelectedCount();
        }

        ((TalrovelMultiFileSelectActivity) getActivity()).setConfirmButtonEnabled(selected > 0);
    }

    private void setupSortMenu() {
        sortButton = (ImageButton) rootView.findViewById(R.id.edit_button);
        sortButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new popup is built on each press, and the item whose id maps to the current
                // sortType is checked.
                PopupMenu popup = new PopupMenu(getActivity(), sortButton);
                Menu menu = popup.getMenu();
                popup.getMenuInflater().inflate(R.menu.talrovel_menu_sort, menu);

                int menuItemCount = menu.size();
                for (int i = 0; i < menuItemCount; i++) {
                    MenuItem menuItem = menu.getItem(i);

                    int id = menuItem.getItemId();
                    if (sortType == SortType.fromId(id)) {
                        menuItem.setChecked(true);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        SortType type = SortType.fromId(item.getItemId());

                        // Choosing the active order does nothing. Otherwise the icon shows "new"
                        // for DATEMODIFIED_DESC and "old" for any other type.
                        if (sortType == type) {
                            return true;
                        }

                        sortType = type;

                        if (sortType == SortType.DATEMODIFIED_DESC) {
                            sortButton.setImageResource(R.drawable.talrovel_ic_sort_new);
                        } else {
                            sortButton.setImageResource(R.drawable.talrovel_ic_sort_old);
                        }

                        // Sorts whatever the grid shows, including a drawer search result;
                        // applyDocuments then clears the selection.
                        sortDocuments(sortType, documents);

                        return true;
                    }
                });

                showMenuIcons(popup);

                popup.show();
            }
        });
    }

    private void showMenuIcons(PopupMenu popup) {

        try {
            // Finds PopupMenu's private field named mPopup and calls setForceShowIcon(true) on it
            // so menu icons appear. If the field or method is missing, the exception is caught and
            // printed, and the menu opens without icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
                            boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupReloadButton() {
        reloadButton = (ImageButton) rootView.findViewById(R.id.send_button);
        reloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A reload would throw away the drawer result, so the user is asked first;
                // otherwise the list is searched again at once.
                if (searchResultShown) {
                    showConfirmDialog("reload_confirm_dialog");
                } else {
                    refreshSearchList();
                }
            }
        });
    }

    private void setupScrollListener() {

        // To display Fast Scroll when user touch item
        gridView.setFastScrollEnabled(false);

        // To display a label of current where user touch list
        // is grouped by date
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                gridView.setFastScrollEnabled(true);

                // Stored in a field so the delayed runnable and onScroll both see the latest
                // state.
                TalrovelGalleryFileSelectFragment.this.scrollState = scrollState;

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    // 1秒後に自動で消える
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // If scrolling resumed within that second, the label stays; the next
                            // idle state posts its own runnable.
                            if (TalrovelGalleryFileSelectFragment.this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                return;
                            }
                            animatingLayout.hideAnimated(true);
                            gridView.setFastScrollEnabled(false);
                        }
                    }, 1000);

                }
            }

            // The date label is updated only while scrolling, only while resumed, and only when a
            // different item reaches the top. Items are cast to TalrovelDocument, so the adapter must
            // hold documents.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                if (firstVisibleItem < 0) {
                    return;
                }

                // Calls made while idle, such as after a layout change, do not update the label.
                if (TalrovelGalleryFileSelectFragment.this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return;
                }

                // 起動中のみ処理
                if (!isResumed()) {
                    return;
                }

                // 別のアイテムが上に来ていたら日付ラベルを更新する
                if (firstVisiblePosition != firstVisibleItem) {
                    // Updating the label only when the top item changes avoids reformatting the
                    // date on every scroll frame.
                    firstVisiblePosition = firstVisibleItem;
                    TalrovelDocument doc = (TalrovelDocument) view
                            .getItemAtPosition(firstVisiblePosition);

                    // The pattern is rebuilt each time from the current default locale's short
                    // date format.
                    String datePattern = getDatePattern();
                    dateLabel.setText(doc.formatDate(datePattern));

                    if (!animatingLayout.isVisible()) {
                        animatingLayout.showAnimated(false);
                    }
                }
            }
        });
    }

    private String getDatePattern() {
        SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(
                SimpleDateFormat.SHORT, Locale.getDefault());
        return df.toPattern();
    }

    private void showConfirmDialog(String fragmentTag) {
        // The tag is returned as the identifier to onPositiveClicked, where
        // "reload_confirm_dialog" triggers the reload.
        DialogHelper.showConfirmDialogWithNegative(getFragmentManager(), this,
                getString(R.string.title_confirm), getString(R.string.message_reload_clears_search),
                getString(R.string.button_reload), getString(R.string.button_cancel), fragmentTag);
    }

    private void sortDocuments(SortType sortType, ArrayList<TalrovelDocument> documents) {
        // Its progress dialog uses an empty identifier. The sort runs on the thread pool, and
        // onSorted dismisses the dialog and shows the sorted list.
        DialogHelper.showProgressDialog(getFragmentManager(), this, AppBean.getContext().getString(R.string.loading_message),AppBean.getContext().getString(R.string.button_cancel),"");

        SortDocumentsTask task = new SortDocumentsTask(sortType, documents,
                new SortDocumentsTask.SortListener() {
                    @Override
                    public void onSorted(ArrayList<TalrovelDocument> sortedDocuments) {
                        dismissDialog();
                        applyDocuments(sortedDocuments);
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void searchDocuments(SortType sortType) {
        AppLog.logInfo(LOG_TAG, "refreshList");

        // The cancel button reports "DIALOG_TAG_CANCEL_SEARCH" to onCancelClicked, which stops
        // this task.
        DialogHelper.showProgressDialog(getFragmentManager(), this,
                AppBean.getContext().getString(R.string.loading_message), AppBean.getContext()
                        .getString(R.string.button_cancel), "DIALOG_TAG_CANCEL_SEARCH");

        this.searchTask = new SearchFileListTask(getActivity().getApplicationContext(),
                new SearchFileListTask.SearchListener() {
                    @Override
                    public void onNoResults() {
                        dismissDialog();
                        // ない場合はダイアログを表示して終了する
                        DialogHelper.showConfirmDialog(getFragmentManager(),
                                TalrovelGalleryFileSelectFragment.this,
                                getString(R.string.title_confirm),
                                getString(R.string.message_no_files_found),
                                getString(R.string.button_alert_ok),
                                "FILE_NOTHING_ERROR_DIALOG");
                    }

                    @Override
                    public void onFound(SearchFileListTask.SearchResult result) {
                        AppLog.logInfo(LOG_TAG, "onSuccessEventListener");

                        dismissDialog();

                        // The same list becomes both the grid's data and the drawer's search base,
                        // and searching is enabled once data exists.
                        documents = result.getDocuments();

                        sortedDocuments = documents;
                        searchFragment.setDocuments(sortedDocuments);
                        searchFragment.setSearchEnabled(true);

                        // Old selections refer to positions in the previous list, so they are
                        // dropped before rebinding.
                        if (gridAdapter != null) {
                            gridAdapter.clearSelection();
                        }
                        bindGridAdapter();
                    }

                    @Override
                    public void onPartialResult(SearchFileListTask.SearchResult result) {
                        AppLog.logInfo(LOG_TAG, "onCancelledEventListener");
                        // A search cancelled by onDestroy ends here after the fragment is detached.
                        if (!isAdded()) {
                            // Otherwise a partial result is handled exactly like a complete one.
                            return;
                        }

                        dismissDialog();

                        documents = result.getDocuments();
                        sortedDocuments = documents;
                        searchFragment.setDocuments(sortedDocuments);
                        searchFragment.setSearchEnabled(true);

                        if (gridAdapter != null) {
                            gridAdapter.clearSelection();
                        }
                        bindGridAdapter();
                    }
                }, fileSearchType, selectedBucketId, sortType);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        this.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void dismissDialog() {
        // Only the progress dialog is dismissed; confirm and error dialogs stay open.
        DialogHelper.dismissProgressDialog(getFragmentManager());
    }

    private void showImportResult() {

        // Shows the first remaining error. removeImportResult runs as an argument before the
        // dialog opens, so the list is already shorter when the user answers. For example, 3
        // results leave 2 after the first dialog and none after the third.
        if (importResults == null) {
            return;
        }

        if (!importResults.isEmpty()) {
            ImportResults result = importResults.get(0);
            TalrovelHelper.showImportErrorDialog(result, getFragmentManager(), this, false, removeImportResult(result));
        }
    }

    /**
     * Matches by identity, not equals, and returns how many entries were removed. This is normally
     * 1, since the result was taken from this same list.
     */
    private int removeImportResult(ImportResults importResult) {
        int removed = 0;
        if ((importResults == null) || (importResults.size() == 0)) {
            return removed;
        }

        for (Iterator<ImportResults> iterator = importResults.iterator(); iterator.hasNext();) {
            ImportResults next = iterator.next();

            if (next == importResult) {
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    private void showImportProgress() {
        DialogHelper.showIndeterminateProgress(getFragmentManager());
    }

    private void showMessageAfterLayout() {
        // The warning text depends on the service type. The listener fires on the first layout
        // pass after views are built, so the message appears once the screen is laid out.
        final int messageRes = AppBean.getInstance().getServiceType() == ServiceType.PLAIN_PAPER_PRINT
                ? R.string.message_small_image_warning_plain_paper : R.string.message_small_image_warning;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so later layout passes do not show the message again or post more
                // hide timers.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                messageView.setText(messageRes);

                messageView.setVisibility(View.VISIBLE);


                // 7秒で消える
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        messageView.setVisibility(View.GONE);
                    }
                }, 7000);
            }
        });
    }
}

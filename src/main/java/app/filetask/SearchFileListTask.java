/*
 * Runs a FileSearcher query with a given search type and optional sort order in the background and
 * reports the documents through a SearchResult to a listener. A non-empty result goes to onFound;
 * an empty result or an aborted search goes to onNoResults. When the task is cancelled, AsyncTask
 * calls onCancelled instead, which hands the listener the same SearchResult holding whatever was
 * set by then, or null documents. Both cancelSearch and doInBackground's finally block cancel the
 * searcher.
 */
package app.filetask;

import android.content.Context;
import android.os.AsyncTask;

import app.util.AppLog;

import java.util.ArrayList;

import app.util.FileSearcher;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.SortType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.exception.FileSearchAbortedException;

public class SearchFileListTask extends AsyncTask<Void, Void, Boolean> {
    public final Context context;
    /**
     * Created once in the constructor and filled in doInBackground; the same object reaches
     * onFound or onPartialResult.
     */
    public final SearchResult result;
    public final SearchListener listener;
    public final FileSearchType searchType;
    public final String query;

    public static final String TAG = AppLog.formatTag("SearchFileListTask");

    public final FileSearcher searcher;
    /**
     * Left null by the four-argument constructor and passed to search as is.
     */
    public SortType sortOrder;

    public SearchFileListTask(Context context, SearchListener listener, FileSearchType searchType, String query) {
        this.context = context;
        this.result = new SearchResult();
        this.searcher = new FileSearcher();
        this.listener = listener;
        this.searchType = searchType;
        this.query = query;
    }

    /**
     * Delegates to the four-argument constructor, then sets the sort order.
     */
    public SearchFileListTask(Context context, SearchListener listener, FileSearchType searchType, String query, SortType sortOrder) {
        this(context, listener, searchType, query);
        this.sortOrder = sortOrder;
    }

    @Override
    public void onPreExecute() {
        try{
            AppLog.logInfo(TAG, "SearchFileListTask start onPreExecute()");
        }finally {
            AppLog.logInfo(TAG, "SearchFileListTask end onPreExecute()");
        }
    }

    @Override
    public Boolean doInBackground(Void... nothing) {

        try {
            AppLog.logInfo(TAG, "mFileSearchType=>" + searchType);

            // If search throws FileSearchAbortedException, setDocuments is never reached and
            // documents stays null.
            result.setDocuments(searcher.search(context, searchType, query, sortOrder));
            return result.getDocuments().size() != 0;
        }catch(FileSearchAbortedException e){
            AppLog.logInfo(TAG, "mFileSearchType=>" + searchType);
            AppLog.logDebugWithError(TAG, "", e);
            // An aborted search is reported to the listener the same way as an empty one.
            return false;
        }finally {
            // Runs on every exit, including the abort path, so a cancellation that arrives during
            // the search also stops the searcher.
            if (isCancelled()) {
                searcher.cancel();
                AppLog.logInfo(TAG, "mFileSearcher is cancelled!");
            }
        }
    }

    public void cancelSearch(){
        AppLog.logInfo(TAG, "SearchFileListTask is being cancelled...");
        cancel(true);
        AppLog.logInfo(TAG, " " + isCancelled());
        searcher.cancel();
    }

    @Override
    public void onPostExecute(Boolean isCompleted) {
        AppLog.logInfo(TAG, "SearchFileListTask start onPostExecute()");
        try {
            if (listener != null) {
                if (isCompleted != false) {
                    listener.onFound(result);
                } else {
                    listener.onNoResults();
                }
            }
        }finally{
            AppLog.logInfo(TAG, "SearchFileListTask end onPostExecute()");
        }
    }

    @Override
    public void onCancelled() {
        AppLog.logInfo(TAG, "---onCancelled()---");

        //UIスレッドに結果通知
        listener.onPartialResult(result);
    }

    public interface SearchListener {
        void onNoResults();
        void onFound(SearchResult list);
        void onPartialResult(SearchResult result);
    }

    /**
     * documents stays null until doInBackground sets it.
     */
    public static class SearchResult {
        public ArrayList<TalrovelDocument> documents;

        public ArrayList<TalrovelDocument> getDocuments() {
            return documents;
        }

        public void setDocuments(ArrayList<TalrovelDocument> documents) {
            this.documents = documents;
        }
    }
}

/*
 * Collects DocumentInfo entries with a BucketSearcher in the background and reports them to a
 * listener on the UI thread. A non-empty list leads to onEntriesFound and an empty one to
 * onNoEntries. If the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, and
 * the listener gets whatever entries holds through onPartialResult. cancelSearch stops both the
 * AsyncTask and the searcher.
 */
package app.filetask;

import android.content.Context;
import android.os.AsyncTask;

import app.util.AppLog;

import java.util.ArrayList;

import app.file.DocumentInfo;
import app.util.BucketSearcher;

public class SearchBucketEntryTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = AppLog.formatTag("SearchBucketEntryTask");
    public final BucketSearcher searcher;
    public final Context context;
    public final SearchBucketListener listener;

    /**
     * Starts as an empty list so onCancelled has a list to pass on even when cancellation comes
     * before searchBuckets returns.
     */
    public ArrayList<DocumentInfo> entries;

    public SearchBucketEntryTask(Context context, SearchBucketListener listener) {
        this.entries = new ArrayList<>();
        this.searcher = new BucketSearcher();
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        entries = searcher.searchBuckets(context);
        // E.g. 3 entries give true and onEntriesFound, 0 entries give false and onNoEntries.
        return entries.size() != 0;
    }

    public void cancelSearch(){
        AppLog.logInfo(TAG, "SearchFileListTask is being cancelled...");
        // searcher.cancel() is called as well, since cancel(true) only flags the task and
        // interrupts its thread.
        cancel(true);
        AppLog.logInfo(TAG, " " + isCancelled());
        searcher.cancel();
    }

    @Override
    public void onPostExecute(Boolean isCompleted) {
        AppLog.logInfo(TAG, "start onPostExecute()");
        try {
            if (listener != null) {
                if (isCompleted != false) {
                    listener.onEntriesFound(entries);
                } else {
                    listener.onNoEntries();
                }
            }
        } finally{
            AppLog.logInfo(TAG, "end onPostExecute()");
        }
    }

    @Override
    public void onCancelled() {
        AppLog.logInfo(TAG, "---onCancelled()---");

        //UIスレッドに結果通知
        listener.onPartialResult(entries);
    }

    @Override
    public void onPreExecute() {
        try{
            AppLog.logInfo(TAG, "start onPreExecute()");
        }finally {
            AppLog.logInfo(TAG, "end onPreExecute()");
        }
    }

    public interface SearchBucketListener {
        void onNoEntries();

        void onPartialResult(ArrayList<DocumentInfo> entries);

        void onEntriesFound(ArrayList<DocumentInfo> entries);
    }


}

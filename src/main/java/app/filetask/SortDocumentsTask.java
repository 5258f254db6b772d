/*
 * Sorts a document list by date in the background and hands it to the listener on the UI thread.
 * DATEMODIFIED_ASC sorts oldest first; any other sort type, null included, sorts newest first. The
 * list given to the constructor is sorted in place, so callers holding it see the new order.
 */
package app.filetask;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.beltelio.mcopy.app.SortType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;

public class SortDocumentsTask extends AsyncTask<Void, Void, ArrayList<TalrovelDocument>> {

    public SortType sortType;
    public ArrayList<TalrovelDocument> documents;
    public SortListener listener;

    public SortDocumentsTask(SortType sortType, ArrayList<TalrovelDocument> documents, SortListener listener) {
        this.sortType = sortType;
        this.documents = documents;
        this.listener = listener;
    }

    @Override
    public ArrayList<TalrovelDocument> doInBackground(Void... voids) {
        Comparator<TalrovelDocument> comparator;

        // Every document must return a non-null getDate() for either comparator to work.
        if (sortType == SortType.DATEMODIFIED_ASC)
            comparator = new Comparator<TalrovelDocument>() {
                public int compare(TalrovelDocument file1, TalrovelDocument file2) {
                    return file1.getDate().compareTo(file2.getDate());
                }
            };
        else
            comparator = new Comparator<TalrovelDocument>() {
                public int compare(TalrovelDocument file1, TalrovelDocument file2) {
                    // Swapping the arguments reverses the order, e.g. dates 1, 3, 2 sort to 3, 2,
                    // 1.
                    return file2.getDate().compareTo(file1.getDate());
                }
            };
        // Collections.sort is stable, so documents with equal dates keep their earlier relative
        // order.
        Collections.sort(documents, comparator);
        return documents;
    }

    @Override
    public void onPostExecute(ArrayList<TalrovelDocument> documents) {
        // this.documents is the same list that doInBackground sorted and returned, so the field
        // and the parameter are interchangeable here.
        listener.onSorted(this.documents);
    }

    public interface SortListener {
        void onSorted(ArrayList<TalrovelDocument> result);
    }
}

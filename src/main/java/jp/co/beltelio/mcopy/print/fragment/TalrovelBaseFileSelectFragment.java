/*
 * Base class for file-selection screens. findViews binds the count, size and unsupported-count
 * views from rootView, so a subclass must set rootView before calling it. updateCounts and
 * updateTotalSize then write into those views.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public abstract class TalrovelBaseFileSelectFragment extends TalrovelBaseFragment {
    public View rootView;
    public LinearLayout countLayout;
    public TextView countText;
    public TextView sizeText;

    public TextView unsupportedLabel;
    public TextView unsupportedCountText;

    public void updateCounts(int total, int unsupported) {
        countText.setText(String.valueOf(total));
        unsupportedLabel.setText(this.getString(R.string.unsupported_file_is));
        unsupportedCountText.setText(String.valueOf(unsupported));
        // The whole count row is hidden when total is zero, even if unsupported is greater than
        // zero.
        countLayout.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Update text view showing the total size of the documents
     * @param list documents
     */
    public void updateTotalSize(ArrayList<TalrovelDocument> list) {
        long totalSize = 0;

        for (TalrovelDocument result : list) {
            // File.length() returns 0 for a missing or unreadable path, so such documents add
            // nothing to the sum.
            totalSize += (new File(result.getPath())).length();
        }

        // The size text starts with " / " so it reads as a suffix to the count shown next to it.
        sizeText.setText(" / " + TalrovelHelper.formatFileSizeAndUnit(totalSize, getActivity()));
    }

    /**
     * Find the views in fragment
     */
    public void findViews() {
        countText = (TextView) rootView.findViewById(R.id.count_number);
        countLayout = (LinearLayout) rootView.findViewById(R.id.count_layout);
        sizeText = (TextView) rootView.findViewById(R.id.size_text);
        unsupportedLabel = (TextView) rootView.findViewById(R.id.unsupported_label);
        unsupportedCountText = (TextView) rootView.findViewById(R.id.unsupported_count_number);
    }
}

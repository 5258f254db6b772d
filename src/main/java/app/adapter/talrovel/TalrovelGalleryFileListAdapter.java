/*
 * Backs a thumbnail grid of TalrovelDocument items and keeps a multi-selection as a list of
 * positions. getView sizes each newly inflated cell to a square of thumbnailSize. On every bind it
 * redraws the selection frame, refreshes the size flag through updateCheckMark and loads the
 * thumbnail. toggleSelection handles taps: it adds or removes a position, and when adding it can
 * refuse the item if the PrintableSizeCache check fails. Positions index the current documents
 * list, and setDocuments leaves selectedPositions unchanged.
 */
package app.adapter.talrovel;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.R;
import app.callback.BooleanCallback;
import app.model.PrintableSizeCache;
import app.util.AppLog;
import app.util.DialogUtil;
import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import jp.co.beltelio.mcopy.document.TalrovelDocument;

public class TalrovelGalleryFileListAdapter extends BaseAdapter {
    public static final String TAG = AppLog.formatTag("TalrovelGalleryFileListAdapter");
    /**
     * Indexes into documents, in the order they were added. Each position appears at most once
     * because toggleSelection adds only positions that are absent.
     */
    public final LinkedList<Integer> selectedPositions = new LinkedList<Integer>();
    public final Context context;
    public final LayoutInflater inflater;
    public ArrayList<TalrovelDocument> documents;
    public final int thumbnailSize;
    public final int thumbnailPadding;

    public TalrovelGalleryFileListAdapter(Context context, ArrayList<TalrovelDocument> documents, int size) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.documents = documents;
        thumbnailSize = size;
        // Padding in pixels that getView applies around thumbnails of non-image files.
        thumbnailPadding = context.getResources().getDimensionPixelSize(R.dimen.gallery_thumbnail_padding);
    }

    public void clearSelection() {
        selectedPositions.clear();
    }

    /**
     * The context is cast to Activity here, so this adapter must be built with an Activity. The
     * stamp image is set every time; only its visibility and the frame background change with the
     * state.
     */
    public final void updateSelectionView(View view, boolean isSelected) {
        View viewSelector = view.findViewById(R.id.view_selector);
        ImageView check_mark = (ImageView) view.findViewById(R.id.check_mark);
        check_mark.setImageResource(R.drawable.icon_selected_stamp);

        if (isSelected) {
            check_mark.setVisibility(View.VISIBLE);
            viewSelector.setBackground(DialogUtil.getDrawableCompat((Activity) this.context,
                    R.drawable.thumb_background_selected, this.context.getTheme()));
        } else {
            check_mark.setVisibility(View.INVISIBLE);
            viewSelector.setBackground(DialogUtil.getDrawableCompat((Activity) this.context,
                    R.drawable.thumb_background, this.context.getTheme()));
        }
    }

    public void setDocuments(ArrayList<TalrovelDocument> documents) {
        this.documents = documents;
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    // Returns false when the item could not be added to the selection
    public boolean toggleSelection(int position, View convertView, boolean isAddOperation) {
        boolean canSelect = true;
        if (selectedPositions.contains(position)) {
            // Boxed so that remove matches by value; remove(int) would drop the element at that
            // index instead.
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            if (isAddOperation) {
                canSelect = !updateCheckMark(convertView, position, true);
            }
            if (canSelect) {
                selectedPositions.add(Integer.valueOf(position));
            }
        }

        updateSelectionView(convertView, selectedPositions.contains(Integer.valueOf(position)));

        return canSelect;
    }

    /**
     * Returns true when isImageSizeEnough returns false for this position's path. The same flag is
     * passed to the view with id gallery_item_over_size, which must implement BooleanCallback or
     * the cast throws.
     */
    public final boolean updateCheckMark(View convertView, int position, boolean showDialog) {
        BooleanCallback callback = (BooleanCallback) convertView.findViewById(R.id.gallery_item_over_size);
        String srcPath = documents.get(position).getPath();
        boolean haveOverSize = PrintableSizeCache.getInstance().isImageSizeEnough(srcPath, showDialog) ? false : true;
        callback.onResult(haveOverSize);
        return haveOverSize;
    }

    public ArrayList<TalrovelDocument> getDocuments() {
        return documents;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public Collection<Integer> getSelectedItems() {
        // Returns the live list, not a copy, so callers see later changes and their edits alter
        // the selection.
        return selectedPositions;
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public TalrovelDocument getItem(int position) {
        return documents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;
        TextView textView = null;

        // Layout params are set only when a cell is inflated. Recycled cells keep them because
        // thumbnailSize is fixed for the life of the adapter.
        if (convertView == null) {
            AppLog.logInfo(TAG, "getView createView");
            convertView = inflater.inflate(app.R.layout.talrovel_gallery_file_item, parent, false);
            imageView = (ImageView) convertView.findViewById(app.R.id.gallery_item_image);
            View viewSelector = convertView.findViewById(app.R.id.view_selector);
            textView = (TextView) convertView.findViewById(app.R.id.gallery_item_text);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // One params object, sized as a thumbnailSize square, is shared by the image, the text
            // and the selector frame, so all three cover the same area.
            layoutParams.height = layoutParams.width = thumbnailSize;
            imageView.setLayoutParams(layoutParams);
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            viewSelector.setLayoutParams(layoutParams);
        }

        convertView.setTag(String.valueOf(position));

        if (imageView == null) {
            imageView = (ImageView) convertView.findViewById(app.R.id.gallery_item_image);
        }
        if (textView == null) {
            textView = (TextView) convertView.findViewById(app.R.id.gallery_item_text);
        }

        updateSelectionView(convertView, selectedPositions.contains(Integer.valueOf(position)));
        // Passes showDialog false here, unlike the add path in toggleSelection. The flag is
        // refreshed on every bind, recycled cells included.
        updateCheckMark(convertView, position, false);

        File file = new File(this.documents.get(position).getPath());
        String uriString = UriHelper.toUriString(file);
        String extension = FileHelper.getExtension(file.getName());

        // Attaches the over-size view to the image view under the gallery_item_check_mark key
        // before the thumbnail load starts.
        imageView.setTag(R.id.gallery_item_check_mark, convertView.findViewById(R.id.gallery_item_over_size));
        ThumbnailLoader.showThumbnail(uriString, extension, imageView, false);

        // Both branches set visibility and padding because a recycled cell may still carry the
        // other branch's state. Non-image files show their name over a padded icon.
        if (!ThumbnailLoader.isImageFile(extension)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(file.getName());
            imageView.setPadding(thumbnailPadding, thumbnailPadding, thumbnailPadding, thumbnailPadding);
        } else {
            textView.setVisibility(View.GONE);
            imageView.setPadding(0, 0, 0, 0);
        }

        return convertView;
    }
}

/*
 * Binds a list of DocumentInfo buckets to rows in an AdapterView. Each row shows a thumbnail
 * loaded from the bucket's path and a caption built from its title and kind. The list is held by
 * reference and replaced through setBuckets, and the adapter never calls notifyDataSetChanged
 * itself.
 */
package app.adapter.talrovel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.file.DocumentInfo;
import app.util.AppLog;
import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.UriHelper;

import java.io.File;
import java.util.ArrayList;

public class TalrovelBucketListAdapter extends BaseAdapter {
    public static final String TAG = AppLog.formatTag("TalrovelBucketListAdapter");
    public final LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy, so getCount and getItem see any change made to it.
     */
    public ArrayList<DocumentInfo> buckets;

    public TalrovelBucketListAdapter(Context context, ArrayList<DocumentInfo> folders) {
        super();
        inflater = LayoutInflater.from(context);
        buckets = folders;
    }

    public void setBuckets(ArrayList<DocumentInfo> buckets) {
        this.buckets = buckets;
    }

    @Override
    public int getCount() {
        return buckets.size();
    }

    @Override
    public DocumentInfo getItem(int position) {
        return buckets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given. A recycled row is then rebound
        // below exactly like a new one.
        if (convertView == null) {
            AppLog.logInfo(TAG, "getView createView");
            convertView = inflater.inflate(app.R.layout.talrovel_gallery_bucket_item, parent, false);
        }

        // Stores the position on the row as a string tag.
        convertView.setTag(String.valueOf(position));
        ImageView image = (ImageView) convertView.findViewById(app.R.id.bucketImage);
        TextView text = (TextView) convertView.findViewById(app.R.id.bucketTitle);

        DocumentInfo bucket = this.buckets.get(position);
        File file = new File(bucket.path);
        // The thumbnail source is the bucket's path as a file URI, and its type is the extension
        // taken from the file name.
        ThumbnailLoader.showThumbnail(UriHelper.toUriString(file), FileHelper.getExtension(file.getName()),
                image, false);

        text.setVisibility(View.VISIBLE);
        // The caption is the title followed by the kind in parentheses, so title A and kind B give
        // A(B).
        text.setText(bucket.title + "(" + bucket.kind + ")");

        return convertView;
    }
}

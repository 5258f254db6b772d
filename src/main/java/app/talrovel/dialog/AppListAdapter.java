/*
 * Turns a list of package names into list rows that show each installed application's label and
 * icon, and reports the package name of a tapped row to the selection listener. The list and the
 * listener are held by reference from the constructor, so rows show whatever the list contains
 * when the list view asks for them. The package manager is fetched once and reused for every row.
 */
package app.talrovel.dialog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.beltelio.mcopy.R;

public class AppListAdapter extends BaseAdapter {

    public Context context;
    public List<String> packageNames;
    public ChooseApplicationDialog.OnAppSelectedListener listener;
    public PackageManager pm;

    public AppListAdapter(Context context,
            List<String> packageNames, ChooseApplicationDialog.OnAppSelectedListener listener) {
        this.context = context;
        this.packageNames = packageNames;
        this.listener = listener;
        pm = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return packageNames.size();
    }

    /**
     * Returns the position itself, boxed as an Integer, rather than the package name, so callers
     * that want the name must index packageNames.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused; attachToRoot is
        // false because the list view adds the returned row itself.
        View row = inflater.inflate(R.layout.manager_app_list_row, parent, false);

        TextView appName = (TextView) row.findViewById(R.id.manager_app_name);
        ImageView appIcon = (ImageView) row.findViewById(R.id.manager_app_icon);

        try {
            ApplicationInfo applicationInfo = this.pm.getApplicationInfo(packageNames
                    .get(position), 0);
            CharSequence applicationName = pm.getApplicationLabel(applicationInfo);
            appName.setText(applicationName);
            Drawable applicationIcon = pm.getApplicationIcon(applicationInfo);
            appIcon.setImageDrawable(applicationIcon);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ChooseApplicationDialog",
                    "No application name : " + packageNames.get(position));
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // position is final, so the click reports the package at the index this row was
                // built for.
                if (AppListAdapter.this.listener != null) {
                    listener.onAppSelected(packageNames.get(position));
                }
            }
        });

        return row;
    }
}

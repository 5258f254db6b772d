/*
 * Static helpers over Android platform services: screen size from the window manager, the app's
 * version name, raw resource text, MIME lookups through MimeTypeMap, launch-flag and URI-scheme
 * checks, and a query for apps that can pick images. Methods without a Context parameter take the
 * application context from AppBean.getContext(), so that must be available before they are called.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;

public abstract class AndroidHelper {

    public static final String TAG = AppLog.formatTag("AndroidHelper");

    /**
     * Returns the shorter side of the default display, so the result does not depend on
     * orientation; for example 1080x1920 and 1920x1080 both give 1080.
     */
    public static int getMinScreenSize(Context c) {
        Point size = getScreenSize(c);
        int width = size.x;
        int height = size.y;
        return (width < height) ? width : height;
    }

    /**
     * Returns the empty string when the package manager cannot find this app's own package, after
     * logging the error.
     */
    public static String getAppVersionName() {
        String version = "";
        PackageManager pm = AppBean.getContext().getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(AppBean.getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logInfoWithError(TAG, "NOT_GET_VERSION_IMNFOMATION", e);
        }
        return version;
    }

    public static Point getScreenSize(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display disp = wm.getDefaultDisplay();
        disp.getSize(size);
        return size;
    }

    /**
     * The buffer is sized from available() and filled by a single read() call, and the bytes are
     * decoded with the given charset. An unsupported charset name raises
     * UnsupportedEncodingException, which is an IOException, so it also ends up as the
     * RuntimeException below. The stream is closed in every case.
     */
    public static String readRawResourceText(int res, String charsetName) {
        Context c = AppBean.getContext();
        InputStream in = c.getResources().openRawResource(res);
        byte[] buff;
        try {
            buff = new byte[in.available()];
            int read = in.read(buff);
            if (read == -1) {
                AppLog.logInfo(TAG, "End of stream has reached");
            }
            return new String(buff, charsetName);
        } catch (IOException e) {
            throw new RuntimeException("text cannot be read from raw resource.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.logWarn(TAG, "message =>" + e);
                }
            }
        }
    }

    /**
     * MimeTypeMap returns null when it has no extension for the type, and that null is passed on
     * to the caller.
     */
    public static String getExtensionFromMime(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Returns false when the activity has no intent; otherwise it tests only the
     * FLAG_ACTIVITY_BROUGHT_TO_FRONT bit of the launch flags.
     */
    public static boolean isBroughtToFront(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            int lanchFlag = intent.getFlags();
            AppLog.logInfo(TAG, "lanchFlag : " + lanchFlag);
            if ((lanchFlag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
                AppLog.logInfo(TAG, "Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT");
                return true;
            }
        }
        return false;
    }

    public static boolean isContentUri(Uri uri) {
        return isContentUriString(uri.toString());
    }

    /**
     * When MimeTypeMap has no entry for the extension, the result is "application/" followed by
     * that extension, so this never returns null.
     */
    public static String getMimeType(String fileName) {
        String extension = FileHelper.getExtension(fileName);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mime = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = "application/" + extension;
        }
        AppLog.logInfo(TAG, "mime=>" + mime);
        return mime;
    }

    /**
     * Lists the packages of activities that answer an ACTION_PICK for images with multiple
     * selection allowed. A package with several such activities appears once per activity. The
     * result is an empty list, not null, when nothing matches.
     */
    public static List<String> getPickerPackageNames(Context c) {
        List<String> packageNames = new ArrayList<String>();
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        PackageManager mgr = c.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(i, 0);
        if (list != null && list.size() > 0) {
            for (ResolveInfo info : list) {
                packageNames.add(info.activityInfo.packageName);
            }
        }
        return packageNames;
    }

    public static boolean isContentUriString(String uriString) {
        return uriString.startsWith("content://");
    }
}

package jp.co.beltelio.mcopy.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.AppLog;
import app.util.DialogHelper;
import app.util.FileHelper;
import app.util.IntentFactory;
import app.util.SdCardHelper;
import app.util.ThumbnailLoader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.PreviewType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.common.activities.TalrovelImagePreviewActivity;
import jp.co.beltelio.mcopy.document.TalrovelDocument;

public abstract class TalrovelHelper {

    public static final String TAG = AppLog.formatTag(TalrovelHelper.class.getSimpleName());

    public static boolean isSdCardReady() {
        if (AppBean.getInstance().isScanSaveToSdCard() && SdCardHelper.getMountedVolumes().isEmpty()) {
            AppLog.logWarn(TAG, "SDCard Mount Error!!!");
            return false;
        }
        AppLog.logInfo(TAG, "SDCard Mount Success!!!");
        return true;
    }

    public static boolean isConnectedToExternalWifi() {
        ConnectivityManager cm =
                (ConnectivityManager) AppBean.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            AppLog.logWarn(TAG, "ConnectivityManager is null...");
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (null == info) {
            AppLog.logInfo(TAG, "NetworkInfo is null...");
            return false;
        }
        if (!info.isConnected()) {
            AppLog.logInfo(TAG, "NetworkInfo isn't connected...");
            return false;
        }
        String currentSSID = WifiHelper.getCurrentSsid();
        AppLog.logInfo(TAG, "currentSSID => " + currentSSID);
        if (AppBean.getInstance().getDeviceSsid().equals(currentSSID)) {
            AppLog.logInfo(TAG, "currentSSID can't connect...");
            return false;
        }
        return true;
    }

    public static long getFreeSpaceBytes() {
        return AppBean.getInstance().getScanSaveFreeSpace();
    }

    public static long applyOffset(long size) {
        return size + 42152752L;
    }

    public static boolean hasEnoughSpace(List<String> files) {
        long srcSize = FileHelper.getTotalSize(files);
        long dstSize = AppBean.getInstance().getCurrentDirFreeSpace();

        return dstSize > (srcSize * 2);
    }

    public static boolean checkFileCountLimit(Fragment fragment, int addCount) {
        int currentCount = AppBean.getInstance().getDocumentCount();
        if (currentCount + addCount <= 999) {
            return true;
        }
        DialogHelper.showConfirmDialog(
                fragment.getFragmentManager(),
                fragment,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_file_count_limit, 999, fragment.getString(R.string._count)),
                fragment.getString(R.string.common_text_btn_ok),
                "FILE_ADDED_ERROR");
        return false;
    }

    public static String formatFileSizeAndUnit(long size, Context context) {
        AppLog.logInfo(TAG, "getDisplayFileSizeAndUnit byteSize=>" + size);

        if (size <= 0) {
            return "0" + context.getString(R.string._kb);
        } else if (size < 1024) {
            return "1" + context.getString(R.string._kb);
        } else if (1024 <= size && size < 1048576) {
            return FileHelper.bytesToKb(size) + context.getString(R.string._kb);
        } else if (1048576 <= size && size < 1073741824L) {
            return FileHelper.bytesToMb(size) + context.getString(R.string._mb);
        } else {
            return FileHelper.bytesToGb(size) + context.getString(R.string._gb);
        }
    }

    public static String getAvailableSpaceText(Context context) {
        long size = AppBean.getInstance().getScanSaveFreeSpace() / 2;
        if (1024 < size && size < 1048576) {
            return FileHelper.bytesToKbDecimal(size) + context.getString(R.string._kb);
        } else if (1048576 < size && size < 1073741824) {
            return FileHelper.bytesToMb(size) + context.getString(R.string._mb);
        } else if (1073741824 < size) {
            return FileHelper.bytesToGb(size) + context.getString(R.string._gb);
        } else if (size < 1024 && size > 0) {
            return context.getString(R.string.text_less_than) + context.getString(R.string._kb);
        }
        return context.getString(R.string.text_empty);
    }

    public static String generateScanFileName() {
        DateFormat inFormatter = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
        long currentTime = System.currentTimeMillis();
        Date inDate = new Date(currentTime);
        String outDate = inFormatter.format(inDate);
        return "scan-" + outDate;
    }

    public static String sanitizeFileName(String fileName) {
        String afterFileName = fileName.replaceAll("^\\.|\\?|;|:|\"|<|>|/|\\*|,|\\||\\u00a5|\\u005c", "_");
        AppLog.logInfo(TAG, "fileName => " + afterFileName);
        return afterFileName;
    }

    public static boolean isNullOrEmpty(List<?> list) {
        return null == list || list.isEmpty();
    }

    public static boolean isSupportedExtension(String fileExt) {
        return Constant.ALL_FILE_EXTENSION_SET.contains(fileExt);
    }

    public static String generateRandomDigits() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int r = (int) (Math.random() * 10);
            sb.append(r);
        }
        return sb.toString();
    }

    public static ImportResults checkFileNameLength(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return ImportResults.FAILED;
        }
        if (fileName.length() > 200 || fileName.getBytes().length > 255) {
            return ImportResults.FILE_NAME_LIMIT_OVER;
        }
        return ImportResults.SUCCESS;
    }

    public static ImportResults validateImportFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return ImportResults.UNSUPPORTED_FILE;
        }
        String fileExt = FileHelper.getExtension(fileName);
        if (TextUtils.isEmpty(fileExt)) {
            return ImportResults.UNSUPPORTED_FILE;
        }
        if (!TalrovelHelper.isSupportedExtension(fileExt)) {
            return ImportResults.UNSUPPORTED_FILE;
        }
        if (fileName.length() > 200 || fileName.getBytes().length > 255) {
            return ImportResults.FILE_NAME_LIMIT_OVER;
        } else {
            return ImportResults.SUCCESS;
        }
    }

    public static String createScanDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            AppLog.logError(TAG, "mkdirScanIfNotExists 引数が空文字もしくはnull");
            return null;
        }
        StringBuilder scanDir = new StringBuilder();
        // appends a numeric suffix until a path that does not exist yet is found
        for (int i = 0; ; i++) {
            scanDir.setLength(0);
            scanDir.append(path);
            if (i > 0) {
                scanDir.append("_");
                scanDir.append(String.format("%1$04d", i));
            }
            File mkdirScan = new File(scanDir.toString());
            if (!mkdirScan.exists()) {
                return scanDir.toString();
            }
            if (i == 9999) {
                return null;
            }
        }
    }

    public static int getFileTypeIcon(String fileExt) {
        if ("tif".equals(fileExt) || "tiff".equals(fileExt)) {
            return R.drawable.ic_list_tiff;
        } else if ("pdf".equals(fileExt)) {
            return R.drawable.ic_list_pdf;
        } else if ("xdw".equals(fileExt) || "xbd".equals(fileExt)) {
            return R.drawable.ic_list_xdw;
        } else if ("xps".equals(fileExt) || "oxps".equals(fileExt)) {
            return R.drawable.ic_list_xps;
        } else {
            return R.drawable.ic_list_jpeg;
        }
    }

    public static long getHalfFreeSpaceKb() {
        return (int) FileHelper.bytesToKbDecimal(AppBean.getInstance().getScanSaveFreeSpace() / 2);
    }

    public static String getServiceName() {
        if (AppBean.getInstance().getServiceType() == ServiceType.SCAN) {
            return AppBean.getContext().getResources().getString(R.string.enum_service_type_scan);
        }
        return String.format(AppBean.getContext().getString(R.string.enum_service_type_print_forwarding),
                AppBean.getContext().getString(AppBean.getInstance().getServiceTitleResId()));
    }

    public static void showImportErrorDialog(ImportResults result, FragmentManager fm, Fragment fragment, boolean isAdded, int limitMb) {
        String title;
        String message;
        String tag = "FILE_ADD_FAILURE_ERROR_DIALOG";
        if (result == ImportResults.STORAGE_NOT_ENOUGH) {
            title = fragment.getString(R.string.dialog_error_title);
            message = fragment.getString(R.string.dialog_message_please_delete);
            tag = "";
        } else if (result == ImportResults.FILE_NAME_LIMIT_OVER) {
            title = fragment.getString(R.string.dialog_error_title);
            message = String.format(fragment.getString(R.string.dialog_error_file_name_size_limit_over),
                    limitMb,
                    fragment.getString(R.string._byte));
        } else if (result == ImportResults.FILE_SIZE_LIMIT_OVER) {
            title = fragment.getString(R.string.dialog_error_title);
            message = String.format(
                    fragment.getString(R.string.dialog_error_file_size_limit_over),
                    10, fragment.getString(R.string._mb),
                    limitMb, fragment.getString(R.string._byte),
                    10, fragment.getString(R.string._mb));
        } else {
            title = fragment.getString(R.string.dialog_error_title);
            message = fragment.getString(R.string.dialog_message_failed_to_import_file);
        }
        DialogHelper.showConfirmDialog(
                fm,
                fragment,
                title,
                message,
                fragment.getString(R.string.common_text_btn_ok),
                tag);
    }

    public static ThrowIntentResult launchDocumentIntent(Context context, ArrayList<TalrovelDocument> documents, IntentType intentType) {
        Intent intent = null;
        LinkedList<String> paths = new LinkedList<>();
        for (TalrovelDocument document : documents) {
            paths.add(document.getPath());
        }
        switch (intentType) {
            case SEND:
                intent = IntentFactory.createIntent(context,
                        paths.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE, paths);
                break;
            case OPEN_APP:
                intent = IntentFactory.createIntent(context, Intent.ACTION_VIEW, paths);
                break;
            default:
                break;
        }
        if (intent == null) {
            return ThrowIntentResult.CANNOT_CREATE_INTENT;
        } else {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent target = TalrovelHelper.createTargetChooser(intent, context, intentType);
                AppBean.getContext().startActivity(target);
            } catch (ActivityNotFoundException e) {
                return ThrowIntentResult.CANNOT_START_INTENT;
            }
        }
        return ThrowIntentResult.OK;
    }

    public static void openDocumentPreview(Activity activity, Fragment fragment, TalrovelDocument document, PreviewType previewType) {
        Context context = activity.getApplicationContext();
        FragmentManager fragmentManager = fragment.getFragmentManager();

        if (ThumbnailLoader.isImageFile(document.getType())) {
            Intent intent = new Intent(context, TalrovelImagePreviewActivity.class);
            intent.putExtra("INTENT_KEY_SCAN_SELECTED_DOCUMENT", document);
            intent.putExtra("INTENT_KEY_PREVIEW_TYPE", previewType);
            activity.startActivity(intent);
        } else {
            ArrayList<TalrovelDocument> documents = new ArrayList<>();
            documents.add(document);
            ThrowIntentResult res = TalrovelHelper.launchDocumentIntent(context, documents, IntentType.OPEN_APP);
            String title;
            String message;
            if (res == ThrowIntentResult.CANNOT_START_INTENT) {
                title = context.getString(R.string.dialog_error_title);
                message = context.getString(R.string.desc_error_cannot_find_application_supporting_the_file_format);
            } else if (res == ThrowIntentResult.CANNOT_CREATE_INTENT) {
                title = context.getString(R.string.dialog_error_title);
                message = context.getString(R.string.desc_error_cannot_create_intent);
            } else {
                return;
            }
            DialogHelper.showConfirmDialog(
                    fragmentManager,
                    fragment,
                    title,
                    message,
                    context.getString(R.string.common_text_btn_ok),
                    "SEND_EXTERNAL_APP_ERROR");
        }
    }

    public static String getDisplayFileSize(long size, Context context) {
        AppLog.logInfo(TAG, "getDisplayFileSize byteSize=>" + size);

        if (size < 1024) {
            return "1" + context.getString(R.string._kb);
        } else if (1024 <= size && size < 1048576) {
            return FileHelper.bytesToKbCeil(size) + context.getString(R.string._kb);
        } else {
            return FileHelper.bytesToMbCeil(size) + context.getString(R.string._mb);
        }
    }

    public static Intent createTargetChooser(Intent intent, Context context, IntentType intentType) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        if (resolveInfoList.isEmpty()) {
            return intent;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            List<Intent> intentList = new ArrayList<>();
            for (ResolveInfo resolve : resolveInfoList) {
                Intent newIntent = copyIntentForType(intent, intentType);
                String packageName = resolve.activityInfo.packageName;

                if (packageName.equalsIgnoreCase(context.getPackageName())) {
                    continue;
                }
                newIntent.setPackage(packageName);
                newIntent.setClassName(packageName, resolve.activityInfo.name);
                intentList.add(newIntent);
            }
            // Only this app takes it: no other app supports the file.
            if (intentList.isEmpty()) {
                throw new ActivityNotFoundException();
            }
            return createChooserWithInitialIntents(intentList, context);
        }
        Intent newIntent = copyIntentForType(intent, intentType);
        return createChooserIntent(newIntent, context);
    }

    public static Intent createChooserIntent(Intent intent, Context context) {
        Intent target = Intent.createChooser(intent, context.getString(R.string.desc_open_app_chooser));
        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return target;
    }

    public static Intent copyIntentForType(Intent intent, IntentType intentType) {
        Intent newIntent = new Intent(intent.getAction());
        newIntent.setType(intent.getType());
        newIntent.setFlags(intent.getFlags());
        if (intentType.equals(IntentType.SEND)) {
            if (intent.getExtras() != null) {
                newIntent.putExtras(intent.getExtras());
            }
        } else if (intentType.equals(IntentType.OPEN_APP)) {
            if (intent.getData() != null) {
                // setData alone would clear the type set above.
                newIntent.setDataAndType(intent.getData(), intent.getType());
            }
        }
        return newIntent;
    }

    public static Intent createChooserWithInitialIntents(List<Intent> intentList, Context context) {
        Intent target = Intent.createChooser(intentList.remove(0), context.getString(R.string.desc_open_app_chooser));
        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        target.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        return target;
    }

    public static boolean isCurrentLocale(String lang) {
        return Locale.getDefault().toString().startsWith(lang);
    }

    public enum ThrowIntentResult {
        OK, CANNOT_START_INTENT, CANNOT_CREATE_INTENT
    }

    public enum IntentType {
        SEND, OPEN_APP
    }
}

/*
 * Checks where each button of TalrovelFileChoiceModeActivity leads. click starts a fresh screen
 * and presses one button. assertRoute then reads the intent that was started and its
 * FILE_SEARCH_TYPE extra. The single test depends on order: the permission case runs before
 * ImportHost.setUp, the routes run after it, and the picker-app dialog is checked only after
 * ImportHost.pickerApp and the package install.
 */
package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.SpannedString;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelBucketSelectActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelDocumentFileSelectBySafActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: each source button of the file choice screen routes as handleChoice says. */
@RunWith(RobolectricTestRunner.class)
public class FileChoiceTest {

    private static TalrovelFileChoiceModeActivity click(int button) {
        TalrovelFileChoiceModeActivity activity = Robolectric.setupActivity(TalrovelFileChoiceModeActivity.class);
        activity.findViewById(button).performClick();
        return activity;
    }

    private static void assertRoute(int button, Class<?> screen, FileSearchType type) {
        TalrovelFileChoiceModeActivity activity = click(button);
        // getNextStartedActivity removes the intent from the shared started queue, so each route
        // sees only the start caused by its own click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getSerializableExtra("FILE_SEARCH_TYPE"));
        // A route finishes the choice screen; the permission error below leaves it open.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsRouteToTheirSourcesAndPickerAppsAreOffered() {
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);
        // Without storage permission the document button opens the permission error screen (J4).
        TalrovelFileChoiceModeActivity denied = click(R.id.talrovel_document_picker_btn);
        Intent error = shadowOf(denied).getNextStartedActivity();
        assertEquals(TalrovelPermissionErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("KEY_INTENT_FROM_ADD_FILE", error.getStringExtra("KEY_INTENT_FROM"));
        assertFalse(denied.isFinishing());

        ImportHost.setUp();
        assertRoute(R.id.talrovel_image_picker_btn, TalrovelBucketSelectActivity.class, FileSearchType.GALLERY);
        assertRoute(R.id.talrovel_scan_btn, TalrovelMultiFileSelectActivity.class, FileSearchType.SCAN);
        assertRoute(R.id.talrovel_zip_picker_btn, TalrovelDocumentFileSelectBySafActivity.class, FileSearchType.OTHER);
        assertRoute(R.id.talrovel_document_picker_btn, TalrovelDocumentFileSelectBySafActivity.class, FileSearchType.DOCUMENT);

        // With a picker app installed, the image button offers this app first (then the picker, J14),
        // each under its label, a styled one too.
        ImportHost.pickerApp();
        PackageInfo picker = new PackageInfo();
        picker.packageName = "com.example.picker";
        picker.applicationInfo = new ApplicationInfo();
        picker.applicationInfo.packageName = picker.packageName;
        // The label is a spanned CharSequence, and the row's text must still read "Picker" through
        // toString.
        picker.applicationInfo.nonLocalizedLabel = new SpannedString("Picker");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(picker);
        TalrovelFileChoiceModeActivity activity = click(R.id.talrovel_image_picker_btn);
        ListView apps = activity.appPickerDialog.appListView;
        // Two rows: this app at 0 and the picker app at 1.
        assertEquals(2, apps.getAdapter().getCount());
        TextView label = apps.getAdapter().getView(1, null, apps).findViewById(R.id.manager_app_name);
        assertEquals("Picker", label.getText().toString());
        // Row 0 closes the dialog and opens the bucket list, the same route as the image button
        // without a picker app.
        apps.getAdapter().getView(0, null, apps).performClick();
        assertFalse(activity.appPickerDialog.isShowing());
        assertEquals(TalrovelBucketSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

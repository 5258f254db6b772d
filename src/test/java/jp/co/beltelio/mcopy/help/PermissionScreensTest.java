/*
 * Covers the permission explanation and permission error screens, and the static
 * shouldShowPermissionRationale check that decides when an explanation is needed. The explanation
 * screen requests location and storage under request code 9002 and records the request in AppBean.
 * It moves on to the main menu whatever the answer, and back and up go there too. The error screen
 * is reached from file choice, or from a shared-file import, when storage is missing. Its title
 * comes from the screen that opened it, and it returns by back or up. next() reads the class of
 * the next started activity.
 */
package jp.co.beltelio.mcopy.help;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.help.activities.TalrovelExplainPermissionActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;
import jp.co.beltelio.mcopy.main.activities.ImportFileFromExternalAppActivity;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J3 (permission explanation), J4 (permission error) and the rationale rule they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    /**
     * Takes the next started intent; if nothing was started, the null intent fails the test with a
     * NullPointerException.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void nextRequestsLocationAndStorageThenOpensTheMainMenu() {
        Activity explain = Robolectric.buildActivity(TalrovelExplainPermissionActivity.class).setup().get();
        explain.findViewById(R.id.button_Permission_Next_1).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(explain).getLastRequestedPermission();
        // The same code is passed to onRequestPermissionsResult below.
        assertEquals(9002, request.requestCode);
        // assertArrayEquals compares element by element, so the order of the permissions matters.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The flag is set when the request is made, before any answer arrives.
        assertTrue(AppBean.getInstance().isPermissionRequested());
        // The platform answers; denied or not, the main menu opens.
        explain.onRequestPermissionsResult(9002, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(TalrovelMainMenuActivity.class.getName(), next(explain));
        assertTrue(explain.isFinishing());
    }

    @Test
    public void backAndUpOfTheExplanationOpenTheMainMenu() {
        Activity back = Robolectric.buildActivity(TalrovelExplainPermissionActivity.class).setup().get();
        back.onBackPressed();
        assertEquals(TalrovelMainMenuActivity.class.getName(), next(back));
        Activity up = Robolectric.buildActivity(TalrovelExplainPermissionActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        assertEquals(TalrovelMainMenuActivity.class.getName(), next(up));
        assertTrue(up.isFinishing());
    }

    @Test
    public void fileChoiceWithoutStorageOpensTheErrorWhoseBackReturnsToFileChoice() {
        Activity choice = Robolectric.buildActivity(TalrovelFileChoiceModeActivity.class).setup().get();
        // No storage permission is granted in this test, so the document picker button opens the
        // error screen.
        choice.findViewById(R.id.talrovel_document_picker_btn).performClick();
        Intent toError = shadowOf(choice).getNextStartedActivity();
        assertEquals(TalrovelPermissionErrorActivity.class.getName(), toError.getComponent().getClassName());
        Activity error = Robolectric.buildActivity(TalrovelPermissionErrorActivity.class, toError).setup().get();
        // The title comes from the screen that opened the error, here the document choice.
        assertEquals(choice.getString(R.string.talrovel_fs_document), error.getTitle().toString());
        error.onBackPressed();
        assertEquals(TalrovelFileChoiceModeActivity.class.getName(), next(error));
        assertTrue(error.isFinishing());
    }

    @Test
    public void sharedFilesWithoutStorageOpenTheErrorWhoseUpReturnsToTheMainMenu() {
        Activity share = Robolectric.buildActivity(ImportFileFromExternalAppActivity.class,
                new Intent(Intent.ACTION_SEND)).setup().get();
        // The import screen starts the error screen during setup, without any click.
        Intent toError = shadowOf(share).getNextStartedActivity();
        Activity error = Robolectric.buildActivity(TalrovelPermissionErrorActivity.class, toError).setup().get();
        // Reached from a shared-file import, the same error screen takes the import title instead.
        assertEquals(share.getString(R.string.title_import_shared_files), error.getTitle().toString());
        assertTrue(shadowOf(error).clickMenuItem(android.R.id.home));
        // Up goes to the main menu, while back from a file-choice error returns to file choice.
        assertEquals(TalrovelMainMenuActivity.class.getName(), next(error));
    }

    @Test
    public void rationaleAppliesToMissingPermissionsUntilRequestedThenAsThePlatformSays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing granted and nothing requested yet gives true.
        assertTrue(TalrovelExplainPermissionActivity.shouldShowPermissionRationale(activity));
        AppBean.getInstance().setPermissionRequested(true);
        // Once the request is recorded and the platform gives no rationale, the result is false.
        assertFalse(TalrovelExplainPermissionActivity.shouldShowPermissionRationale(activity));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        // The platform's rationale for storage alone is enough to make the result true again.
        assertTrue(TalrovelExplainPermissionActivity.shouldShowPermissionRationale(activity));
        // Granted permissions need no explanation, whatever the platform would say.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE);
        // Both permissions granted gives false, even though the platform still returns true for
        // storage.
        assertFalse(TalrovelExplainPermissionActivity.shouldShowPermissionRationale(activity));
    }
}

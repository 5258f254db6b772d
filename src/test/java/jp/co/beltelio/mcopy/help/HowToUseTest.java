/*
 * Checks the how-to-use screen. Each help button starts TalrovelShowHowToUseActivity with a
 * HelpType extra, and that type decides the page's title and the URL its WebView loads. helpPage
 * clicks a button, checks the intent, builds the page activity from it, and returns the last URL
 * loaded. A Japanese locale picks the help-ja asset folder. The help link opens a browser, or
 * shows a Wi-Fi dialog when there is no active network.
 */
package jp.co.beltelio.mcopy.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToUseActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelShowHowToUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J8: the how-to-use buttons open their help pages; the help link opens the browser or asks for Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class HowToUseTest {
    /**
     * Each call takes the next started intent, so calls made one after another each see only their
     * own click's intent.
     */
    private static String helpPage(Activity howToUse, int button, HelpType type) {
        howToUse.findViewById(button).performClick();
        Intent intent = shadowOf(howToUse).getNextStartedActivity();
        assertEquals(TalrovelShowHowToUseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getSerializableExtra("HELP_TYPE"));
        // Building from the captured intent delivers HELP_TYPE as a real launch would.
        Activity page = Robolectric.buildActivity(TalrovelShowHowToUseActivity.class, intent).setup().get();
        // The page title must be the string from the type's title resource.
        assertEquals(page.getString(type.getTitleResId()), page.getTitle().toString());
        // The <fragment> tag gives its id to the fragment's root view, the WebView.
        return shadowOf((WebView) page.findViewById(R.id.talrovel_fragment_show_how_to_use)).getLastLoadedUrl();
    }

    @Test
    public void helpButtonsOpenTheirPages() {
        Activity howToUse = Robolectric.buildActivity(TalrovelHowToUseActivity.class).setup().get();
        // For example, the print button maps to print.htm in the help/android asset folder.
        assertEquals("file:///android_asset/help/android/print.htm", helpPage(howToUse, R.id.help_print_button, HelpType.PRINT_HELP));
        assertEquals("file:///android_asset/help/android/scan.htm", helpPage(howToUse, R.id.help_scan_button, HelpType.SCAN_HELP));
        assertEquals("file:///android_asset/help/android/wifi.htm", helpPage(howToUse, R.id.help_wifi_button, HelpType.WIFI_HELP));
    }

    @Test
    @Config(qualifiers = "ja")
    public void aJapaneseDeviceGetsTheJapanesePages() throws Exception {
        Activity howToUse = Robolectric.buildActivity(TalrovelHowToUseActivity.class).setup().get();
        String url = helpPage(howToUse, R.id.help_scan_button, HelpType.SCAN_HELP);
        // The "ja" qualifier changes the folder to help-ja, while the file name stays the same.
        assertEquals("file:///android_asset/help-ja/android/scan.htm", url);
        // Opening the asset proves the page exists; a missing file throws IOException and fails
        // the test.
        howToUse.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void helpLinkOpensTheBrowserOnAnOutsideNetworkElseAsksForWifi() {
        Activity howToUse = Robolectric.buildActivity(TalrovelHowToUseActivity.class).setup().get();
        howToUse.findViewById(R.id.help_link_button).performClick();
        // With the default active network, the link goes straight to a VIEW intent.
        Intent browser = shadowOf(howToUse).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(howToUse.getString(R.string.about_click_help_url), browser.getDataString());
        ConnectivityManager connectivity = (ConnectivityManager) howToUse.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next click take the no-network path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        howToUse.findViewById(R.id.help_link_button).performClick();
        // This time no browser intent is queued.
        assertNull(shadowOf(howToUse).getNextStartedActivity());
        // Idling lets a posted dialog show before ShadowDialog is queried.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(howToUse.getString(R.string.talrovel_how_to_use_connect_wifi), shadowOf(dialog).getMessage().toString());
    }
}

package jp.co.beltelio.mcopy.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToConnectDfeActivity;
import jp.co.beltelio.mcopy.print.PrintRig;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the connect guide joins the device's Wi-Fi network, then the send starts. */
@RunWith(RobolectricTestRunner.class)
public class HowToConnectDfeTest {
    @Rule
    public PrintRig rig = new PrintRig();

    @Test
    public void connectJoinsTheDeviceNetworkAndDontShowAgainTurnsTheGuideOff() throws Exception {
        File a = PrintRig.addFile("a.jpg", 1000);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        list.fragment.sendButton.performClick();
        TalrovelHowToConnectDfeActivity guide = PrintRig.follow(list, TalrovelHowToConnectDfeActivity.class);
        ((CheckBox) guide.findViewById(R.id.checkbox_HowToFragment_dontShowAgain)).performClick();
        assertFalse(AppBean.getInstance().isShowHowToConnect());

        // Not on the device's network yet: the app asks, then connects through a network request.
        ((Button) guide.findViewById(R.id.button_HowToConnectDfeF_Connect)).performClick();
        PrintRig.idle();
        PrintRig.clickDialog(AlertDialog.BUTTON_POSITIVE);
        Network wifi = PrintRig.answerNetworkRequest();
        WifiManager wm = (WifiManager) guide.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wm.getNetworkSuggestions().get(0).getSsid().contains(AppBean.getInstance().getAppName()));
        ConnectivityManager cm = (ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(wifi, cm.getBoundNetworkForProcess());

        PrintRig.await(() -> shadowOf(guide).peekNextStartedActivity() != null);
        ArrayList<TalrovelDocument> sent = PrintRig.follow(guide, TalrovelFileSendActivity.class).getIntent()
                .getParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT");
        assertEquals(a.getPath(), sent.get(0).getPath());

        // The next send skips the guide.
        list.fragment.sendButton.performClick();
        PrintRig.follow(list, TalrovelFileSendActivity.class);
    }
}

/*
 * Walks the send path from the imported file list through the connect guide. The first send opens
 * the guide. Tapping Connect raises a confirmation dialog. Accepting it leads to a Wi-Fi network
 * suggestion for the device's SSID and a network request, which the rig answers. The process is
 * then bound to that network, and the send screen starts with the selected documents. Other tests
 * cancel the connect while it waits for the network, check the host-name wait with an unknown
 * name, and open the guide without a service.
 */
package jp.co.beltelio.mcopy.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToConnectDfeActivity;
import jp.co.beltelio.mcopy.help.fragment.TalrovelHowToConnectDfeFragment;
import jp.co.beltelio.mcopy.print.PrintRig;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.utils.WifiHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9: the connect guide joins the device's Wi-Fi network, then the send starts. */
@RunWith(RobolectricTestRunner.class)
public class HowToConnectDfeTest {
    @Rule
    public PrintRig rig = new PrintRig();

    @Test
    public void connectJoinsTheDeviceNetworkAndDontShowAgainTurnsTheGuideOff() throws Exception {
        // The file's path is compared later with the document handed to the send screen.
        File a = PrintRig.addFile("a.jpg", 1000);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        list.fragment.sendButton.performClick();
        TalrovelHowToConnectDfeActivity guide = PrintRig.follow(list, TalrovelHowToConnectDfeActivity.class);
        ((CheckBox) guide.findViewById(R.id.checkbox_HowToFragment_dontShowAgain)).performClick();
        // The check turns the guide off at once; the second send at the end of this test relies on
        // it.
        assertFalse(AppBean.getInstance().isShowHowToConnect());

        // Not on the device's network yet: the app asks, then connects through a network request.
        ((Button) guide.findViewById(R.id.button_HowToConnectDfeF_Connect)).performClick();
        PrintRig.idle();
        PrintRig.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The rig answers the pending network request and returns the Network it supplied; that
        // same object must become the process's bound network.
        Network wifi = PrintRig.answerNetworkRequest();
        WifiManager wm = (WifiManager) guide.getSystemService(Context.WIFI_SERVICE);
        // Only the first suggestion is checked, and with contains, so its SSID may hold more
        // characters than the device name.
        assertTrue(wm.getNetworkSuggestions().get(0).getSsid().contains(AppBean.getInstance().getDeviceSsid()));
        ConnectivityManager cm = (ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(wifi, cm.getBoundNetworkForProcess());

        // The send screen starts only after the connection completes asynchronously, so the test
        // polls for it.
        PrintRig.await(() -> shadowOf(guide).peekNextStartedActivity() != null);
        // The extra key must match the one under which the guide forwards the selected documents.
        ArrayList<TalrovelDocument> sent = PrintRig.follow(guide, TalrovelFileSendActivity.class).getIntent()
                .getParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT");
        assertEquals(a.getPath(), sent.get(0).getPath());

        // The next send skips the guide.
        list.fragment.sendButton.performClick();
        PrintRig.follow(list, TalrovelFileSendActivity.class);
    }

    @Test
    public void aCancelEndsTheConnectAloneAndAnUnknownDeviceNameFailsIt() throws Exception {
        PrintRig.addFile("a.jpg", 1000);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        list.fragment.sendButton.performClick();
        TalrovelHowToConnectDfeActivity guide = PrintRig.follow(list, TalrovelHowToConnectDfeActivity.class);
        ((Button) guide.findViewById(R.id.button_HowToConnectDfeF_Connect)).performClick();
        PrintRig.idle();
        PrintRig.clickDialog(AlertDialog.BUTTON_POSITIVE);
        ConnectivityManager cm = (ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A registered network callback shows the connect task is waiting for the device's
        // network, so the cancel below lands in the middle of the connect.
        PrintRig.await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty()); // waiting for the device's network
        TalrovelHowToConnectDfeFragment fragment = (TalrovelHowToConnectDfeFragment) guide.getFragmentManager()
                .findFragmentById(R.id.talrovel_fragment_how_to_connect_dfe);
        // The cancel is delivered to the fragment directly, with an empty argument.
        fragment.onCancelClicked("");
        assertFalse(Thread.interrupted()); // the connecting thread is stopped, not this one
        // A null task marks the connect as ended, and no queued activity shows that the send never
        // started.
        PrintRig.await(() -> fragment.mWifiConnectTask == null);
        assertNull(shadowOf(guide).peekNextStartedActivity());

        PrintRig.joinDeviceNetwork(); // an address on the network is not yet a device that answers to the name
        // Joining the network does not satisfy the name check; an unknown name returns false.
        assertFalse(WifiHelper.waitForHostName("no-such-device"));
    }

    @Test
    public void aGuideOpenedWithoutAServiceShowsTheSendLayout() {
        // Built with no intent extras, so no service is given, and the guide shows the send
        // message text.
        TalrovelHowToConnectDfeActivity guide = Robolectric.buildActivity(TalrovelHowToConnectDfeActivity.class).setup().get();
        assertEquals(guide.getString(R.string.talrovel_connect_dfe_send_message),
                ((TextView) guide.findViewById(R.id.textView_HowToConnectDfeF_Message)).getText().toString());
    }
}

/*
 * Sets up each print test with a temporary folder, a DeviceStub listening on the fixed TCP port,
 * and host state faked through Robolectric shadows. It also offers the steps that walk the app
 * from screen to screen. As a JUnit rule, before starts the device and points the JVM's HTTP proxy
 * properties at it, and after undoes both; the static helpers are shared with the scan tests.
 * Started activities and services are taken from the shadows' queues in the order the app started
 * them, so each follow or startService consumes one entry.
 */
package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.model.PrintSettings;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.device.DeviceStub;

/**
 * What the print tests share: the device stand-in, the host's parts (location, Wi-Fi, free space)
 * given through Robolectric's shadows, and the steps that follow the app from screen to screen.
 */
public class PrintRig extends ExternalResource {
    /**
     * This is used directly rather than as a rule, so before and after create and delete it by
     * hand.
     */
    public final TemporaryFolder tmp = new TemporaryFolder();
    public DeviceStub device;
    /**
     * The folder handed to the device as its print folder; the device's printed files land here.
     */
    public File printed;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        printed = tmp.newFolder("printed");
        device = startDevice(new DeviceStub(tmp.newFolder("scan"), printed, "01", 0, DeviceStub.TCP_PORT));
        Application app = AppBean.getInstance();
        // Location on and 4 GiB free are the defaults the send checks pass on; tests switch them
        // off where they check the refusals.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The service type is set first, because setFreeSpace registers its stats for whatever
        // folder getCurrentDir returns at the time of the call.
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);
        setFreeSpace(1L << 32);
    }

    @Override
    protected void after() {
        stopDevice(device);
        tmp.delete();
    }

    /** Starts the stand-in and points the app's HTTP at it. */
    public static DeviceStub startDevice(DeviceStub device) throws IOException, InterruptedException {
        // TCP 50001 is fixed, and other test runs on this machine may hold it for a while.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            // A failed bind lands in the catch, after which the loop's update step sleeps 200 ms
            // before the next try; break skips that sleep once the device has started.
            try {
                device.start();
                break;
            } catch (BindException e) {
                // Fails the test once the 60 s deadline passes with the port still bound.
                assertTrue("TCP port " + DeviceStub.TCP_PORT + " stays busy", System.currentTimeMillis() < end);
            }
        }
        // Plain HTTP connections made through java.net follow these properties, so the app's
        // requests reach the device's HTTP port on the local machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(device.httpPort()));
        return device;
    }

    public static void stopDevice(DeviceStub device) {
        // Clears the proxy so a later test does not send its HTTP to a closed port.
        device.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The location permission, as the package manager reports it: granted while the app requests it. */
    public static void grantLocation(boolean granted) {
        Application app = AppBean.getInstance();
        // The package info is changed in place, so the new list holds for every later permission
        // check.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        // Removing the permission first keeps it listed at most once, whatever the list held
        // before.
        requested.remove(Manifest.permission.ACCESS_FINE_LOCATION);
        if (granted) {
            requested.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        info.requestedPermissions = requested.toArray(new String[0]);
        // Keeps the flags array the same length as the names; copyOf pads new slots with 0 or
        // drops the tail.
        info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, requested.size());
    }

    /** Free space of the service folder, as StatFs reports it. */
    public static void setFreeSpace(long bytes) {
        // With 4096-byte blocks, 1L << 32 gives 1048576 blocks and 1L << 40 gives 268435456. The
        // int cast holds for sizes below 2^43 bytes, and any remainder under a block is dropped.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        // Total, free and available blocks are all set to the same count.
        ShadowStatFs.registerStats(AppBean.getInstance().getCurrentDir(), blocks, blocks, blocks);
    }

    /** An imported file as the import tasks store it: <service folder>/<name>/<name>. */
    public static File addFile(String name, int size) throws IOException {
        File dir = new File(AppBean.getInstance().getCurrentDir(), name);
        dir.mkdirs();
        byte[] data = new byte[size];
        // Seeding with the name's hash gives the same bytes for the same name on every run; a size
        // of 0 writes an empty file.
        new Random(name.hashCode()).nextBytes(data);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The Wi-Fi stack's part: connected to the device's network with an IPv4 address. */
    public static void joinDeviceNetwork() throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(AppBean.getInstance().getDeviceSsid());
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.10"));
        // An IPv4 address together with the COMPLETED supplicant state makes the connection look
        // finished and addressed.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // Later getConnectionInfo calls return this info until it is set again.
        shadowOf((WifiManager) AppBean.getInstance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * The Wi-Fi stack's part of a connect: once the app has requested the network, the device's
     * network comes up and the request's callback hears of it.
     */
    public static Network answerNetworkRequest() throws IOException {
        ConnectivityManager cm = (ConnectivityManager) AppBean.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waits until the app has registered its request callback, so there is a callback to tell.
        await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        // Takes the first network whose capabilities carry Wi-Fi; get throws if there is none.
        Network wifi = Arrays.stream(cm.getAllNetworks())
                .filter(n -> cm.getNetworkCapabilities(n).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)).findFirst().get();
        // The connection info is set before onAvailable, so the callback already sees the device's
        // SSID.
        joinDeviceNetwork();
        // Only the first registered callback is told, which suits a single pending request.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(wifi);
        return wifi;
    }

    /** Runs the main looper for a frame, so views lay out again. */
    public static void idle() {
        // Advances the looper clock by 20 ms and runs the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (at most 30 s). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // One idle before the first check lets work that is already posted run.
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives the app's background threads time. The 50 ms idle below
                // moves the looper clock by the same amount, so delayed main-thread tasks come due
                // at about wall-clock pace.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure, so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the imported-file list and waits for its files. */
    public static TalrovelImportedFileListActivity openList() {
        TalrovelImportedFileListActivity list = Robolectric.buildActivity(TalrovelImportedFileListActivity.class).setup().get();
        // setup has created and resumed the activity; the adapter appears only once the files are
        // loaded, which this waits for.
        await(() -> list.fragment.adapter != null);
        return list;
    }

    /** Builds the activity the given one started, after checking it is the expected screen. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Idling first lets a start posted by the last click take place.
        idle();
        // Consumes the oldest start not yet taken; if nothing was started, the null intent fails
        // here with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the app's own intent, so it sees the extras the app sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the start intent the app sent to DFEConnectionService, as the host would. */
    public static void startService() {
        Intent intent = shadowOf(AppBean.getInstance()).getNextStartedService();
        assertEquals(DFEConnectionService.class.getName(), intent.getComponent().getClassName());
        // Calls create and then startCommand, with flags 0 and start id 1, in the order the system
        // would.
        Robolectric.buildService(DFEConnectionService.class, intent).create().startCommand(0, 1);
    }

    /** Opens the list, sends its selected files (guide off, on the device's network) and runs the service. */
    public static TalrovelFileSendActivity send() throws IOException {
        return send(openList());
    }

    public static TalrovelFileSendActivity send(TalrovelImportedFileListActivity list) throws IOException {
        // With the guide off, the send button goes straight to TalrovelFileSendActivity instead of
        // TalrovelHowToConnectDfeActivity.
        AppBean.getInstance().setShowHowToConnectDfe(false);
        joinDeviceNetwork();
        list.fragment.sendButton.performClick();
        TalrovelFileSendActivity send = follow(list, TalrovelFileSendActivity.class);
        // By now the send screen has asked for DFEConnectionService; this runs that start.
        startService();
        return send;
    }

    /** Follows to the error detail screen and checks that it shows the error's ERROR_INFO_TABLE row. */
    public static TalrovelErrorDetailActivity followError(Activity from, Constant.TalrovelErrorType error) {
        // The app records the error before starting the screen, and that record picks the table
        // row to check against.
        assertEquals(error, PrintSettings.getLastError());
        TalrovelErrorDetailActivity screen = follow(from, TalrovelErrorDetailActivity.class);
        // Column 7 holds the error's name; get throws if no row matches.
        Object[] row = Arrays.stream(Constant.ERROR_INFO_TABLE).filter(r -> error.name().equals(r[7])).findFirst().get();
        Resources res = screen.getResources();
        // The title joins the strings of columns 2 and 0 in the form "<column 2>(<column 0>)".
        assertEquals(res.getString((Integer) row[2]) + "(" + res.getString((Integer) row[0]) + ")", screen.getTitle());
        ImageView icon = screen.findViewById(R.id.talrovelErrorIcon);
        assertEquals(row[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        int[] texts = {R.id.content_message, R.id.solutions_message, R.id.hint_message};
        for (int i = 0; i < texts.length; i++) {
            TextView text = screen.findViewById(texts[i]);
            // Columns 3 to 5 hold the message ids for content, solutions and hint. An id of 0
            // means the view is not visible, which is compared here as null.
            int id = (Integer) row[3 + i];
            // Each message is formatted with the service title as its argument.
            String expected = id == 0 ? null : String.format(res.getString(id), AppBean.getInstance().getServiceTitle());
            assertEquals(expected, text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        // A column 6 value of 1 shows the settings button; any other value must leave it
        // INVISIBLE, not GONE.
        assertEquals(row[6].equals(1) ? View.VISIBLE : View.INVISIBLE, screen.findViewById(R.id.settingsButton).getVisibility());
        return screen;
    }

    public static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }
}

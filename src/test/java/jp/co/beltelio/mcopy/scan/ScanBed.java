/*
 * Gives the scan tests the host state they need through Robolectric shadows: the location
 * permission and switch, Wi-Fi joined to the device's network as the only network, and free space
 * on the app's folder. It reuses PrintRig for the device and the proxy settings, adding a service
 * cancel on stop. It also drives the main looper one task at a time, so tests can act between
 * tasks.
 */
package jp.co.beltelio.mcopy.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.print.PrintRig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.device.DeviceStub;

/** The host's part for the scan tests: Wi-Fi joined to the device, free space, the device stand-in. */
final class ScanBed {
    /**
     * There are no instances; only the static helpers are used.
     */
    private ScanBed() {
    }

    /** Wi-Fi on and joined to the device's network (SSID AppBean.getDeviceSsid()), location on and allowed. */
    static void joinDeviceWifi() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted through the shadow application here, unlike
        // PrintRig.grantLocation, which edits the package info.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        PrintRig.joinDeviceNetwork();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(100);
        // Clearing first leaves this network as the only one the app can find.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Without the Wi-Fi transport, the network would not pass capability checks such as the
        // filter in PrintRig.answerNetworkRequest.
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /** Free space of the app's folders (scan and print), in 4 KB blocks. */
    static void freeBlocks(int blocks) {
        // Total blocks are twice the free ones, and free and available match. With 4096-byte
        // blocks, 100000 blocks give 409600000 bytes free.
        ShadowStatFs.registerStats(AppBean.getPrintSettings().getFilesDir(), blocks * 2, blocks, blocks);
    }

    static DeviceStub startDevice(File scanDir, File printDir) throws IOException, InterruptedException {
        // The device starts with service type "03" and the scan and print folders the test gives
        // it.
        return PrintRig.startDevice(new DeviceStub(scanDir, printDir, "03", 0, DeviceStub.TCP_PORT));
    }

    static void stopDevice(DeviceStub device) {
        // Cancels DFEConnectionService's work before the device and the proxy settings go away.
        DFEConnectionService.cancel();
        PrintRig.stopDevice(device);
    }

    static File randomFile(File dir, String name, int size, long seed) throws IOException {
        byte[] data = new byte[size];
        // Unlike PrintRig.addFile, the seed is passed in, so files with the same name can hold
        // different bytes.
        new Random(seed).nextBytes(data);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    static void click(View view) throws InterruptedException {
        Thread.sleep(110); // DialogHelper.canExecuteClickEvent lets one click through per 100 ms
        // performClick returns true only when a listener took the click, so a view with no
        // listener fails here.
        assertTrue(view.performClick());
    }

    /** Runs the DFEConnectionService start the app asked for last (its work runs on its own thread). */
    static void runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A null intent means the app has started no service since the last one was taken.
        assertTrue("the service was started", intent != null);
        Robolectric.buildService(DFEConnectionService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs main-looper tasks one by one (the clock moving on while none is due), calling step after each,
     * until done holds (at most 30 s).
     */
    static void runUntil(BooleanSupplier done, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When nothing is due, 10 ms of real time and 10 ms of looper clock pass together, so
            // delayed tasks come due and background threads get time.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            } else {
                // Runs exactly one due task, so step can look at the state between tasks.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // step runs after every pass, idle or not; callers with nothing to do pass an empty
            // one.
            step.run();
        }
    }
}

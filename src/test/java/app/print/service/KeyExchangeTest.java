package app.print.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.app.DFEProcessResultsType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceStub;

/**
 * The print service as DFEConnectionService creates it, against the device stand-in: initialize,
 * key exchange (FE10 / FE20) and a status (FE30) sealed with the key the device made.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DeviceStub device;

    @Before
    public void startDevice() throws IOException {
        device = new DeviceStub(tmp.newFolder("scan"), tmp.newFolder("printed"), "02", 0, DeviceStub.TCP_PORT);
        device.start();
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    private static DfeService printService() {
        return DfeServiceFactory.create(new ArrayList<>(), null, "01", "02", "1234");
    }

    @Test
    public void theAppGetsTheKeyTheDeviceMade() {
        DfeService service = printService();
        assertEquals(DFEProcessResultsType.INIT_STATUS_SUCCESS, service.initialize());
        assertEquals(DFEProcessResultsType.RESULT_CONTINUE_STATUS_SUCCESS, service.runProcess());
        assertArrayEquals(device.aesKey(), service.aesKey.first);
        assertArrayEquals(device.aesIv(), service.aesKey.second);
        assertEquals(1234, device.connectNo());

        assertEquals(DFEProcessResultsType.TCP_STATUS_SUCCESS, service.sendStatus("01"));
        assertEquals(1, device.lastStatus()[0]);
    }

    @Test
    public void anotherServiceOrARefusalStopsTheSession() {
        device.setServiceType("04");
        assertEquals(DFEProcessResultsType.INIT_ERROR_STATUS_SERVICE_ID, printService().initialize());

        device.setRefuse(true);
        DfeService service = printService();
        assertEquals(DFEProcessResultsType.RESULT_ERROR_STATUS_CONNECT_RESULT_ERROR, service.runProcess());
        assertNull(service.aesKey);
    }
}

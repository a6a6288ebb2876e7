/*
 * Checks the CAN providers found through Lookup and the loopback behaviour of each driver. The
 * first test expects four registered providers, none supporting Linux, and an empty CAN interface
 * list from the gateway. Each driver test checks the hardware names its driver lists and runs the
 * shared loopsAFrameBack sequence: init, configure, start, transmit, read, flush and stop. Some
 * driver tests also check a small extra: a DLC setter round trip, a failing channel-2 start, or a
 * struct size.
 */
package net.pelmevia.wcomm.can;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

import com.sun.jna.ptr.IntByReference;

import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.server.modbus.tcp.GatewayProcess;
import net.pelmevia.wcomm.wcommcanixxat.CanIxxat;
import net.pelmevia.wcomm.wcommcanixxat.IxxatApi;
import net.pelmevia.wcomm.wcommcankorlan.CanKorlan;
import net.pelmevia.wcomm.wcommcanpeak.CanPeak;
import net.pelmevia.wcomm.wcommcanvector.CanVector;
import net.pelmevia.wcomm.wcommcanvector.VectorApi;

/**
 * Runs on the CAN stand-ins of stubs/native, each one adapter with one channel on a loopback bus.
 */
class CanDriversTest {

    /**
     * Fills a whole 8-byte frame, so one full read returns exactly these bytes.
     */
    private static final byte[] FRAME = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Twelve bytes is more than one frame holds, so the helper can see how a driver splits or cuts
     * a long message.
     */
    private static final byte[] MESSAGE = {-64, -63, -62, -61, -60, -59, -58, -57, -56, -55, -54, -53};

    @Test
    void interfaceListHoldsTheDriversOfThisPlatform() throws Exception {
        Collection<? extends CanProvider> drivers = Lookup.getDefault().lookupAll(CanProvider.class);
        // Four providers are registered and none claims Linux support; the gateway's interface
        // list is then expected to be empty.
        assertEquals(4, drivers.size());
        assertTrue(drivers.stream().noneMatch(CanProvider::isLinuxSupported));
        try (GatewayProcess gateway = new GatewayProcess(Map.of())) {
            ModbusTCPHelper client = gateway.connect();
            JSONObject answer = new JSONObject(client.exchangeJsonObject("\"getCanInterfaces\"", null));
            assertEquals("success", answer.getString("status"));
            assertEquals(0, answer.getJSONArray("objects").length());
            client.disconnect();
        }
    }

    /**
     * Opens the first hardware the driver lists, loops a frame back, then a 3-byte and a 12-byte
     * message (split into 8 + 4 by a driver sending a list of frames, else its first 8 bytes), and
     * closes again.
     */
    private static void loopsAFrameBack(CanProvider driver, String hardware, int expectedId, boolean sendsFrameList) {
        assertTrue(driver.initDriver(hardware));
        assertTrue(driver.configureChannel(1, 500000));
        assertTrue(driver.startStop(true));
        assertTrue(driver.isOpenPort());
        assertTrue(driver.transmit(0x123, FRAME, FRAME.length));
        byte[] received = new byte[8];
        IntByReference id = new IntByReference();
        assertEquals(8, driver.readMessageBuffer(received, id));
        assertArrayEquals(FRAME, received);
        // The reported id may differ from the one sent: one driver reports 0x80000123 for 0x123,
        // with the top bit marking an extended id.
        assertEquals(expectedId, id.getValue());
        assertTrue(driver.transmit(0x123, Arrays.copyOf(MESSAGE, 3), 3));
        assertEquals(3, driver.readMessageBuffer(received, id));
        assertArrayEquals(Arrays.copyOf(MESSAGE, 3), Arrays.copyOf(received, 3));
        assertTrue(driver.transmit(0x123, MESSAGE, MESSAGE.length));
        assertEquals(8, driver.readMessageBuffer(received, id));
        assertArrayEquals(Arrays.copyOf(MESSAGE, 8), received);
        if (sendsFrameList) {
            assertEquals(4, driver.readMessageBuffer(received, id));
            assertArrayEquals(Arrays.copyOfRange(MESSAGE, 8, 12), Arrays.copyOf(received, 4));
            assertEquals(expectedId, id.getValue());
        }
        // Once every sent frame has been consumed, an empty queue reads as 0 bytes.
        assertEquals(0, driver.readMessageBuffer(received, id));
        assertTrue(driver.flushQueue());
        assertTrue(driver.startStop(false));
        assertFalse(driver.isOpenPort());
        driver.cleanUp();
    }

    @Test
    void ixxat() {
        CanIxxat driver = new CanIxxat();
        assertArrayEquals(new String[]{"HW000001-STANDIN"}, driver.getDrivers());
        loopsAFrameBack(driver, "HW000001-STANDIN", 0x123, true);
        IxxatApi.StructBits info = new IxxatApi.StructBits();
        // Setting 8 and then 3 must read back as 3, so the second call replaces the DLC bits
        // rather than combining with them.
        info.setDlc(8);
        info.setDlc(3);
        assertEquals(3, info.getDlc());
    }

    @Test
    void korlanListsTheHardwareOfTheWindowsRegistryOnly() {
        CanKorlan driver = new CanKorlan();
        // getDrivers fails with UnsatisfiedLinkError here, yet the driver still opens hardware
        // given by name.
        assertThrows(UnsatisfiedLinkError.class, driver::getDrivers);
        loopsAFrameBack(driver, "KORLAN-0001", 0x123, false);
    }

    @Test
    void peak() {
        CanPeak driver = new CanPeak();
        assertArrayEquals(new String[]{"PCAN-USB"}, driver.getDrivers());
        // Channel 2 configures but cannot start; loopsAFrameBack then reconfigures channel 1.
        assertTrue(driver.configureChannel(2, 500000));
        assertFalse(driver.startStop(true));
        loopsAFrameBack(driver, "PCAN-USB", 0x123, false);
    }

    @Test
    void vectorSendsExtendedIds() {
        CanVector driver = new CanVector();
        assertArrayEquals(new String[]{"VN1630-12345"}, driver.getDrivers());
        loopsAFrameBack(driver, "VN1630-12345", 0x80000123, true);
        VectorApi.XLcanTxEvent event = new VectorApi.XLcanTxEvent();
        event.read();
        // Reading a default event must leave the mapped struct at 88 bytes.
        assertEquals(88, event.size());
    }
}

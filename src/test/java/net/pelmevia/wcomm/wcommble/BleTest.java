/*
 * Tests Bluetooth LE access both directly and through a gateway process. It covers scanning for
 * peripherals, Modbus register traffic with a connected peripheral, and a request that gets no
 * reply. It also checks a gateway relay that must survive a scan made while its peripheral is
 * connected.
 */
package net.pelmevia.wcomm.wcommble;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.server.modbus.tcp.GatewayProcess;
import net.pelmevia.wcomm.wcommble.client.BleController;
import net.pelmevia.wcomm.wcommble.client.BleMaster;
import net.pelmevia.wcomm.wcommble.client.BleScan;

/**
 * Runs on the SimpleBLE stand-in of stubs/native: peripherals D0:5F:B8:00:00:01 (-60 dBm) and
 * :02 (-72 dBm) are in range, :03 (-91 dBm) is below the cut-off.
 */
class BleTest {

    private static final String DRIVE = "D0:5F:B8:00:00:01";

    /**
     * Checks both count and order: the -60 dBm drive comes first, the -72 dBm one second, and the
     * -91 dBm one is absent.
     */
    private static void assertPeripheralsInRange(JSONArray devices) {
        assertEquals(2, devices.length());
        assertEquals(DRIVE, devices.getJSONObject(0).getString("address"));
        assertEquals("Drive-1", devices.getJSONObject(0).getString("name"));
        assertEquals(-60, devices.getJSONObject(0).getInt("rssi"));
        assertEquals("D0:5F:B8:00:00:02", devices.getJSONObject(1).getString("address"));
    }

    @Test
    void scanListsThePeripheralsInRange() throws Exception {
        assertPeripheralsInRange(new BleScan().bleDevicesDiscovered());
        try (GatewayProcess gateway = new GatewayProcess(Map.of())) {
            ModbusTCPHelper client = gateway.connect();
            // The JSON call is a quoted function name, and a success reply carries the peripherals
            // under objects.
            JSONObject answer = new JSONObject(client.exchangeJsonObject("\"getBleDevices\"", null));
            assertEquals("success", answer.getString("status"));
            assertPeripheralsInRange(answer.getJSONArray("objects"));
            client.disconnect();
        }
    }

    @Test
    void modbusOverBleWithRepliesLongerThanOnePacket() throws Exception {
        BleDeviceConnection connection = new BleDeviceConnection(new BleMaster(new BleController(DRIVE)), DRIVE, 1);
        ModbusHelper helper = connection.getModbusHelper();
        helper.connect();
        assertTrue(helper.isConnected());
        // Registers 50 to 69 get 1000 to 1019, then register 69 (index 19) becomes -1, read back
        // unsigned as 0xFFFF. The 20-register read carries a 40-byte data field.
        short[] values = new short[20];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) (1000 + i);
        }
        helper.writeMultipleRegisters((short) 50, values);
        helper.writeSingleRegister((short) 69, (short) -1);
        Register[] registers = helper.readHoldingRegisters((short) 50, (short) 20);
        assertEquals(1000, registers[0].intValue());
        assertEquals(1018, registers[18].intValue());
        assertEquals(0xFFFF, registers[19].intValue());
        helper.disconnect();

        // a request of one full packet that the peripheral waits to see continued: no answer, one retry
        BleMaster silent = new BleMaster(new BleController("D0:5F:B8:00:00:02"), 300, 0, 0, 1);
        silent.connect();
        // The preemptive 5 s limit fails the test instead of hanging if the timeout and retry
        // never end; the expected result is a NegativeConfirmationException.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(NegativeConfirmationException.class, () -> silent.handshaking(new ModbusPDU(new byte[20]))));
        silent.disconnect();
    }

    @Test
    void gatewayRelaysToThePeripheral() throws Exception {
        String key = "BLE/" + DRIVE + "/@1";
        // The timeout given to BleMessage's constructor (700) is what getTimeout returns.
        assertEquals(700, new Util.BleMessage(Util.MESSAGE_BLE, 1, 0, 0, 700, DRIVE).getTimeout());
        try (GatewayProcess gateway = new GatewayProcess(Map.of(), key)) {
            ModbusTCPHelper client = gateway.connect();
            // Subscribing routes this client's following requests to the peripheral at DRIVE, unit
            // 1.
            client.subscribeClient(key);
            client.writeSingleRegister((short) 3, (short) 33);
            assertEquals(33, client.readHoldingRegisters((short) 3, (short) 1)[0].intValue());
            // a scan while the peripheral is connected disconnects it; the next request connects again
            ModbusTCPHelper scanner = gateway.connect();
            assertPeripheralsInRange(new JSONObject(scanner.exchangeJsonObject("\"getBleDevices\"", null)).getJSONArray("objects"));
            scanner.disconnect();
            // The 33 written before the scan must read back, so the relay has to reach the
            // peripheral again after the scan.
            assertEquals(33, client.readHoldingRegisters((short) 3, (short) 1)[0].intValue());
            client.disconnect();
        }
    }
}

/*
 * Runs Modbus TCP clients against FieldDevice, both directly and through the gateway. The direct
 * test covers register, coil and identification calls and an exception reply for input registers.
 * It also checks that a silent server gets one request and no retries. The gateway tests forward
 * reads and writes to the device and fail once it is closed. They also run function 106 device
 * discovery over UDP, first busy and then answered, including the paging of several replies.
 */
package net.pelmevia.wcomm.modbus.tcp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPMaster;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceDiscoveryConfirmationWrapper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.server.modbus.tcp.GatewayProcess;
import net.pelmevia.wcomm.udp.SocketUdp;
import stub.FieldDevice;

class ModbusTCPDeviceTest {

    /**
     * Discovery request body; the gateway requests prefix one more byte, left 0 for the first page
     * and set to 0xFF for the next.
     */
    private static final byte[] DISCOVERY_REQUEST = {0x01, 0x01, 0x00, 0x00, 0x00, 0x00};

    @Test
    void libraryClientOnTheFieldDevice() throws Exception {
        int port = GatewayProcess.freePort();
        try (FieldDevice device = new FieldDevice()) {
            device.serveTcp(port);
            ModbusTCPHelper client = new ModbusTCPHelper(new ModbusTCPMaster.Builder().hostAddress("127.0.0.1").port(port).build());
            client.connect();
            client.writeMultipleRegisters((short) 100, new short[]{1, 2, 3});
            client.writeSingleRegister((short) 101, (short) 20);
            // Register 101 was overwritten with 20 after the block write, so index 1 of the read
            // from 100 holds 20 rather than 2.
            assertEquals(20, client.readHoldingRegisters((short) 100, (short) 3)[1].intValue());
            client.writeMultipleCoils((short) 9, new boolean[]{true, true, false, true});
            client.writeSingleCoil((short) 10, false);
            // Coils 9 to 12 were written true, true, false, true; clearing coil 10 turns the
            // second value false.
            assertArrayEquals(new boolean[]{true, false, false, true}, client.readCoils((short) 9, (short) 4));
            assertArrayEquals(new String[]{"Stand-in", "FieldDevice", "1.0"}, client.readBasicDeviceIdentification());
            ModbusExceptionResponseException refused = assertThrows(ModbusExceptionResponseException.class,
                    () -> client.readInputRegisters((short) 0, (short) 1));
            // Input registers are refused with exception code 1, the Modbus illegal-function code.
            assertEquals(1, refused.getConfirmationPDU().getExceptionCode());
            client.disconnect();
        }
        // a silent device gets the request once: no retries by default
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ModbusTCPHelper client = new ModbusTCPHelper(new ModbusTCPMaster.Builder().hostAddress("127.0.0.1").port(silent.getLocalPort()).build());
            // A 300 ms timeout keeps the wait for the missing reply short.
            client.setTimeout(300);
            client.connect();
            try (Socket device = silent.accept()) {
                assertThrows(NegativeConfirmationException.class, () -> client.readHoldingRegisters((short) 0, (short) 1));
                Thread.sleep(200);
                // Twelve pending bytes are exactly one read request, a 7-byte MBAP header plus a
                // 5-byte PDU; a retry would leave 24.
                assertEquals(12, device.getInputStream().available());
            }
        }
    }

    @Test
    void gatewayForwardsToTheFieldDevice() throws Exception {
        int port = GatewayProcess.freePort();
        FieldDevice device = new FieldDevice();
        device.serveTcp(port);
        // The same connection string, settings suffix included, starts the gateway and subscribes
        // the client.
        try (GatewayProcess gateway = new GatewayProcess(Map.of(), "Ethernet/Modbus-TCP/127.0.0.1:" + port + "/@1#0#0#2000#40")) {
            ModbusTCPHelper client = gateway.connect();
            client.subscribeClient("Ethernet/Modbus-TCP/127.0.0.1:" + port + "/@1#0#0#2000#40");
            client.writeSingleRegister((short) 7, (short) 77);
            assertEquals(77, client.readHoldingRegisters((short) 7, (short) 1)[0].intValue());
            client.writeSingleCoil((short) 2, true);
            // Only coil 2 was set, so reading two coils from 1 gives false, true.
            assertArrayEquals(new boolean[]{false, true}, client.readCoils((short) 1, (short) 2));

            device.close();
            // Once the device is closed, each forwarded read comes back as a Modbus exception; the
            // second call checks that this repeats.
            assertThrows(ModbusExceptionResponseException.class, () -> client.readHoldingRegisters((short) 7, (short) 1));
            assertThrows(ModbusExceptionResponseException.class, () -> client.readHoldingRegisters((short) 7, (short) 1));
            client.disconnect();
        }
    }

    @Test
    void discoveryFindsTheFieldDevice() throws Exception {
        int port = GatewayProcess.freePort();
        try (FieldDevice device = new FieldDevice(); GatewayProcess gateway = new GatewayProcess(Map.of())) {
            device.serveTcp(port);
            // FieldDevice is expected to answer discovery with its name and the address it serves
            // on.
            byte[] reply = ("FieldDevice 127.0.0.1:" + port).getBytes();

            // A client with no master still runs discovery itself, sending to the listed loopback
            // address.
            ModbusTCPHelper direct = new ModbusTCPHelper(null);
            List<byte[]> found = direct.readDeviceDiscovery(DISCOVERY_REQUEST, List.of((Inet4Address) InetAddress.getByName("127.0.0.1")));
            assertEquals(1, found.size());
            assertArrayEquals(reply, found.get(0));

            ModbusTCPHelper client = gateway.connect();
            byte[] request = new byte[1 + DISCOVERY_REQUEST.length];
            System.arraycopy(DISCOVERY_REQUEST, 0, request, 1, DISCOVERY_REQUEST.length);
            // The first gateway discovery answers with exception 6, Modbus server busy; the test
            // waits 5.5 s before asking again for the collected result.
            ModbusExceptionResponseException busy = assertThrows(ModbusExceptionResponseException.class,
                    () -> client.genericTelegram((byte) 106, request));
            assertEquals(6, busy.getConfirmationPDU().getExceptionCode());
            Thread.sleep(5500);
            byte[] answer = client.genericTelegram((byte) 106, request);
            byte[][] devices = new ReadDeviceDiscoveryConfirmationWrapper(new ModbusPDU((byte) 106, answer)).getObjects();
            assertEquals(1, devices.length);
            assertArrayEquals(reply, devices[0]);
            client.disconnect();
        }
    }

    @Test
    void discoveryAnswersPageByPage() throws Exception {
        // The test binds the discovery port itself, so it can answer the gateway's request with
        // replies of chosen sizes.
        try (DatagramSocket responder = new DatagramSocket(SocketUdp.DISCOVERY_PORT); GatewayProcess gateway = new GatewayProcess(Map.of())) {
            ModbusTCPHelper client = gateway.connect();
            byte[] request = new byte[1 + DISCOVERY_REQUEST.length];
            System.arraycopy(DISCOVERY_REQUEST, 0, request, 1, DISCOVERY_REQUEST.length);
            assertThrows(ModbusExceptionResponseException.class, () -> client.genericTelegram((byte) 106, request));
            DatagramPacket asked = new DatagramPacket(new byte[64], 64);
            responder.receive(asked);
            // a reply too long for any page is left out
            responder.send(new DatagramPacket(new byte[250], 250, asked.getSocketAddress()));
            for (byte i = 0; i < 4; i++) {
                // Four 92-byte replies are tagged 0 to 3 in their first byte, so the pages can be
                // told apart.
                byte[] reply = new byte[92];
                reply[0] = i;
                responder.send(new DatagramPacket(reply, reply.length, asked.getSocketAddress()));
            }
            Thread.sleep(5500);
            ReadDeviceDiscoveryConfirmationWrapper first = new ReadDeviceDiscoveryConfirmationWrapper(new ModbusPDU((byte) 106, client.genericTelegram((byte) 106, request)));
            // Only two 92-byte replies fit one page, so the first page holds replies 0 and 1 and
            // its more-follows bytes are non-zero.
            assertEquals(2, first.getObjects().length);
            assertArrayEquals(new byte[]{0, 2}, first.getMoreFollows());
            // Setting the prefix byte to 0xFF asks for the following page.
            request[0] = (byte) 0xFF;
            ReadDeviceDiscoveryConfirmationWrapper rest = new ReadDeviceDiscoveryConfirmationWrapper(new ModbusPDU((byte) 106, client.genericTelegram((byte) 106, request)));
            assertEquals(2, rest.getObjects().length);
            // The second object on the last page is the reply tagged 3, so reply order is kept
            // across pages.
            assertEquals(3, rest.getObjects()[1][0]);
            assertArrayEquals(new byte[]{0, 0}, rest.getMoreFollows());
            client.disconnect();
        }
    }
}

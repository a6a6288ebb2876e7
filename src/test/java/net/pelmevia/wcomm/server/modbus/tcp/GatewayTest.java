/*
 * Runs the gateway in a child process and checks it over Modbus TCP: identification, device list,
 * JSON calls, two requests sent in one write, start-up with port 2221 held, and register, coil,
 * file and refusal traffic to a virtual device. Two tests skip the process and check in memory how
 * a file read's exception reply is merged and how an identification response counts its objects.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.serial.client.ModbusSerialConfirmationADU;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeFile2ConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceIdentificationResponseWrapper;

class GatewayTest {

    @Test
    void serverIdentifiesListsSubscribesAndAnswersJson() throws Exception {
        // Nowhere/@1 is passed as a key, but the list below holds only Virtual/@1, so the test
        // expects a key of an unknown kind to be left out.
        try (GatewayProcess gateway = new GatewayProcess(Map.of(), "Virtual/@1#0#0#1000#40", "Nowhere/@1")) {
            ModbusTCPHelper client = gateway.connect();
            assertArrayEquals(new String[]{"WEG", "WComm Server", "V2.00"}, client.readBasicDeviceIdentification());
            assertArrayEquals(new String[]{"Virtual/@1"}, client.readDeviceList());
            JSONObject answer = new JSONObject(client.exchangeJsonObject("\"noSuchFunction\"", null));
            assertEquals("error", answer.getString("status"));
            client.subscribeClient("Virtual/@1#0#0#1000#40");
            client.disconnect();
        }
    }

    @Test
    void answersTwoRequestsReadTogether() throws Exception {
        try (GatewayProcess gateway = new GatewayProcess(Map.of()); Socket socket = new Socket("127.0.0.1", gateway.port)) {
            socket.setSoTimeout(5000);
            // An MBAP header (transaction 1, protocol 0, length 5, unit 1) followed by the PDU
            // 43/14 asking for basic identification from object 0.
            byte[] identification = {0, 1, 0, 0, 0, 5, 1, 43, 14, 1, 0};
            byte[] both = Arrays.copyOf(identification, 2 * identification.length);
            System.arraycopy(identification, 0, both, identification.length, identification.length);
            // Byte 1 is the low byte of the transaction id, so the second copy becomes transaction
            // 2.
            both[identification.length + 1] = 2;
            socket.getOutputStream().write(both);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (int transaction = 1; transaction <= 2; transaction++) {
                byte[] header = new byte[7];
                in.readFully(header);
                assertEquals(transaction, header[1]);
                // The length field counts the unit id and the PDU. The unit id already came with
                // the 7-byte header, hence the minus one.
                in.readFully(new byte[(header[4] << 8 | header[5] & 0xFF) - 1]);
            }
        }
    }

    @Test
    void servesModbusWhenTheFtpPortIsTaken() throws Exception {
        // Port 2221 stays held for the whole test, and the gateway must still answer Modbus on its
        // own port.
        try (ServerSocket taken = new ServerSocket(2221); GatewayProcess gateway = new GatewayProcess(Map.of(), "Virtual/@1")) {
            ModbusTCPHelper client = gateway.connect();
            assertArrayEquals(new String[]{"Virtual/@1"}, client.readDeviceList());
            client.disconnect();
        }
    }

    @Test
    void virtualDeviceThroughTheGateway() throws Exception {
        try (GatewayProcess gateway = new GatewayProcess(Map.of(), "Virtual/@1")) {
            ModbusTCPHelper client = gateway.connect();
            client.subscribeClient("Virtual/@1");

            client.writeMultipleRegisters((short) 10, new short[]{0x1234, 0x5678});
            client.writeSingleRegister((short) 12, (short) 0x0042);
            Register[] registers = client.readHoldingRegisters((short) 10, (short) 3);
            assertEquals(0x1234, registers[0].intValue());
            assertEquals(0x5678, registers[1].intValue());
            assertEquals(0x0042, registers[2].intValue());

            client.writeMultipleCoils((short) 3, new boolean[]{true, false, true});
            client.writeSingleCoil((short) 6, false);
            assertArrayEquals(new boolean[]{true, false, true, false}, client.readCoils((short) 3, (short) 4));

            // a file of 100 bytes goes to the device in telegrams of 40 and comes back whole
            byte[] file = new byte[100];
            for (int i = 0; i < file.length; i++) {
                // Values wrap to a byte, so i = 40 gives 280, stored as 24, and the file is not
                // all zeros.
                file[i] = (byte) (7 * i);
            }
            client.exchangeMode((short) 0, (byte) 0, 0, file.length);
            client.exchangeFile2((byte) 0, file.length, file);
            client.runMode();
            // The read-back opens a second exchange with length 0, then file code 1 must return
            // the 100 bytes written under code 0.
            client.exchangeMode((short) 0, (byte) 0, 0, 0);
            assertArrayEquals(file, client.exchangeFile2((byte) 1, file.length, null));
            client.runMode();

            ModbusExceptionResponseException refused = assertThrows(ModbusExceptionResponseException.class,
                    () -> client.subscribeClient("Virtual/@9"));
            // 0x0A is the Modbus exception code Gateway Path Unavailable; only Virtual/@1 was
            // configured.
            assertEquals(0x0A, refused.getConfirmationPDU().getExceptionCode());
            // After the refused subscription, the test expects requests to fail rather than go on
            // to Virtual/@1.
            assertThrows(ModbusExceptionResponseException.class, () -> client.readHoldingRegisters((short) 0, (short) 1));
            client.disconnect();
        }
    }

    @Test
    void aFileReadFragmentsExceptionIsTheMergedReply() {
        // The serial reply is unit 1, then function 0xC2 with its exception bit set, code 6 and
        // two zero CRC bytes. The merged PDU keeps code 6 under function 0xE8.
        ModbusPDU merged = ExchangeFile2ConfirmationWrapper.convertToExchangeFile2(
                List.of(new ModbusSerialConfirmationADU(new byte[]{1, (byte) 0xC2, 6, 0, 0})), (byte) 1);
        assertArrayEquals(new byte[]{(byte) 0xE8, 6}, merged.getBytes());
    }

    @Test
    void identificationStreamKeepsToTheRequestedCategory() {
        HashMap<Byte, byte[]> basic = new HashMap<>(Map.of((byte) 0, "V".getBytes(), (byte) 1, "P".getBytes(), (byte) 2, "1".getBytes()));
        HashMap<Byte, byte[]> regular = new HashMap<>(Map.of((byte) 3, "url".getBytes()));
        HashMap<Byte, byte[]> extended = new HashMap<>(Map.of((byte) 0x80, "x".getBytes()));
        // Byte 6 of the response is the object count. Category 1 counts the three basic objects,
        // and category 2 adds the one regular object for four. The extended object 0x80 is left
        // out of both.
        assertEquals(3, new ReadDeviceIdentificationResponseWrapper((byte) 1, (byte) 0x83, (byte) 0, basic, regular, extended).getBytes()[6]);
        assertEquals(4, new ReadDeviceIdentificationResponseWrapper((byte) 2, (byte) 0x83, (byte) 0, basic, regular, extended).getBytes()[6]);
    }
}

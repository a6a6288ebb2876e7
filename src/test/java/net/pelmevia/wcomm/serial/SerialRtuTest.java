/*
 * Tests the serial Modbus RTU path against the stub field device, which answers unit 1 on the far
 * end of a socat pseudo-terminal pair started once for the class and stopped after it. The first
 * test lists ports directly and through a gateway process, then parses a serial message key. The
 * second drives an RTU master over the port itself, including a unit that never answers. The third
 * relays through the gateway to the answering unit and to a silent one. All three tests share the
 * socat process and the field device thread.
 */
package net.pelmevia.wcomm.serial;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.server.modbus.tcp.GatewayProcess;
import stub.FieldDevice;

/**
 * The field device answers unit 1 at one end of a socat pseudo-terminal pair; the other end is
 * /dev/ttyWCOMM0.
 */
class SerialRtuTest {

    private static final String PORT = "ttyWCOMM0";
    private static final String DEVICE_END = "/tmp/wcomm-fielddevice";
    private static Process socat;

    @BeforeAll
    static void startLine() throws Exception {
        // The first pty is linked under /dev so the code under test finds it by the name PORT; the
        // field device opens the second.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + PORT, "pty,raw,echo=0,link=" + DEVICE_END).inheritIO().start();
        // Waits at most 50 × 100 ms = 5 s for socat to create both links. The loop gives up
        // silently, so a late start only shows later as a failure to open DEVICE_END.
        for (int i = 0; i < 50 && !(new File("/dev/" + PORT).exists() && new File(DEVICE_END).exists()); i++) {
            Thread.sleep(100);
        }
        new FieldDevice().serveRtu(DEVICE_END, 1);
    }

    @AfterAll
    static void stopLine() throws Exception {
        socat.destroy();
        socat.waitFor();
    }

    @Test
    void portsAreListedDirectlyAndByTheGateway() throws Exception {
        assertTrue(Arrays.asList(SerialComm.getPorts()).contains(PORT));
        // 24 more names to the same line than one reply of 253 bytes holds
        List<Path> links = new ArrayList<>();
        try (GatewayProcess gateway = new GatewayProcess(Map.of())) {
            // The names ttyWCOMMP10 to ttyWCOMMP33 are 11 bytes each, so the 24 of them alone take
            // 264 bytes, already more than a 253-byte reply.
            for (int i = 10; i < 34; i++) {
                links.add(Files.createSymbolicLink(Path.of("/dev/ttyWCOMMP" + i), Files.readSymbolicLink(Path.of("/dev/" + PORT))));
            }
            ModbusTCPHelper client = gateway.connect();
            List<String> ports = Arrays.asList(client.readCommPortsList());
            assertTrue(ports.contains(PORT) && ports.contains("ttyWCOMMP10") && ports.contains("ttyWCOMMP33"));
            client.disconnect();
        } finally {
            // Deleting in finally matters because createSymbolicLink fails on a name that already
            // exists, which would break the next run.
            for (Path link : links) {
                Files.delete(link);
            }
        }
        // The double slash after Serial gives an absolute device path, and the key's @3 is
        // expected to become unit id 3.
        Util.SerialMessage path = (Util.SerialMessage) Util.createCommMessage("Serial//dev/" + PORT + "/Modbus-RTU/@3#19200#8#1#NONE#0#0#1000#40");
        assertEquals("/dev/" + PORT, path.getSerialPort());
        assertEquals(3, path.getUnitId());
    }

    @Test
    void rtuMasterReadsAndWritesAndTimesOutOnASilentUnit() throws Exception {
        SerialCommPort port = new SerialCommPort(PORT);
        port.setPortParams(19200, 8, 1, 0, 500);
        port.setProtocolParams(500, 0, 0, (short) 40);
        port.openPort();
        try {
            assertFalse(SerialComm.checkPort(PORT));
            ModbusHelper helper = new ModbusSerialRTUDeviceConnection(port.getProtocol(), 1).getModbusHelper();
            helper.writeMultipleRegisters((short) 4, new short[]{11, 22});
            assertEquals(22, helper.readHoldingRegisters((short) 4, (short) 2)[1].intValue());
            assertEquals(64, helper.readHoldingRegisters((short) 0, (short) 64).length);
            helper.writeSingleCoil((short) 0, true);
            assertArrayEquals(new boolean[]{true, false}, helper.readCoils((short) 0, (short) 2));

            ModbusHelper silent = new ModbusSerialRTUDeviceConnection(port.getProtocol(), 2).getModbusHelper();
            // No device answers unit 2, so the request ends in a timeout. The following read of
            // unit 1 shows the open port still serves after it.
            assertEquals("Timeout", assertThrows(NegativeConfirmationException.class, () -> silent.readHoldingRegisters((short) 4, (short) 1)).getMessage());
            assertEquals(11, helper.readHoldingRegisters((short) 4, (short) 1)[0].intValue());
        } finally {
            port.closePort();
        }
    }

    @Test
    void gatewayRelaysToEachUnitOfOneLine() throws Exception {
        String key = "Serial/" + PORT + "/Modbus-RTU/@1#19200#8#1#NONE#0#0#1000#40";
        String silentKey = "Serial/" + PORT + "/Modbus-RTU/@7#19200#8#1#NONE#0#0#1000#40";
        try (GatewayProcess gateway = new GatewayProcess(Map.of(), key, silentKey)) {
            ModbusTCPHelper client = gateway.connect();
            client.subscribeClient(key);
            client.writeSingleRegister((short) 30, (short) 300);
            assertEquals(300, client.readHoldingRegisters((short) 30, (short) 1)[0].intValue());
            client.subscribeClient(silentKey);
            ModbusExceptionResponseException timeout = assertThrows(ModbusExceptionResponseException.class,
                    () -> client.readHoldingRegisters((short) 30, (short) 1));
            // 0x0B is the Modbus exception code Gateway Target Device Failed to Respond, here for
            // unit 7, which nothing on the line answers.
            assertEquals(0x0B, timeout.getConfirmationPDU().getExceptionCode());
            client.disconnect();
        }
    }
}

/*
 * Checks USB device listing, a direct Modbus RTU exchange with the single device the test expects,
 * reconnection, re-listing after closing USB, and relaying to that device through a gateway
 * process.
 */
package net.pelmevia.wcomm.usb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.pelmevia.wcomm.server.modbus.tcp.GatewayProcess;

/**
 * Runs on the libusb stand-in of stubs/native, which presents one device.
 */
class UsbTest {

    @Test
    void listsTheDeviceAndTalksModbusToIt() throws Exception {
        assertEquals(1, USBCommProvider.getInstance().getUSBDevices().size());
        assertNotNull(USBCommProvider.getInstance().getUSBDevices().get(0));

        UsbCommPort port = new UsbCommPort(0);
        port.getProtocol().connect();
        port.setProtocolParams(500, 0, 0, (short) 40);
        assertTrue(port.getProtocol().isConnected());
        ModbusHelper helper = new ModbusUsbRTUDeviceConnection(port.getProtocol(), 0).getModbusHelper();
        // Registers 1 to 3 get 5, 6 and 7, then register 2 is overwritten with 60, which is index
        // 1 of the read starting at register 1.
        helper.writeMultipleRegisters((short) 1, new short[]{5, 6, 7});
        helper.writeSingleRegister((short) 2, (short) 60);
        assertEquals(60, helper.readHoldingRegisters((short) 1, (short) 3)[1].intValue());
        ModbusExceptionResponseException refused = assertThrows(ModbusExceptionResponseException.class,
                () -> helper.readCoils((short) 0, (short) 1));
        // Exception code 1 is Illegal Function: the device is expected to refuse reading coils.
        assertEquals(1, refused.getConfirmationPDU().getExceptionCode());

        port.getProtocol().disconnect();
        assertFalse(port.getProtocol().isConnected());
        // The test expects the device to keep its registers across the reconnect, so the 60
        // written before the disconnect reads back.
        port.getProtocol().connect();
        assertEquals(60, helper.readHoldingRegisters((short) 2, (short) 1)[0].intValue());

        // closing USB drops the devices; they are listed again afresh
        Object device = USBCommProvider.getInstance().getUSBDevices().get(0);
        // After closeUSBComm, getUSBDevices must build new device objects, which is checked by
        // identity rather than equality.
        USBCommProvider.getInstance().closeUSBComm();
        assertNotSame(device, USBCommProvider.getInstance().getUSBDevices().get(0));
    }

    @Test
    void gatewayRelaysToTheUsbDevice() throws Exception {
        try (GatewayProcess gateway = new GatewayProcess(Map.of(), "USB/@0")) {
            ModbusTCPHelper client = gateway.connect();
            // The gateway is started with the bare key USB/@0, while the client subscribes with
            // the longer key carrying #0#0#1000#40; the test expects both keys to reach the same
            // device.
            client.subscribeClient("USB/@0#0#0#1000#40");
            client.writeSingleRegister((short) 9, (short) 99);
            assertEquals(99, client.readHoldingRegisters((short) 9, (short) 1)[0].intValue());
            client.disconnect();
        }
    }
}

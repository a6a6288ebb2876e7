/*
 * Adapts a ModbusUsbRTUMaster to the generic ModbusHelper. Connection calls pass straight to the
 * master, and each request PDU goes through the master's handshaking, with only the reply's PDU
 * handed back.
 */
package net.pelmevia.wcomm.modbus.usb.client;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;

public class ModbusUsbHelper extends ModbusHelper {

    protected final ModbusUsbRTUMaster protocol;

    public ModbusUsbHelper(ModbusUsbRTUMaster protocol) {
        this.protocol = protocol;
    }

    public void connect() throws Exception {
        protocol.connect();
    }

    public boolean isConnected() {
        return protocol.isConnected();
    }

    public void disconnect() {
        protocol.disconnect();
    }

    protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {
        ModbusADU confirmationADU;
        // Locking the master serializes exchanges from every holder of it; the master also locks
        // the device object inside handshaking.
        synchronized(protocol) {
            confirmationADU = protocol.handshaking(requestPDU);
        }
        // The frame wrapper is dropped and only the reply PDU is returned.
        return confirmationADU.getPDU();
    }

    @Override
    public ModbusUsbRTUMaster getProtocol() {
        return this.protocol;
    }

}

/*
 * Exposes a USB-attached Modbus device as a target device connection. Each PDU in a request list
 * is sent in turn through one ModbusUsbRTUMaster, and the confirmations come back in the same
 * order. A helper bound to that same master is created the first time one is asked for.
 */
package net.pelmevia.wcomm.modbus.usb;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnection;
import net.pelmevia.wcomm.modbus.usb.client.ModbusUsbHelper;
import net.pelmevia.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

public class ModbusUsbRTUDeviceConnection extends TargetDeviceConnection {

    protected ModbusUsbRTUMaster m_protocol;

    public ModbusUsbRTUDeviceConnection(ModbusUsbRTUMaster protocol, int deviceNumber) {
        super(protocol);
        // Device number 3, for example, gives the name "USB/@3".
        this.setName("USB/@" + deviceNumber);
        this.m_protocol = protocol;
    }   
    
    public ModbusUsbRTUMaster getProtocol() {
        return this.m_protocol;
    }

    /**
     * Being synchronized, two request lists on the same connection never interleave. If any PDU
     * fails, the exception propagates and the confirmations already collected for that list are
     * discarded.
     */
    public synchronized List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs) throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException {
        List<ModbusADU> confirmationADUs = new ArrayList<>();

        for (ModbusPDU indicationPduSlice : indicationPDUs) {
            // Each handshake blocks until its reply arrives or fails, so the list keeps the
            // request order.
            confirmationADUs.add(m_protocol.handshaking(indicationPduSlice));
        }

        return confirmationADUs;    
    }  
    private ModbusHelper helper;
    
    /**
     * The helper is built lazily on first call and reused after that, so it shares this
     * connection's master.
     */
    public ModbusHelper getModbusHelper() {
        if(helper == null)
            helper = new ModbusUsbHelper(m_protocol);
        return helper;
    }
    
}

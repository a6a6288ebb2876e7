/*
 * Wraps a received device-list request and exposes its single request-type byte at offset 1.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceListIndicationWrapper extends ModbusPDU{

    public ReadDeviceListIndicationWrapper(ModbusPDU pdu){
        super(pdu.getBytes());
    }

    public byte getRequestType() {
        return m_pdu[1];
    }

}

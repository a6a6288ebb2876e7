/*
 * Wraps a received device identification request through
 * EncapsulatedInterfaceTransportIndicationWrapper. It exposes the read device id code at offset 2
 * and the requested object id at offset 3.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceIdentificationIndicationWrapper extends EncapsulatedInterfaceTransportIndicationWrapper {

    public ReadDeviceIdentificationIndicationWrapper(ModbusPDU pdu) {
        super(pdu);
    }

    public byte getReadDeviceIdCode() {
        return m_pdu[2];
    }

    public byte getObjectId(){
        return m_pdu[3];
    }
}

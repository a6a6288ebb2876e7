/*
 * Reads a received discovery request. The request type is at offset 1, and from offset 2 onward
 * come the discovery request bytes, whose first two bytes are also exposed as the proto id and the
 * function.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceDiscoveryIndicationWrapper extends ModbusPDU {

    public ReadDeviceDiscoveryIndicationWrapper(ModbusPDU pdu){
        super(pdu.getBytes());
    }

    public byte getProtoId() {
        return m_pdu[2];
    }

    public byte getFunction() {
        return m_pdu[3];
    }

    public byte getRequestType(){
        return m_pdu[1];
    }

    public byte[] getDiscoveryRequest(){
        // The copy runs from offset 2 to the end, so it still includes the bytes returned by
        // getProtoId and getFunction.
        return Arrays.copyOfRange(m_pdu, 2, m_pdu.length);
    }
}

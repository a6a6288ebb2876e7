/*
 * Builds a comm-ports response: the function code, two more-follows bytes, an object count, then
 * each string as a length byte followed by its encoded bytes.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.ArrayList;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadCommPortsResponseWrapper extends ModbusPDU{

    public ReadCommPortsResponseWrapper(byte[] moreFollows, ArrayList<String> objects) {
        super(Modbus.READ_COMM_PORTS_FUNCTION_CODE);
        // The first pass sizes the array exactly: 4 header bytes plus 1 + length per object. For
        // example, "COM1" and "COM10" give 4 + 5 + 6 = 15.
        int intResponseByteCount = 4;
        for(int i = 0; i < objects.size(); i++){
            byte deviceIdValue[] = objects.get(i).getBytes();
            intResponseByteCount += 1 + deviceIdValue.length;
        }
        m_pdu = new byte[intResponseByteCount];
        m_pdu[0] = Modbus.READ_COMM_PORTS_FUNCTION_CODE;
        // moreFollows must hold at least two bytes; only the first two are copied.
        m_pdu[1] = moreFollows[0];
        m_pdu[2] = moreFollows[1];
        m_pdu[3] = (byte) objects.size();
        int intPduByteIndex = 4;
        for (int intObjectIndex = 0; intObjectIndex < objects.size(); intObjectIndex++) {
            // getBytes is called again with the same default charset, so each length matches the
            // one counted in the sizing pass.
            byte[] deviceIdValue = objects.get(intObjectIndex).getBytes();
            m_pdu[intPduByteIndex] = (byte) deviceIdValue.length;
            System.arraycopy(deviceIdValue, 0, m_pdu, intPduByteIndex + 1, deviceIdValue.length);
            intPduByteIndex += 1 + deviceIdValue.length;
        }
    }
}

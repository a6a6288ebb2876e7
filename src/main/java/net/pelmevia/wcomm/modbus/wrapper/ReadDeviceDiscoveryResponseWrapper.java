/*
 * Builds a device-discovery response with the function code, two more-follows bytes and a device
 * count. Each raw device answer is then written as a length byte followed by its bytes.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.ArrayList;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceDiscoveryResponseWrapper extends ModbusPDU {

    public ReadDeviceDiscoveryResponseWrapper(byte[] moreFollows, ArrayList<byte[]> devices){
        super(Modbus.READ_DEVICE_DISCOVERY_FUNCTION_CODE);
        // Field initialisers run right after super(), so the header size is 4 here. For example,
        // answers of 3 and 5 bytes give 4 + 4 + 6 = 14.
        int intResponseByteCount = MODBUS_FUNCTION_HEADER;
        for(int i = 0; i < devices.size(); i++){
            int answerNumberOfBytes = devices.get(i).length;
            intResponseByteCount += MODBUS_PAYLOAD_DEVICE_SIZE + answerNumberOfBytes;
        }
        m_pdu = new byte[intResponseByteCount];
        m_pdu[0] = Modbus.READ_DEVICE_DISCOVERY_FUNCTION_CODE;
        // moreFollows must hold at least two bytes.
        m_pdu[1] = moreFollows[0];
        m_pdu[2] = moreFollows[1];
        m_pdu[3] = (byte) devices.size();
        int intPduByteIndex = 4;
        for (int intObjectIndex = 0; intObjectIndex < devices.size(); intObjectIndex++) {
            byte[] deviceAnswer = devices.get(intObjectIndex);
            m_pdu[intPduByteIndex] = (byte) deviceAnswer.length;
            System.arraycopy(deviceAnswer, 0, m_pdu, intPduByteIndex + 1, deviceAnswer.length);
            // The index advances past the length byte and the answer, the same per-device cost
            // counted in the sizing loop.
            intPduByteIndex += MODBUS_PAYLOAD_DEVICE_SIZE + deviceAnswer.length;
        }
    }

    private final int MODBUS_PAYLOAD_DEVICE_SIZE = 1;
    private final int MODBUS_FUNCTION_HEADER = 4;
}

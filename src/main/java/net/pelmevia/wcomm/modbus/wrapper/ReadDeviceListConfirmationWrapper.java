/*
 * Parses a received device-list response in place. Offsets 1 and 2 hold more-follows bytes and
 * offset 3 holds the object count. Each object follows as a length byte and its value.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceListConfirmationWrapper extends ModbusPDU {

    public ReadDeviceListConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte[] getMoreFollows() {
        return Arrays.copyOfRange(m_pdu, 1, 3);
    }

    public byte getNumberOfObjects() {
        return m_pdu[3];
    }

    public byte[][] getObjects(){
        // The count is masked to be unsigned, so a count byte of 0x90 gives 144 entries rather
        // than a negative size.
        byte[][] objects = new byte[getNumberOfObjects() & 0xff][];
        int intPduByteIndex = 4;
        for(int intObjectIndex = 0; intObjectIndex < objects.length; intObjectIndex++) {
            // A length byte of 2 at offset 4 yields bytes 5 and 6, and the next object starts at
            // offset 7.
            int intObjectLength = m_pdu[intPduByteIndex] & 0xFF;
            byte[] objectValue = Arrays.copyOfRange(m_pdu, intPduByteIndex + 1, intPduByteIndex + 1 + intObjectLength);
            intPduByteIndex += 1 + intObjectLength;
            objects[intObjectIndex] = objectValue;
        }
        return objects;
    }
}

/*
 * Parses a received Read Device Identification response in place. Offsets 1 to 6 hold the MEI
 * type, read device id code, conformity level, more-follows flag, next object id and object count.
 * From offset 7 on, each object is an id byte, a length byte and its value, as
 * ReadDeviceIdentificationResponseWrapper writes.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceIdentificationConfirmationWrapper extends ModbusPDU {

    /**
     * Offsets into m_pdu; offset 0 is the function code.
     */
    private final int MEI_TYPE_INDEX = 1;
    private final int READ_DEVICE_ID_CODE_INDEX = 2;
    private final int CONFORMITY_LEVEL_INDEX = 3;
    private final int MORE_FOLLOWS_INDEX = 4;
    private final int NEXT_OBJECT_ID_INDEX = 5;
    private final int NUMBER_OF_OBJECTS_INDEX = 6;

    public ReadDeviceIdentificationConfirmationWrapper(ModbusPDU pdu) {
        super(pdu.getBytes());
    }

    public byte getMEIType() {
        return m_pdu[MEI_TYPE_INDEX];
    }

    public byte getReadDeviceIdCode() {
        return m_pdu[READ_DEVICE_ID_CODE_INDEX];
    }

    public byte getConformityLevel() {
        return m_pdu[CONFORMITY_LEVEL_INDEX];
    }

    public byte getMoreFollows() {
        return m_pdu[MORE_FOLLOWS_INDEX];
    }

    public byte getNextObjectId() {
        return m_pdu[NEXT_OBJECT_ID_INDEX];
    }

    public byte getNumberOfObjects() {
        return m_pdu[NUMBER_OF_OBJECTS_INDEX];
    }

    public byte[][] getObjects(){
        byte[][] objects = new byte[getObjectCount()][];
        int intPduByteIndex = NUMBER_OF_OBJECTS_INDEX + 1;
        for(int intObjectIndex = 0; intObjectIndex < objects.length; intObjectIndex++) {
            byte objectID = m_pdu[intPduByteIndex];
            // The length is read unsigned, so 244 is not read as -12. An object at offset 7 with
            // length 4 spans value bytes 9 to 12, and the next object starts at 13.
            int intObjectLength = m_pdu[intPduByteIndex + 1] & 0xFF;
            byte[] objectValue = Arrays.copyOfRange(m_pdu, intPduByteIndex + 2, intPduByteIndex + 2 + intObjectLength);
            intPduByteIndex += 2 + intObjectLength;
            objects[intObjectIndex] = objectValue;
        }
        return objects;
    }

    public int getObjectCount(){
        // Masks the count to 0..255 so that a count byte of 0x80 gives 128.
        return getNumberOfObjects() & 0xff;
    }
}

/*
 * Builds Read Device Identification responses under the encapsulated interface transport function
 * code. The first constructor answers a request: it merges the object maps allowed by the
 * conformity level and read code, checks the read code and object id, and packs objects in sorted
 * id order until the 253-byte limit. The other two constructors take ready objects. Every path
 * ends in createResponsePDU, which needs the exact total byte count and lays out a 7-byte header
 * followed by id, length, value triples.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceIdentificationResponseWrapper extends ModbusPDU {

    //conformity level
    public static final byte CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_ACCESS_ONLY = (byte) 0x01;
    public static final byte CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_ACCESS_ONLY = (byte) 0x02;
    public static final byte CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_ACCESS_ONLY = (byte) 0x03;
    /**
     * The 0x80 bit marks individual access. The first constructor tests it with conformityLevel &
     * 0x80 and strips it with & 0x7F when comparing against read codes 1 to 3.
     */
    public static final byte CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS = (byte) 0x81;
    public static final byte CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS = (byte) 0x82;
    public static final byte CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS = (byte) 0x83;

    //Read Device ID Code
    public static final byte READ_DIVECE_ID_CODE_BASIC_IDENTIFICATION_STREAM_ACCESS = (byte) 0x01;
    public static final byte READ_DIVECE_ID_CODE_REGULAR_IDENTIFICATION_STREAM_ACCESS = (byte) 0x02;
    public static final byte READ_DIVECE_ID_CODE_EXTENDED_IDENTIFICATION_STREAM_ACCESS = (byte) 0x03;
    /**
     * Read code 4 asks for one object by id, while codes 1 to 3 stream a category.
     */
    public static final byte READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS = (byte) 0x04;

    //Basic Device Identification Object IDs
    public static final byte OBJECT_ID_VENDOR_NAME = 0x00;
    public static final byte OBJECT_ID_PRODUCT_CODE = 0x01;
    public static final byte OBJECT_ID_MAJOR_MINOR_REVISION = 0x02;

    //Regular Device Identification Object IDs
    public static final byte OBJECT_ID_VENDOR_URL = 0x03;
    public static final byte OBJECT_ID_PRODUCT_NAME = 0x04;
    public static final byte OBJECT_ID_MODEL_NAME = 0x05;
    public static final byte OBJECT_ID_USER_APPLICATION_NAME = 0x06;

    /**
     * This is the largest value that fits alone in a response: 7 header bytes + 2 + 244 = 253.
     */
    private static final int MAX_OBJECT_LENGTH = 244;

    public ReadDeviceIdentificationResponseWrapper
    (
            byte readCode, byte conformityLevel, byte objectID,
            HashMap<Byte, byte[]> BASIC_DEVICE_IDENTIFICATION_OBJECTS,
            HashMap<Byte, byte[]> REGULAR_DEVICE_IDENTIFICATION_OBJECTS,
            HashMap<Byte, byte[]> EXTENDED_DEVICE_IDENTIFICATION_OBJECTS
    ){
        // function code 43: encapsulated interface transport
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE);
        // The merged map holds only the objects this request may see. For example, conformity 0x83
        // with read code 2 switches on min(3, 2) = 2, giving regular and basic objects. Read code
        // 4 with conformity 0x82 switches on 0x82 and gives the same two sets.
        HashMap<Byte, byte[]> DEVICE_IDENTIFICATION_OBJECTS = new HashMap<>();
        // The cases fall through deliberately, so that a higher conformity level also includes all
        // lower-level objects. A level outside these cases leaves the map empty. A stream request
        // (read code 1 to 3) goes no higher than the category it asks for.
        switch ((readCode >= READ_DIVECE_ID_CODE_BASIC_IDENTIFICATION_STREAM_ACCESS && readCode < READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS)
                ? (byte) Math.min(conformityLevel & 0x7F, readCode) : conformityLevel){
            case CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS:
            case CONFORMITY_LEVEL_EXTENDED_IDENTIFICATION_STREAM_ACCESS_ONLY:
                DEVICE_IDENTIFICATION_OBJECTS.putAll(EXTENDED_DEVICE_IDENTIFICATION_OBJECTS);
                //NO BREAK
            case CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS:
            case CONFORMITY_LEVEL_REGULAR_IDENTIFICATION_STREAM_ACCESS_ONLY:
                DEVICE_IDENTIFICATION_OBJECTS.putAll(REGULAR_DEVICE_IDENTIFICATION_OBJECTS);
                //NO BREAK
            case CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS:
            case CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_ACCESS_ONLY:
                DEVICE_IDENTIFICATION_OBJECTS.putAll(BASIC_DEVICE_IDENTIFICATION_OBJECTS);
                break;
        }
        // Read codes outside 1 to 4 yield exception 3 even though the map was already built.
        if ((readCode < READ_DIVECE_ID_CODE_BASIC_IDENTIFICATION_STREAM_ACCESS) || (readCode > READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS)) {
            // exception code 3: illegal data value
            m_pdu = new ModbusExceptionResponsePDU(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE, Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE).getBytes();
            return;
        }
        // An object id not in the merged map makes stream requests restart at 0x00, while
        // individual access (code 4) gets exception 2. The loop below then needs object 0x00 in
        // the merged map.
        if (!DEVICE_IDENTIFICATION_OBJECTS.containsKey(objectID)) {
            objectID = OBJECT_ID_VENDOR_NAME;
            if (readCode == READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS) {
                // exception code 2: illegal data address
                m_pdu = new ModbusExceptionResponsePDU(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE, Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE).getBytes();
                return;
            }
        }
        byte moreFollows = 0x00;
        byte nextObjectId = 0x00;
        // Seven header bytes are written by createResponsePDU.
        int intResponseByteCount = 7;
        ArrayList<Byte> deviceIdentificationObjectsKeys = new ArrayList<Byte>(DEVICE_IDENTIFICATION_OBJECTS.keySet());
        // Byte sorts as signed, so ids of 0x80 and above come before 0x00.
        Collections.sort(deviceIdentificationObjectsKeys);
        HashMap<Byte, byte[]> returnedObjects = new HashMap<Byte, byte[]>();
        while (true){
            byte objectValue[] = DEVICE_IDENTIFICATION_OBJECTS.get(objectID);
            int intObjectByteCount = 2 + objectValue.length;
            // stop when the next object would not fit into the response PDU
            if (intResponseByteCount + intObjectByteCount > 253) {
                moreFollows = (byte) 0xFF;
                nextObjectId = objectID;
                break;
            }
            returnedObjects.put(objectID, objectValue);
            intResponseByteCount += intObjectByteCount;
            // A single object is returned only when the conformity level has the 0x80 bit and the
            // read code is 4. With code 4 and no 0x80 bit, streaming continues from the requested
            // object.
            if (((conformityLevel & 0x80) != 0) && (readCode == READ_DIVECE_ID_CODE_SPECIFIC_IDENTIFICATION_OBJECT_INDIVIDUAL_ACCESS)){
                break;
            }
            // The next sorted key follows. After the last key, get(index + 1) throws
            // IndexOutOfBoundsException, which ends the loop.
            try {
                int index = deviceIdentificationObjectsKeys.indexOf(objectID);
                objectID = deviceIdentificationObjectsKeys.get(index + 1);
            }catch (IndexOutOfBoundsException ex){
                break;
            }
        }
        byte numberOfObjects = (byte) returnedObjects.size();
        // The count passed in equals 7 plus 2 + length for each returned object, which is what
        // createResponsePDU needs.
        createResponsePDU(readCode, conformityLevel, moreFollows, nextObjectId, returnedObjects, intResponseByteCount);
    }

    public ReadDeviceIdentificationResponseWrapper
    (
            byte readCode,
            byte conformityLevel,
            byte moreFollows,
            byte nextObjectId,
            HashMap<Byte, byte[]> objects
    ){
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE);
        // The total is 7 header bytes plus 2 + length per object. For example, objects of 5 and 10
        // bytes give 7 + 7 + 12 = 26.
        int intResponseByteCount = 7;
        for(Byte objectID : objects.keySet()){
            byte objectValue[] = objects.get(objectID);
            intResponseByteCount += 2 + objectValue.length;
        }
        createResponsePDU(readCode, conformityLevel, moreFollows, nextObjectId, objects, intResponseByteCount);
    }

    /**
     * intResponseByteCount must equal 7 plus 2 + length per object. A smaller count makes the copy
     * throw ArrayIndexOutOfBoundsException; a larger count leaves zero bytes at the end.
     */
    public ReadDeviceIdentificationResponseWrapper
    (
            byte readCode, byte conformityLevel, byte moreFollows, byte nextObjectId,
            HashMap<Byte, byte[]> objects, int intResponseByteCount
    ) {
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE);
        createResponsePDU(readCode, conformityLevel, moreFollows, nextObjectId, objects, intResponseByteCount);
    }

    private void createResponsePDU
    (
            byte readCode, byte conformityLevel, byte moreFollows, byte nextObjectId,
            HashMap<Byte, byte[]> objects, int intResponseByteCount
    ) {
        m_pdu = new byte[intResponseByteCount];
        m_pdu[0] = Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE;
        // MEI type 14: read device identification
        m_pdu[1] = Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE;
        m_pdu[2] = readCode;
        m_pdu[3] = conformityLevel;
        m_pdu[4] = moreFollows;
        m_pdu[5] = nextObjectId;
        m_pdu[6] = (byte) objects.size();
        int intPduByteIndex = 7;
        ArrayList<Byte> objectsKeys = new ArrayList<Byte>(objects.keySet());
        Collections.sort(objectsKeys);
        // Objects are written in sorted id order, so the output order does not depend on HashMap
        // iteration.
        for (Byte objectID : objectsKeys) {
            byte objectValue[] = objects.get(objectID);
            if(objectValue.length > MAX_OBJECT_LENGTH){
                // The id is printed unsigned, so 0x80 appears as 128.
                throw new IllegalArgumentException("Illegal object length: object id " + (0xFF & (objectID&0xFF)));
            }
            m_pdu[intPduByteIndex] = objectID;
            // Lengths up to 244 are stored as bytes; readers such as
            // ReadDeviceIdentificationConfirmationWrapper mask the byte with 0xFF to recover them.
            m_pdu[intPduByteIndex + 1] = (byte) objectValue.length;
            System.arraycopy(objectValue, 0, m_pdu, intPduByteIndex + 2, objectValue.length);
            int intObjectByteCount = 2 + objectValue.length;
            intPduByteIndex += intObjectByteCount;
        }
    }
}

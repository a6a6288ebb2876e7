/*
 * Builds a device identification request whose payload is the MEI type, the read device id code
 * and the object id, in that order. These are the bytes ReadDeviceIdentificationIndicationWrapper
 * reads back at offsets 2 and 3.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceIdentificationRequestWrapper extends ModbusPDU {

    public ReadDeviceIdentificationRequestWrapper(byte readDeviceIdCode, byte objectId) {
        // function code 43 (encapsulated interface transport), MEI type 14 (read device identification)
        super(Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE, new byte[]{Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE, readDeviceIdCode, objectId});
    }
}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceIdentificationRequestWrapper extends ModbusPDU {

    /**
     * The data bytes are the MEI type, the read-device-id code, and the starting object id.
     */
    public ReadDeviceIdentificationRequestWrapper(byte readDeviceIdCode, byte objectId) {
        // function code 43 (encapsulated interface transport), MEI type 14 (read device identification)
        super((byte) 43, new byte[]{14, readDeviceIdCode, objectId});
    }
}

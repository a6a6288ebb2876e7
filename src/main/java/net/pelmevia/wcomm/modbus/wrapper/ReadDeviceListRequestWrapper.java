/*
 * Builds a device-list request by passing the function code and a one-byte request-type payload to
 * the base constructor.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceListRequestWrapper extends ModbusPDU {

    public ReadDeviceListRequestWrapper(byte requestType) {
        // function code 100: read device list
        super(Modbus.READ_DEVICE_LIST_FUNCTION_CODE, new byte[]{requestType});
    }
}

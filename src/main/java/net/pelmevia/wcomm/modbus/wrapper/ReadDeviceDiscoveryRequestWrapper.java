/*
 * Builds a discovery request by handing the caller's discoveryRequest bytes to the base
 * constructor as the payload under the discovery function code.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceDiscoveryRequestWrapper extends ModbusPDU {

    public ReadDeviceDiscoveryRequestWrapper(byte[] discoveryRequest) {
        // function code 106: device discovery
        super(Modbus.READ_DEVICE_DISCOVERY_FUNCTION_CODE, discoveryRequest);
    }
}

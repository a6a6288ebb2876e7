/*
 * Builds a comm-ports request by passing the function code and a one-byte request-type payload to
 * the base constructor.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadCommPortsRequestWrapper extends ModbusPDU{

    public ReadCommPortsRequestWrapper(byte requestType){
        // function code 102: read comm ports
        super(Modbus.READ_COMM_PORTS_FUNCTION_CODE, new byte[]{requestType});
    }
}

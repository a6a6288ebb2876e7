/*
 * Wraps a response PDU in a Modbus TCP frame whose MBAP header is made from the matching
 * indication's header and that PDU.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.tcp.MBAPHeader;
import net.pelmevia.wcomm.modbus.tcp.ModbusTCPADU;

public class ModbusTCPResponseADU extends ModbusTCPADU
{

    public ModbusTCPResponseADU(MBAPHeader indicationHeader, ModbusPDU responsePDU)
    {
        super(new MBAPHeader(indicationHeader, responsePDU), responsePDU);
    }

}

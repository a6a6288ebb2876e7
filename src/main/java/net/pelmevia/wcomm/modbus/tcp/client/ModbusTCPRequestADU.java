/*
 * Pairs an MBAP header with a request PDU to form the ADU the master sends; all behavior comes
 * from the parent ADU type.
 */
package net.pelmevia.wcomm.modbus.tcp.client;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.tcp.MBAPHeader;
import net.pelmevia.wcomm.modbus.tcp.ModbusTCPADU;

/**
 * Modbus TCP request ADU.
 */
public class ModbusTCPRequestADU extends ModbusTCPADU {
    
    public ModbusTCPRequestADU(MBAPHeader mbapHeader, ModbusPDU pdu)
    {
        super(mbapHeader, pdu);
    }
}

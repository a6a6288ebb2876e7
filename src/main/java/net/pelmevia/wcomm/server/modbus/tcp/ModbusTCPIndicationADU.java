/*
 * A Modbus TCP frame received from a master, parsed by the inherited constructor.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import net.pelmevia.wcomm.modbus.tcp.ModbusTCPADU;

public class ModbusTCPIndicationADU extends ModbusTCPADU
{

    public ModbusTCPIndicationADU(byte[] adu)
    {
        super(adu);
    }

}

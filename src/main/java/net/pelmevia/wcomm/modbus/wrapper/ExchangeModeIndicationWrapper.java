/*
 * Reads an exchange mode indication at the offsets the request wrapper writes: options at 1–2,
 * section at 3, address at 4–7 and size at 8–11. If the PDU is short, copyOfRange pads the missing
 * bytes with zeros.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange mode (function code 0x47) indication wrapper class
 */

public class ExchangeModeIndicationWrapper extends ModbusPDU{
        
    public ExchangeModeIndicationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }
    
    public byte[] getOpts(){
        return Arrays.copyOfRange(m_pdu, 1, 3);
    }
    
    public byte getSect(){
        return m_pdu[3];
    }
    
    public byte[] getAddr(){
        return Arrays.copyOfRange(m_pdu, 4, 8);
    }
    
    public byte[] getSize(){
        return Arrays.copyOfRange(m_pdu, 8, 12);
    }
}

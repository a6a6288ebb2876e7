package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange file (function code 0x42) confirmation wrapper class
 */
public class ExchangeFileConfirmationWrapper extends ModbusPDU{
    
    /**
     * Constructor for a generic response based on a modbus PDU
     * @param modbusPDU generic PDU whose bytes are wrapped
     */
    public ExchangeFileConfirmationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }
    
    /**
     * Single signed byte, so counts above 127 read as negative.
     */
    public byte getAvBytes(){
        return m_pdu[2];
    }

    /**
     * Method that gets the PDU response data only, without the function code, mode and byte count
     * @return value with bytes of Response Data
     */
    public byte[] getReadBytes() {
        // Skips function code, mode and byte count; the rest is the file data.
        return Arrays.copyOfRange(m_pdu, 3, m_pdu.length);
    }
}

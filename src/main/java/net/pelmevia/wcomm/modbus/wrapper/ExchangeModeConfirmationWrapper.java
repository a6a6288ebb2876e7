/*
 * Reads fields of an exchange mode confirmation at fixed offsets: two option bytes, the section
 * byte, four address bytes and four size bytes. The available size returns those same size bytes.
 * Each array is a fresh copy.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange mode (function code 0x47) confirmation wrapper class
 */

public class ExchangeModeConfirmationWrapper extends ModbusPDU {
    
    public ExchangeModeConfirmationWrapper(ModbusPDU modbusPDU) {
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
    
    public byte[] getAvSize(){
        return getSize();
    }
}

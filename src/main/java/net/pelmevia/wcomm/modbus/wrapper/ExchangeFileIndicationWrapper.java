/*
 * Exposes a wrapped exchange-file indication's mode byte (index 1) and byte count (index 2), read
 * straight from the PDU array.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange file (function code 0x42) indication wrapper class
 */
public class ExchangeFileIndicationWrapper extends ModbusPDU {

    public ExchangeFileIndicationWrapper(ModbusPDU modbusPDU){
        super(modbusPDU.getBytes());
    }

    public byte getMode(){
        return m_pdu[1];
    }

    public byte getNumBytes(){
        return m_pdu[2];
    }

}

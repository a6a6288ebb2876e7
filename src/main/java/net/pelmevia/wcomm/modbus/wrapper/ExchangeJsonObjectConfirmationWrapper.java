package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange JSON object (function code 0x6E) confirmation wrapper class
 */
public class ExchangeJsonObjectConfirmationWrapper extends ModbusPDU {
    
    /**
     * Constructor for a generic response based on a modbus PDU
     * @param modbusPDU generic PDU whose bytes are wrapped
     */
    public ExchangeJsonObjectConfirmationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }
    
    public byte getFunctionType(){
        return m_pdu[1];
    }

    public byte getFrameType(){
        return m_pdu[2];
    }

    public byte getMoreFollows(){
        return m_pdu[3];
    }
    
    /**
     * Big-endian read; values above 0x7FFF are negative as a short.
     */
    public short getNextPosition(){
        return (short) ((short) ((m_pdu[4] & 0xFF)<< 8) | (m_pdu[5] & 0xFF));
    }
    
    public short getObjectLength(){
        return (short) ((short) ((m_pdu[6] & 0xFF)<< 8) | (m_pdu[7] & 0xFF));
    }
    
    public short getObjectCrc(){
        return (short) ((short) ((m_pdu[8] & 0xFF)<< 8) | (m_pdu[9] & 0xFF));
    }
    
    /**
     * Payload after the ten-byte header, empty for a header-only frame.
     */
    public byte[] getReadBytes(){
        return Arrays.copyOfRange(m_pdu, ExchangeJsonObjectAckWrapper.EXCHANGE_JSON_OBJECT_HEADER_SIZE, m_pdu.length);
    }
    
    
}

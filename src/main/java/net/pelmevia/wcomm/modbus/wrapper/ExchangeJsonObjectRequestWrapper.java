/*
 * Builds a JSON object exchange request PDU. It is a ten-byte header followed by the optional
 * data. The header holds the function type and request frame type taken from the ack wrapper
 * constants, the more-follows flag, and the big-endian next position, object size and CRC.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ExchangeJsonObjectRequestWrapper extends ModbusPDU {

    
    public ExchangeJsonObjectRequestWrapper(byte moreFollows, short nextPos, short objectSize, short objectCrc, byte[] data) {
        super(Modbus.READ_JSON_OBJECT_FUNCTION_CODE);
        
        // Null data gives a header-only PDU of ten bytes.
        int dataSize = data != null? data.length : 0;
        
        m_pdu = new byte[ExchangeJsonObjectAckWrapper.EXCHANGE_JSON_OBJECT_HEADER_SIZE + dataSize];
        
        m_pdu[3] = moreFollows;
        m_pdu[4] = (byte) ((nextPos >> 8) & 0xFF);
        m_pdu[5] = (byte) (nextPos & 0xFF);        
        m_pdu[6] = (byte) ((objectSize >> 8) & 0xFF);
        m_pdu[7] = (byte) (objectSize & 0xFF);
        m_pdu[8] = (byte) ((objectCrc >> 8) & 0xFF);
        m_pdu[9] = (byte) (objectCrc & 0xFF);
        
        if(dataSize > 0){
            // The payload starts right after the header, at offset ten.
            System.arraycopy(data, 0, m_pdu, ExchangeJsonObjectAckWrapper.EXCHANGE_JSON_OBJECT_HEADER_SIZE, dataSize);
        }
        
        m_pdu[0] = Modbus.READ_JSON_OBJECT_FUNCTION_CODE;
        m_pdu[1] = ExchangeJsonObjectAckWrapper.FUNCTION_CODE;
        m_pdu[2] = ExchangeJsonObjectAckWrapper.FRAME_TYPE_REQUEST;  
    }
}

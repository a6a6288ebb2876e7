/*
 * Builds a ten-byte acknowledgement PDU that echoes the header fields of a received JSON object
 * confirmation, without its payload. The echoed fields are function type, frame type, the
 * more-follows flag, and the next position, object length and CRC, each as a big-endian 16-bit
 * value.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ExchangeJsonObjectAckWrapper extends ModbusPDU {

    /**
     * Header length shared by the request, response and confirmation wrappers. The payload starts
     * at this offset.
     */
    public static final int EXCHANGE_JSON_OBJECT_HEADER_SIZE = 10;
    
    public static final byte FRAME_TYPE_REQUEST = 0;
    public static final byte FRAME_TYPE_RESPONSE = 1;
    
    public static final byte MORE_FOLLOWS = -1;
    public static final byte NO_MORE_FOLLOWS = 0x00;
    
    public static final byte FUNCTION_CODE = 0;
    
    public ExchangeJsonObjectAckWrapper(ExchangeJsonObjectConfirmationWrapper exchangeJsonObject) {
        super(Modbus.READ_JSON_OBJECT_FUNCTION_CODE);
        
        m_pdu = new byte[EXCHANGE_JSON_OBJECT_HEADER_SIZE];
        
        m_pdu[2] = exchangeJsonObject.getFrameType();
        m_pdu[3] = exchangeJsonObject.getMoreFollows();
        // Example: next position 0x0102 gives bytes 0x01 then 0x02.
        m_pdu[4] = (byte) ((exchangeJsonObject.getNextPosition() >> 8) & 0xFF);
        m_pdu[5] = (byte) (exchangeJsonObject.getNextPosition() & 0xFF);  
        m_pdu[6] = (byte) ((exchangeJsonObject.getObjectLength() >> 8) & 0xFF);
        m_pdu[7] = (byte) (exchangeJsonObject.getObjectLength() & 0xFF);
        m_pdu[8] = (byte) ((exchangeJsonObject.getObjectCrc() >> 8) & 0xFF);
        m_pdu[9] = (byte) (exchangeJsonObject.getObjectCrc() & 0xFF);
        
        m_pdu[0] = Modbus.READ_JSON_OBJECT_FUNCTION_CODE;
        m_pdu[1] = exchangeJsonObject.getFunctionType();
        
    }
}

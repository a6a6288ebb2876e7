package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange file (function code 0x42) request wrapper class
 */
public class ExchangeFileRequestWrapper extends ModbusPDU{
    
    /**
     * Function code, mode and one count byte; not final, yet the write branch copies data to a
     * literal offset 3.
     */
    public static int EXCHANGE_FILE_HEADER = 3;

    public static final int WRITE_MODE = 0;
    public static final int READ_MODE = 1;

    /**
     * Constructor
     * @param mode [BYTE] 0 = write / 1 = read
     * @param numBytes [BYTE] Longer files: When sending number of bytes to read
     *                                      When receiving number of bytes to write
     * @param data [BYTE[]] Data to Write in File, use null if is Read Mode 
     */
    public ExchangeFileRequestWrapper(byte mode, byte numBytes, byte[] data) {
        super(Modbus.EXCHANGE_FILE_FUNCTION_CODE);

        switch(mode){
            case WRITE_MODE:
                // data must be non-null in write mode.
                m_pdu = new byte[EXCHANGE_FILE_HEADER + data.length];
                System.arraycopy(data, 0, m_pdu, 3, data.length);
                break;
            case READ_MODE:
                m_pdu = new byte[EXCHANGE_FILE_HEADER];
                break;
            default:
                throw new IllegalArgumentException("Illegal mode selected!");
        }
        
        m_pdu[0] = Modbus.EXCHANGE_FILE_FUNCTION_CODE;
        m_pdu[1] = mode;
        // Count limited to one byte, so at most 255.
        m_pdu[2] = numBytes;
        
    }
}

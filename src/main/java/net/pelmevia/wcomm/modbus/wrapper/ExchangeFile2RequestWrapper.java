/*
 * Builds an exchange-file-2 request PDU with a four-byte header (function code, mode, 16-bit byte
 * count) and splits such a telegram into exchange-file requests of at most a given fragment size.
 * In write mode the payload is sliced into data-carrying fragments. In read mode only the
 * requested count is divided, producing header-only read fragments. The header size is shared with
 * the confirmation wrapper, which uses it to skip the header of merged replies.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange file (function code 0x68) request wrapper class
 */
public class ExchangeFile2RequestWrapper extends ModbusPDU{
    
    /**
     * Offset of the first payload byte. It is the same for requests and merged confirmations.
     */
    public static int EXCHANGE_FILE_2_HEADER = 4;
    
    /**
     * Constructor
     * @param mode [BYTE] 0 = write / 1 = read
     * @param numBytes [SHORT] Longer files: When sending number of bytes to read
     *                                      When receiving number of bytes to write
     * @param data [BYTE[]] File data when <b>mode = 0</b> or null when <b>mode = 1</b>
     */
    public ExchangeFile2RequestWrapper(byte mode, short numBytes, byte[] data) {
        // The superclass gets only the function code. m_pdu is then replaced by an array sized for
        // the mode.
        super(Modbus.EXCHANGE_FILE_2_FUNCTION_CODE);

        switch(mode){
            case 0:
                // Write mode needs non-null data. Its bytes follow the header at offset 4.
                m_pdu = new byte[4 + data.length];
                System.arraycopy(data, 0, m_pdu, 4, data.length);
                break;
            case 1:
                m_pdu = new byte[4];
                break;
            default:
                throw new IllegalArgumentException("Illegal mode selected!");
        }
        
        m_pdu[0] = Modbus.EXCHANGE_FILE_2_FUNCTION_CODE;
        m_pdu[1] = mode;
        // The count is stored big-endian: 300 (0x012C) gives bytes 0x01 and 0x2C.
        m_pdu[2] = (byte)((numBytes >> 8) & 0x00FF);
        m_pdu[3] = (byte)((numBytes) & 0x00FF);
    }
    
        /**
         * Reads the mode from index 1 and the byte count from indexes 2 and 3, then returns
         * fragments in payload order.
         */
        public static List<? extends ModbusPDU> convertToExchangeFile(byte[] modbusTelegram, int fragmentSize){
        byte mode = modbusTelegram[1];
        int newFragmentSize = fragmentSize;
        byte[] data = Arrays.copyOfRange(modbusTelegram, EXCHANGE_FILE_2_HEADER, modbusTelegram.length);
        // Parsed as a signed short, so a count above 32767 is negative and the read loop then adds
        // no fragments.
        short fileSize = (short)(modbusTelegram[2] << 8 & 0xFF00 | modbusTelegram[3] & 0x00FF);
        
        List<ModbusPDU> fragments = new ArrayList<>();
        int offset;
        
        
        if(mode == 0){
            for(offset = 0; offset < data.length;offset += newFragmentSize){
                // For 10 data bytes and fragment size 4 the fragments are 4, 4 and 2 bytes. Only
                // the last pass shortens the size, and the loop ends right after it. Only the low
                // byte of the size goes into each count field.
                newFragmentSize = (short)(data.length < (offset + newFragmentSize)? data.length - offset : newFragmentSize);
                
                fragments.add(new ExchangeFileRequestWrapper(mode, (byte)(newFragmentSize & 0x00FF), 
                                                             Arrays.copyOfRange(data, offset, offset + newFragmentSize)));
            }
        }else{
            for(offset = 0; offset < fileSize;offset += newFragmentSize){
                // Read fragments are sized from the requested count rather than from any payload.
                newFragmentSize = (short)(fileSize < (offset + newFragmentSize)? fileSize - offset : newFragmentSize);
                
                fragments.add(new ExchangeFileRequestWrapper(mode, (byte)(newFragmentSize & 0x00FF), null));
            }
        }
        
                
        Logger.getLogger(ExchangeFile2ConfirmationWrapper.class.getName()).log(Level.INFO, "ExchangeFile2 telegram converted to {0} ExchangeFile telegrams", fragments.size());

        return fragments;
    }
    
}

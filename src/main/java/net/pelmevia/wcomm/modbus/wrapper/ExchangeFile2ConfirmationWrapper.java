package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Exchange file 2 (function code 0x68) confirmation wrapper class
 */
public class ExchangeFile2ConfirmationWrapper extends ModbusPDU{
    
    /**
     * Constructor for a generic response based on a modbus PDU
     * @param modbusPDU generic PDU whose bytes are wrapped
     */
    public ExchangeFile2ConfirmationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }
    
    /**
     * Big-endian byte count from bytes 2 and 3, each masked to avoid sign extension; counts above
     * 0x7FFF come back negative.
     */
    public short getAvailableBytes(){
        return (short)(((m_pdu[2]&0x00FF) << 8) | (m_pdu[3]&0x00FF));
    }

    /**
     * Method that gets the PDU response data only, without the function code, mode and byte count header
     * @return value with bytes of Response Data
     */
    public byte[] getReadBytes() {
        // Skips the four-byte header of function code, mode and two count bytes; a PDU with only
        // the header gives an empty array.
        return Arrays.copyOfRange(m_pdu, ExchangeFile2RequestWrapper.EXCHANGE_FILE_2_HEADER, m_pdu.length);
    }
    
    /**
     * Merges the confirmations of a fragmented transfer into one 0x68 PDU; the list must not be
     * empty.
     */
    public static ModbusPDU convertToExchangeFile2(List<? extends ModbusADU> modbusTelegrams, byte mode){
        assert(modbusTelegrams.size() > 0);
        
          byte[] mergedPdu;
        
        // Only read mode carries data, so only it concatenates payloads; any other mode reuses the
        // last confirmation.
        if(mode == 1){
            Logger.getLogger(ExchangeFile2ConfirmationWrapper.class.getName()).log(Level.INFO, "{0} ExchangeFile telegrams converted to ExchangeFile2 telegram", modbusTelegrams.size());
            byte[] concatData = new byte[0];
        
            for(ModbusADU f : modbusTelegrams){
                // An exception response of a fragment is the reply, under the new function code.
                if(ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(f.getPDU())){
                    return new ModbusExceptionResponsePDU(Modbus.EXCHANGE_FILE_2_FUNCTION_CODE, f.getPDU().getBytes()[1]);
                }
                // Drops the three-byte 0x42 header of each fragment, keeping only file data.
                byte[] tmp = Arrays.copyOfRange(f.getPDU().getBytes(), 3, f.getPDU().getBytes().length);
                int index = concatData.length;
                concatData = Arrays.copyOf(concatData, concatData.length + tmp.length);
                System.arraycopy(tmp, 0, concatData, index, tmp.length);
            }
            
            mergedPdu = new byte[concatData.length + ExchangeFile2RequestWrapper.EXCHANGE_FILE_2_HEADER];
            System.arraycopy(concatData, 0, mergedPdu, ExchangeFile2RequestWrapper.EXCHANGE_FILE_2_HEADER, concatData.length);
            mergedPdu[0] = Modbus.EXCHANGE_FILE_2_FUNCTION_CODE;
            mergedPdu[1] = 0x01;
            // The merged length is stored in 16 bits, so more than 65535 bytes of data wraps.
            mergedPdu[2] = (byte)((concatData.length >> 8) & 0x00FF);
            mergedPdu[3] = (byte)((concatData.length) & 0x00FF);
            
        }else{
            // Changes the array of the last telegram in place, since getBytes' result is written
            // to directly.
            mergedPdu = modbusTelegrams.get(modbusTelegrams.size()-1).getPDU().getBytes();
            // Keeps bit 0x80 so an exception response stays flagged under the new function code.
            mergedPdu[0] = (byte)(Modbus.EXCHANGE_FILE_2_FUNCTION_CODE | (mergedPdu[0] & 0x80));
        }
        
        return new ModbusPDU(mergedPdu);
    }
}

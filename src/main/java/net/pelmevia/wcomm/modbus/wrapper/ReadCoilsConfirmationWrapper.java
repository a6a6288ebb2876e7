package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Read Coils confirmation wrapper class
 */
public class ReadCoilsConfirmationWrapper extends ModbusPDU {

    /**
     * Constructor for a Read Coils Confirmation based on a modbus PDU
     * @param modbusPDU PDU with the coils values, the order and size in the PDU is not checked
     */
    public ReadCoilsConfirmationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }
    
    /**
     * Method that gets the Byte Count, ie the number of PDU bytes that are after the BYTE_COUNT field
     * @return value of the  Byte Count
     */
    public byte getByteCount() {
        return m_pdu[1];
    }
    
    /**
     * Method to get the number of coils resulted in the response
     * @return Number of coils
     */
    public int getCoilCount() {
        // Always a multiple of eight, so padding bits in the last byte become coils too.
        return (getByteCount() & 0xFF) * 8;
    }        
    
    /**
     * Method to get the coil values
     * @return ret[n] = Coil[n] value
     */
    public boolean[] getCoilsValue() {
        //Get bytes with coils values
        byte[] outputsValueBytes = Arrays.copyOfRange(m_pdu, 2, m_pdu.length);
        
        //Transform the coil bytes into an array of booleans
        boolean[] outputsValue = new boolean[getCoilCount()];
        for (int i = 0; i < outputsValue.length; i++) {
            int intByteCoilIndex = (i % 8);
            int intByteIndex = i / 8;
            byte byteStatus = outputsValueBytes[intByteIndex];
            // Bit 0 of each byte is the lowest-numbered coil.
            boolean outputValue = ((0x00FF & (1 << intByteCoilIndex)) & byteStatus) > 0;
            outputsValue[i] = outputValue;
        }
        return outputsValue;
    }
}

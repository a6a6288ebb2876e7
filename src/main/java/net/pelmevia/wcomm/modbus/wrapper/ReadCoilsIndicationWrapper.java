/*
 * Returns copies of the two starting-address bytes (indexes 1–2) and the two coil-quantity bytes
 * (indexes 3–4) of a wrapped read coils indication.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Read Coils indication wrapper class
 */
public class ReadCoilsIndicationWrapper extends ModbusPDU {
    public ReadCoilsIndicationWrapper(ModbusPDU modbusPDU){
        super(modbusPDU.getBytes());
    }

    public byte[] getStartingAddress(){
        return Arrays.copyOfRange(m_pdu, 1, 3);
    }

    public byte[] getQuantityOfCoils(){
        return Arrays.copyOfRange(m_pdu, 3, 5);
    }
}

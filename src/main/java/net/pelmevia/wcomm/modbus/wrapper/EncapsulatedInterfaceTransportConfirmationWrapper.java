/*
 * Reads the wrapped PDU's byte at index 1 as the MEI type and checks it against the read device
 * identification MEI type. The static check works on any PDU, and the instance method delegates to
 * it.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 *  Encapsulated Interface Transport confirmation wrapper class
 */
public class EncapsulatedInterfaceTransportConfirmationWrapper extends ModbusPDU {
    /**
     * Constructor
     * @param modbusPDU generic PDU whose bytes are wrapped
     */
    public EncapsulatedInterfaceTransportConfirmationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }

    public byte getMEIType(){
        return m_pdu[1];
    }

    public boolean isReadDeviceIdentificationConfirmation(){
        return isReadDeviceIdentificationConfirmation(this);
    }

    public static boolean isReadDeviceIdentificationConfirmation(ModbusPDU pdu){
        // Throws if the PDU has fewer than two bytes.
        return pdu.getBytes()[1] == Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE;
    }
}

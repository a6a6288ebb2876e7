package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 *  Encapsulated Interface Transport indication wrapper class
 */
public class EncapsulatedInterfaceTransportIndicationWrapper extends ModbusPDU {

    /**
     * The MEI type byte sits right after the function code at index 0.
     */
    private final int MEI_TYPE_INDEX = 1;

    /**
     * Constructor
     * @param modbusPDU generic PDU whose bytes are wrapped
     */
    public EncapsulatedInterfaceTransportIndicationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }

    public byte getMEIType(){
        return m_pdu[MEI_TYPE_INDEX];
    }
}

package net.pelmevia.wcomm.modbus.tcp.client;

import net.pelmevia.wcomm.modbus.tcp.ModbusTCPADU;

/**
 * The Modbus Application Data Unit (ADU) of the Modbus/TCP protocol consists of the Modbus
 * Application Protocol header (MBAP) with a length of 7 bytes followed by the Protocol Data Unit (PDU)
 *
 */
public class ModbusTCPConfirmationADU extends ModbusTCPADU {

    /**
     * The full received telegram is parsed; it must be 7 to 65542 bytes long or an
     * IllegalArgumentException is thrown.
     */
    public ModbusTCPConfirmationADU(byte[] confirmationADU) {
    	super(confirmationADU);
    }


}

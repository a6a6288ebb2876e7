package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Representa o pedido de indicação originado do servidor para o cliente.
 */
public class SubscribeClientIndicationWrapper extends ModbusPDU {

    public SubscribeClientIndicationWrapper(ModbusPDU pdu) {
	super(pdu.getBytes());
    }

    /**
     * O nome do dispositivo OPC.
     * 
     * @return o nome do dispositivo OPC.
     */
    public String getDeviceID() {
	// Decodes with the platform default charset.
	return new String(getDeviceIdValue());
    }

    /**
     * o identificador do dispositivo OPC.
     * 
     * @return o identificador do dispositivo OPC.
     */
    public byte[] getDeviceIdValue() {
	int intDeviceIdLength = (m_pdu[1] & 0xFF);

	// The device id is length-prefixed: byte 1 holds its length as 0..255, and the id bytes start
	// at byte 2. A declared length past the end pads the copy with zeros.
	byte[] deviceID = Arrays.copyOfRange(m_pdu, 2, 2 + intDeviceIdLength);

	return deviceID;
    }
}

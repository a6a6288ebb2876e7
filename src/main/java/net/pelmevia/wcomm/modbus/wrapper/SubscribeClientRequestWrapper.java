/*
 * Builds a subscribe-client request PDU: the function code, one length byte, then the device ID
 * bytes in the platform default charset.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Representa o pedido de assinatura de um servidor OPC Client
 */
public class SubscribeClientRequestWrapper extends ModbusPDU {

    public SubscribeClientRequestWrapper(String strDeviceID) {
	super(Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE);
	byte[] deviceIdValue = strDeviceID.getBytes();
	m_pdu = new byte[2 + deviceIdValue.length];
	m_pdu[0] = Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE;
	// Keeps only the low 8 bits of the ID length.
	m_pdu[1] = (byte) (deviceIdValue.length);
	System.arraycopy(deviceIdValue, 0, m_pdu, 2, deviceIdValue.length);
    }
}

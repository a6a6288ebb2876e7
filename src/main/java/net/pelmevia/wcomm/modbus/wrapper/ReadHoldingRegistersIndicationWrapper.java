/*
 * Wraps a received PDU's bytes and reads the request fields from them: bytes 1 and 2 give the
 * starting address, bytes 3 and 4 the register quantity.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadHoldingRegistersIndicationWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadHoldingRegistersIndicationWrapper</code> with the specified Modbus PDU
	 */
	public ReadHoldingRegistersIndicationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	}

	public byte[] getStartingAddress()
	{
		return Arrays.copyOfRange(m_pdu, 1, 3);
	}

	public byte[] getQuantityOfRegisters()
	{
		return Arrays.copyOfRange(m_pdu, 3, 5);
	}
}

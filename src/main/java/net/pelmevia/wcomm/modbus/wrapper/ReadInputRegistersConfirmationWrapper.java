package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;

public class ReadInputRegistersConfirmationWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadInputRegistersConfirmationWrapper</code> with the specified Modbus PDU
	 */
	public ReadInputRegistersConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	}

	/**
	 * Returns the number of data bytes.
	 * @return A byte as the number of data bytes.
	 */
	public byte getByteCount()
	{
		return m_pdu[1];
	}

	public int getRegisterCount()
	{
		// Each register takes two bytes; the byte count is masked to avoid a negative value, so 6
		// gives 3 registers.
		return (getByteCount() & 0xFF) / 2;
	}

	public Register[] getRegistersValue()
	{
		Register[] registers = new Register[getRegisterCount()];

		// Register data begins after the function code and byte count, at offset 2.
		for(int intRegisterIndex = 0, intPduByteIndex = 2; intRegisterIndex < registers.length; intRegisterIndex++, intPduByteIndex += 2)
		{
			Register registerValue = new Register(Arrays.copyOfRange(m_pdu, intPduByteIndex, intPduByteIndex + 2));

			registers[intRegisterIndex] = registerValue;
		}

		return registers;
	}
}

package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDiscreteInputsConfirmationWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadDiscreteInputsConfirmationWrapper</code> with the specified Modbus PDU
	 */
	public ReadDiscreteInputsConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	}
	
	/**
	 * Returns the number of discrete inputs status bytes.
	 * @return A byte as the number of discrete inputs status bytes.
	 */
	public byte getByteCount()
	{
		return m_pdu[1];
	}
	
	/**
	 * Returns the discrete inputs status.
	 * @return A byte array with one bit per discrete input status, i.e 0 = OFF, 1 = ON.
	 */
	public byte[] getInputStatus()
	{
		return Arrays.copyOfRange(m_pdu, 2, m_pdu.length);
	}
	
	public int getInputCount()
	{
		// Each status byte carries eight inputs, so 2 bytes give 16 inputs even when fewer were
		// requested; the count is masked to stay positive above 127.
		return (getByteCount() & 0xFF) * 8;
	}
	
	public boolean[] getInputsValue()
	{
		int intQuantityOfCoils = getInputCount();
		byte[] outputsValueBytes = getInputStatus();

		boolean[] outputsValue = new boolean[intQuantityOfCoils];

		for(int i = 0; i < outputsValue.length; i++)
		{
			// Input i sits at bit i % 8 of byte i / 8, low bit first; input 10 is bit 2 of byte 1.
			int intByteCoilIndex = i % 8;
			int intByteIndex = i / 8;

			byte byteStatus = outputsValueBytes[intByteIndex];

			// The masked result is compared with zero, so bit 7, which makes the byte negative,
			// still reads as ON.
			boolean outputValue = (0xFF & (1 << intByteCoilIndex) & byteStatus) > 0;

			outputsValue[i] = outputValue;
		}

		return outputsValue;
	}
}

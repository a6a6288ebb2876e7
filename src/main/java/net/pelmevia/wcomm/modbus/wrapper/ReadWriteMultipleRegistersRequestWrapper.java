package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.util.Util;

public class ReadWriteMultipleRegistersRequestWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadWriteMultipleRegistersRequestWrapper</code> with the specified parameters.
	 * @param readStartingAddress Address to start reading.
	 * @param quantityToRead Quantity of registers to be read.
	 * @param writeStartingAddress Address to start writing.
	 * @param writeRegistersValue Values to be written.
	 */
	public ReadWriteMultipleRegistersRequestWrapper(short readStartingAddress, short quantityToRead, short writeStartingAddress, short[] writeRegistersValue)
	{
		// The write quantity is taken from the array length and cast to a short.
		this(readStartingAddress, quantityToRead, writeStartingAddress, (short)writeRegistersValue.length, Register.convertShortsToRegisters(writeRegistersValue));
	}

	/**
	 * Creates a new <code>ReadWriteMultipleRegistersRequestWrapper</code> with the specified parameters.
	 * @param readStartingAddress Address to start reading.
	 * @param quantityToRead Quantity of registers to be read.
	 * @param writeStartingAddress Address to start writing.
	 * @param quantityToWrite Quantity of registers to be written.
	 * @param writeRegistersValue Values to be written.
	 */
	public ReadWriteMultipleRegistersRequestWrapper(short readStartingAddress, short quantityToRead, short writeStartingAddress, short quantityToWrite, short[] writeRegistersValue)
	{
		this(readStartingAddress, quantityToRead, writeStartingAddress, quantityToWrite, Register.convertShortsToRegisters(writeRegistersValue));
	}

	/**
	 * Creates a new <code>ReadWriteMultipleRegistersRequestWrapper</code> with the specified parameters.
	 * @param readStartingAddress Address to start reading.
	 * @param quantityToRead Quantity of registers to be read.
	 * @param writeStartingAddress Address to start writing.
	 * @param quantityToWrite Quantity of registers to be written.
	 * @param writeRegistersValue Values to be written.
	 */
	public ReadWriteMultipleRegistersRequestWrapper(short readStartingAddress, short quantityToRead, short writeStartingAddress, short quantityToWrite, Register[] writeRegistersValue)
	{
		this(Util.splitWord(readStartingAddress), Util.splitWord(quantityToRead), Util.splitWord(writeStartingAddress), Util.splitWord(quantityToWrite), writeRegistersValue);
	}

	/**
	 * Creates a new <code>ReadWriteMultipleRegistersRequestWrapper</code> with the specified parameters.
	 * @param readStartingAddress Address to start reading.
	 * @param quantityToRead Quantity of registers to be read.
	 * @param writeStartingAddress Address to start writing.
	 * @param quantityToWrite Quantity of registers to be written.
	 * @param writeRegistersValue Values to be written.
	 */
	public ReadWriteMultipleRegistersRequestWrapper(byte[] readStartingAddress, byte[] quantityToRead, byte[] writeStartingAddress, byte[] quantityToWrite, Register[] writeRegistersValue)
	{
		super(Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE);

		// The body length comes from quantityToWrite, not from the array length; a quantity of 3
		// gives 6 bytes and a 16-byte PDU.
		int intWriteByteCount = new Register(quantityToWrite).intValue() * 2;

		// Ten header bytes: function, four two-byte words and a one-byte byte count.
		m_pdu = new byte[10 + intWriteByteCount];

		m_pdu[0] = Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE;
		
		//read address
		m_pdu[1] = readStartingAddress[0];
		m_pdu[2] = readStartingAddress[1];

		//read quantity
		m_pdu[3] = quantityToRead[0];
		m_pdu[4] = quantityToRead[1];

		//write address
		m_pdu[5] = writeStartingAddress[0];
		m_pdu[6] = writeStartingAddress[1];

		//write quantity
		m_pdu[7] = quantityToWrite[0];
		m_pdu[8] = quantityToWrite[1];

		//write bytecount
		m_pdu[9] = (byte) intWriteByteCount;

		//write values
		for(int intRegisterIndex = 0, intPduByteIndex = 10; intRegisterIndex < writeRegistersValue.length; intRegisterIndex++, intPduByteIndex += 2)
		{
			byte[] registerValue = writeRegistersValue[intRegisterIndex].toByteArray();

			m_pdu[intPduByteIndex] = registerValue[0];
			m_pdu[intPduByteIndex + 1] = registerValue[1];
		}
	}
}

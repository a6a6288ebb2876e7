package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Representa o pedido de atualização dos valores de saída.
 */
public class WriteMultipleRegistersRequestWrapper extends ModbusPDU {

	public WriteMultipleRegistersRequestWrapper(short startingAddress, Register[] registersValue) {
		// The quantity is the array length cast to short.
		this(startingAddress, (short) registersValue.length, registersValue);
	}

	/**
	 * Representa o pedido de atualização dos valores de saída.
	 * 
	 * @param startingAddress
	 *            o endereço inicial para escrita.
	 * @param registersValue
	 *            os novos valores a serem aplicados.
	 */
	public WriteMultipleRegistersRequestWrapper(short startingAddress, short[] registersValue) {
		this(startingAddress, (short) registersValue.length, Register.convertShortsToRegisters(registersValue));
	}

	/**
	 * Representa o pedido de atualização dos valores de saída.
	 * 
	 * @param startingAddress
	 *            o endereço inicial para escrita.
	 * @param quantityOfRegisters
	 *            o numero de registradores a ter seu valor atualizado.
	 * @param registersValue
	 *            os novos valores a serem aplicados.
	 */
	public WriteMultipleRegistersRequestWrapper(short startingAddress, short quantityOfRegisters,
			short[] registersValue) {
		this(startingAddress, quantityOfRegisters, Register.convertShortsToRegisters(registersValue));
	}

	/**
	 * Representa o pedido de atualização dos valores de saída.
	 * 
	 * @param startingAddress
	 *            o endereço inicial para escrita.
	 * @param quantityOfRegisters
	 *            o numero de registradores a ter seu valor atualizado.
	 * @param registersValue
	 *            os novos valores a serem aplicados.
	 */
	public WriteMultipleRegistersRequestWrapper(short startingAddress, short quantityOfRegisters,
			Register[] registersValue) {
		this(Util.splitWord(startingAddress), Util.splitWord(quantityOfRegisters), registersValue);
	}

	/**
	 * Representa pedido de atualização dos valores de saída.
	 * 
	 * @param startingAddress
	 *            o endereço inicial para escrita.
	 * @param quantityOfRegisters
	 *            o numero de registradores a ter seu valor atualizado.
	 * @param registersValue
	 *            os novos valores a serem aplicados.
	 */
	public WriteMultipleRegistersRequestWrapper(byte[] startingAddress, byte[] quantityOfRegisters,
			Register[] registersValue) {
		super(Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE);

		// The byte count is twice the quantity: 3 registers give 6 data bytes.
		int intByteCount = (new Register(quantityOfRegisters)).intValue() * 2;

		m_pdu = new byte[6 + intByteCount];
		m_pdu[0] = Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE;
		m_pdu[1] = startingAddress[0];
		m_pdu[2] = startingAddress[1];
		m_pdu[3] = quantityOfRegisters[0];
		m_pdu[4] = quantityOfRegisters[1];
		// Cast to one byte, so the count only fits for up to 127 registers.
		m_pdu[5] = (byte) intByteCount;

		// The loop runs over the array, not the declared quantity. More values than the quantity
		// overflow the buffer; fewer leave the rest zero.
		for (int i = 0, j = 6; i < registersValue.length; i++, j += 2) {
			byte[] registerValue = registersValue[i].toByteArray();

			m_pdu[j] = registerValue[0];
			m_pdu[j + 1] = registerValue[1];
		}
	}
}

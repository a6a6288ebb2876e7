package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;

/**
 * Representa o pedido de indicação originado do servidor para o cliente.
 */
public class WriteMultipleRegistersIndicationWrapper extends ModbusPDU {

	public WriteMultipleRegistersIndicationWrapper(ModbusPDU pdu) {
		super(pdu.getBytes());
	}

	/**
	 * retorna o endereço inicial de escrita.
	 * 
	 * @return o endereço inicial de escrita.
	 */
	public byte[] getStartingAddress() {
		return Arrays.copyOfRange(m_pdu, 1, 3);
	}

	/**
	 * retorna a quantidade de registradores a serem escritos.
	 * 
	 * @return a quantidade de registradores a serem escritos.
	 */
	public byte[] getQuantityOfRegisters() {
		return Arrays.copyOfRange(m_pdu, 3, 5);
	}

	/**
	 * retorna o o número de bytes a seguir.
	 * 
	 * @return o o número de bytes a seguir.
	 */
	public byte getByteCount() {
		return m_pdu[5];
	}

	/**
	 * retorna os valores a serem escritos no registrador de saída.
	 * 
	 * @return os valores a serem escritos no registrador de saída.
	 */
	public Register[] getRegistersValue() {

		// Two bytes per register, so an odd byte count drops its last byte.
		int intRegisterCount = (getByteCount() & 0xFF) / 2;
		// Limits the count to the whole registers that follow the 6-byte header, so a short frame
		// never reads past its end.
		int intAvailableRegisters = Math.max(0, (m_pdu.length - 6) / 2);
		if (intRegisterCount > intAvailableRegisters) {
			intRegisterCount = intAvailableRegisters;
		}

		Register[] registers = new Register[intRegisterCount];

		for (int i = 0, j = 6; i < registers.length; i++, j += 2) {
			Register registerValue = new Register(Arrays.copyOfRange(m_pdu, j, j + 2));
			registers[i] = registerValue;
		}

		return registers;
	}
}

package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Representa um pedido de indicação originado do servidor para o cliente.
 */
public class WriteSingleRegisterIndicationWrapper extends ModbusPDU {

	public WriteSingleRegisterIndicationWrapper(ModbusPDU pdu) {
		super(pdu.getBytes());
	}

	/**
	 * retorna o endereço do registro de saída.
	 * 
	 * @return o endereço do registro de saída.
	 */
	public byte[] getRegisterAddress() {
		// Bytes 1 and 2 hold the register address.
		return Arrays.copyOfRange(m_pdu, 1, 3);
	}

	/**
	 * retorna o valor a ser escrito no registrador de saída.
	 * 
	 * @return o valor a ser escrito no registrador de saída.
	 */
	public byte[] getRegisterValue() {
		// Bytes 3 and 4 hold the register value as two raw bytes.
		return Arrays.copyOfRange(m_pdu, 3, 5);
	}
}

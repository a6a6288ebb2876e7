package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Representa o pedido de indicação originado do servidor para o cliente.
 */
public class WriteSingleCoilIndicationWrapper extends ModbusPDU {

	public WriteSingleCoilIndicationWrapper(ModbusPDU pdu) {
		super(pdu.getBytes());
	}

	/**
	 * retorna o valor do endereço da saída.
	 * 
	 * @return o valor do endereço da saída.
	 */
	public byte[] getOutputAddress() {
		// Bytes 1 and 2 hold the coil address, in the same order it was written.
		return Arrays.copyOfRange(m_pdu, 1, 3);
	}

	/**
	 * retorna o valor a ser escrito no coil.
	 * 
	 * @return o valor a ser escrito no coil.
	 */
	public byte[] getOutputValue() {
		// Bytes 3 and 4 hold the value, as written by the request.
		return Arrays.copyOfRange(m_pdu, 3, 5);
	}
}

package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Representa o pedido de indicação originado do servidor para o cliente
 */
public class WriteMultipleCoilsIndicationWrapper extends ModbusPDU {

	public WriteMultipleCoilsIndicationWrapper(ModbusPDU pdu) {
		super(pdu.getBytes());
	}

	/**
	 * retorna o endereço inicial para a operação.
	 * 
	 * @return o endereço inicial para a operação.
	 */
	public byte[] getStartingAddress() {
		return Arrays.copyOfRange(m_pdu, 1, 3);
	}

	/**
	 * retorna a quantidade de saídas que foi atualizada.
	 * 
	 * @return a quantidade de saídas que foi atualizada.
	 */
	public byte[] getQuantityOfOutputs() {
		return Arrays.copyOfRange(m_pdu, 3, 5);
	}

	/**
	 * retorna o representando a número de bytes de dados.
	 * 
	 * @return o representando a número de bytes de dados.
	 */
	public byte getByteCount() {
		return m_pdu[5];
	}

	/**
	 * retorna os status de saída.
	 * 
	 * @return os status de saída.
	 */
	public boolean[] getOutputsValue() {

		int intQuantityOfOutputs = Util.toWord(getQuantityOfOutputs());
		// Coil bytes start at offset 6; a frame shorter than that yields no bytes instead of a bad
		// range.
		byte[] outputsValueBytes = Arrays.copyOfRange(m_pdu, Math.min(6, m_pdu.length), m_pdu.length);

		int intAvailableOutputs = outputsValueBytes.length * 8;
		// The declared quantity is capped at the bits actually present, so 20 coils declared over
		// 2 bytes yields 16 values.
		if (intQuantityOfOutputs < 0 || intQuantityOfOutputs > intAvailableOutputs) {
			intQuantityOfOutputs = intAvailableOutputs;
		}

		boolean[] outputsValue = new boolean[intQuantityOfOutputs];

		for (int i = 0; i < outputsValue.length; i++) {

			int intByteCoilIndex = i % 8;
			int intByteIndex = i / 8;
			byte byteStatus = outputsValueBytes[intByteIndex];

			// Coils are packed least significant bit first: coil 9 is bit 1 of byte 1.
			boolean outputValue = (((0xFF & (1 << intByteCoilIndex)) & byteStatus) > 0);

			outputsValue[i] = outputValue;
		}

		return outputsValue;
	}
}

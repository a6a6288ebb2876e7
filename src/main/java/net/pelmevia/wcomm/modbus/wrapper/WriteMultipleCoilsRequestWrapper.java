package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Representa o pedido de atualização de status de entradas digitais.
 */
public class WriteMultipleCoilsRequestWrapper extends ModbusPDU {

	public WriteMultipleCoilsRequestWrapper(short startingAddress, boolean[] blnOutputsValue) {
		this(startingAddress, (short) blnOutputsValue.length, blnOutputsValue);
	}

	/**
	 * Representa o pedido de atualização de status de entradas digitais.
	 * 
	 * @param startingAddress
	 *            o endereço da primeira entrada digital a ser atualizada.
	 * @param quantityOfOutputs
	 *            a quantidade de cois a ser atualizada.
	 * @param blnOutputsValue
	 *            o array de entradas digitais a ser atualizado.
	 */
	public WriteMultipleCoilsRequestWrapper(short startingAddress, short quantityOfOutputs,
			boolean[] blnOutputsValue) {
		this(Util.splitWord(startingAddress), Util.splitWord(quantityOfOutputs), blnOutputsValue);
	}

	/**
	 * Representa o pedido de atualização de status de entradas digitais.
	 * 
	 * @param startingAddress
	 *            o endereço da primeira entrada digital a ser atualizada.
	 * @param quantityOfOutputs
	 *            a quantidade de cois a ser atualizada.
	 * @param blnOutputsValue
	 *            o array de entradas digitais a ser atualizado.
	 */
	public WriteMultipleCoilsRequestWrapper(byte[] startingAddress, byte[] quantityOfOutputs, boolean[] blnOutputsValue) {
		super(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE);

		// The coil count comes from the quantity bytes, not the array length, so the array must
		// hold at least that many values.
		int intQuantityOfCoils = (new Register(quantityOfOutputs)).intValue();

		// One byte per 8 coils, rounded up: 10 coils give 2 bytes, 16 coils give 2.
		int intByteCount = (intQuantityOfCoils / 8) + ((intQuantityOfCoils % 8) != 0 ? 1 : 0);

		m_pdu = new byte[6 + intByteCount];
		m_pdu[0] = Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE;
		m_pdu[1] = startingAddress[0];
		m_pdu[2] = startingAddress[1];
		m_pdu[3] = quantityOfOutputs[0];
		m_pdu[4] = quantityOfOutputs[1];
		// The byte count is cast to one byte, so it only fits for up to 2040 coils.
		m_pdu[5] = (byte) intByteCount;

		byte[] coilStatusBytes = new byte[intByteCount];
		for (int i = 0; i < intQuantityOfCoils; i++) {

			byte coilStatus = (byte) (blnOutputsValue[i] ? 1 : 0);

			int intByteCoilIndex = i % 8;
			int intByteIndex = i / 8;
			byte byteStatus = coilStatusBytes[intByteIndex];

			// Coil i goes to bit i%8 of byte i/8, least significant bit first.
			byteStatus |= (0xFF & (coilStatus << intByteCoilIndex));

			coilStatusBytes[intByteIndex] = byteStatus;
		}

		System.arraycopy(coilStatusBytes, 0, m_pdu, 6, coilStatusBytes.length);
	}
}

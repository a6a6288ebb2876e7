package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Representa o pedido de atualização de status de uma entrada digital.
 */
public class WriteSingleCoilRequestWrapper extends ModbusPDU {

	/**
	 * Representa um o pedido de atualização de status de uma entrada digital.
	 * 
	 * @param outputAddress
	 *            o endereço da entrada digital a ser atualizada.
	 * @param blnOutputValue
	 *            o valor booleano a ser escrito na entrada digital.
	 */
	public WriteSingleCoilRequestWrapper(short outputAddress, boolean blnOutputValue) {
		// The address is split into two bytes by Util.splitWord.
		this(Util.splitWord(outputAddress), blnOutputValue);
	}

	/**
	 * Representa um o pedido de atualização de status de uma entrada digital.
	 * 
	 * @param outputAddress
	 *            o endereço da entrada digital a ser atualizada.
	 * @param blnOutputValue
	 *            o valor booleano a ser escrito na entrada digital.
	 */
	public WriteSingleCoilRequestWrapper(byte[] outputAddress, boolean blnOutputValue) {
		// The coil value is two bytes: 255 followed by 0 means on, and 0 followed by 0 means off.
		// No other value is built.
		super(Modbus.WRITE_SINGLE_COIL_FUNCTION_CODE,
				new byte[] { outputAddress[0], outputAddress[1], (byte) (blnOutputValue ? 255 : 0), 0 });
	}
}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Representa um pedido de atualização do valor de um registrado.
 */
public class WriteSingleRegisterRequestWrapper extends ModbusPDU {

	public WriteSingleRegisterRequestWrapper(short registerAddress, short registerValue) {
		// The short is wrapped in a Register.
		this(registerAddress, new Register(registerValue));
	}

	/**
	 * Representa um pedido de atualização do valor de um registrado.
	 * 
	 * @param registerAddress
	 *            o endereço do registrador.
	 * @param registerValue
	 *            o valor a ser escrito no registrador.
	 */
	public WriteSingleRegisterRequestWrapper(short registerAddress, Register registerValue) {
		this(Util.splitWord(registerAddress), registerValue);
	}

	/**
	 * Representa um pedido de atualização do valor de um registrado.
	 * 
	 * @param registerAddress
	 *            o endereço do registrador.
	 * @param registerValue
	 *            o valor a ser escrito no registrador.
	 */
	public WriteSingleRegisterRequestWrapper(byte[] registerAddress, Register registerValue) {
		// The frame is the function code, then two address bytes, then the two value bytes from
		// registerValue.toByteArray(), which is called twice.
		super(Modbus.WRITE_SINGLE_REGISTER_FUNCTION_CODE,
				new byte[] { registerAddress[0], registerAddress[1], registerValue.toByteArray()[0],
						registerValue.toByteArray()[1] });
	}
}

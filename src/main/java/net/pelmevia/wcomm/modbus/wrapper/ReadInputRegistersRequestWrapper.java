package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

public class ReadInputRegistersRequestWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadInputRegistersRequestWrapper</code> with the specified parameters.
	 * @param startingAddress Register starting address.
	 * @param quantityOfInputRegisters Quantity of Registers to Read.
	 */
	public ReadInputRegistersRequestWrapper(short startingAddress, short quantityOfInputRegisters)
	{
		// Each short becomes a two-byte word before the call to the array constructor.
		this(Util.splitWord(startingAddress), Util.splitWord(quantityOfInputRegisters));
	}

	/**
	 * Creates a new <code>ReadInputRegistersRequestWrapper</code> with the specified parameters.
	 * @param startingAddress Register starting address.
	 * @param quantityOfInputRegisters Quantity of Registers to Read.
	 */
	public ReadInputRegistersRequestWrapper(byte[] startingAddress, byte[] quantityOfInputRegisters)
	{
		// Only the first two bytes of each array are used; both arrays need at least two elements.
		super(Modbus.READ_INPUT_REGISTERS_FUNCTION_CODE, new byte[] {startingAddress[0], startingAddress[1], quantityOfInputRegisters[0], quantityOfInputRegisters[1]});
	}
}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

public class ReadHoldingRegistersRequestWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadHoldingRegistersRequestWrapper</code> with the specified parameters
	 * @param startingAddress Register starting address.
	 * @param quantityOfRegisters Quantity of Registers to Read.
	 */
	public ReadHoldingRegistersRequestWrapper(short startingAddress, short quantityOfRegisters)
	{
		// Each short becomes a two-byte word before the call to the array constructor.
		this(Util.splitWord(startingAddress), Util.splitWord(quantityOfRegisters));
	}

	/**
	 * Creates a new <code>ReadHoldingRegistersRequestWrapper</code> with the specified parameters
	 * @param startingAddress Register starting address.
	 * @param quantityOfRegisters Quantity of Registers to Read.
	 */
	public ReadHoldingRegistersRequestWrapper(byte[] startingAddress, byte[] quantityOfRegisters)
	{
		// Only the first two bytes of each array are used; both arrays need at least two elements.
		super(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE, new byte[] {startingAddress[0], startingAddress[1], quantityOfRegisters[0], quantityOfRegisters[1]});
	}
}

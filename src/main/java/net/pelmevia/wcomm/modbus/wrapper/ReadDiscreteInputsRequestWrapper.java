package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

public class ReadDiscreteInputsRequestWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadDiscreteInputsRequestWrapper</code> with the specified parameters
	 * @param startingAddress Discrete input starting address.
	 * @param quantityOfInputs Quantity of Discrete inputs to Read.
	 */
	public ReadDiscreteInputsRequestWrapper(short startingAddress, short quantityOfInputs)
	{
		// Each short becomes a two-byte word before the call to the array constructor.
		this(Util.splitWord(startingAddress), Util.splitWord(quantityOfInputs));
	}

	/**
	 * Creates a new <code>ReadDiscreteInputsRequestWrapper</code> with the specified parameters
	 * @param startingAddress Discrete input starting address.
	 * @param quantityOfInputs Quantity of Discrete inputs to Read.
	 */
	public ReadDiscreteInputsRequestWrapper(byte[] startingAddress, byte[] quantityOfInputs)
	{
		// Only the first two bytes of each array are used; both arrays need at least two elements.
		super(Modbus.READ_DISCRETE_INPUTS_FUNCTION_CODE, new byte[] {startingAddress[0], startingAddress[1], quantityOfInputs[0], quantityOfInputs[1]});
	}
}

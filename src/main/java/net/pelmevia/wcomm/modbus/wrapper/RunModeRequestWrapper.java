/*
 * Constructs a request PDU from the run-mode function code alone, passing no data to the
 * superclass constructor.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class RunModeRequestWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>RunModeRequestWrapper</code>.
	 */
	public RunModeRequestWrapper()
	{
		super(Modbus.RUN_MODE_FUNCTION_CODE);
	}
}

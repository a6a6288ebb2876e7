/*
 * Builds the read-holding-registers reply PDU, either from a register table sliced by a requested
 * address and quantity, or directly from ready-made value bytes. The table constructor validates
 * the request first and, if it fails, replaces the PDU with an exception response. Otherwise it
 * packs each selected register as two bytes and hands them to createResponsePDU, which lays out
 * function code, byte count and data.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.util.Util;

public class ReadHoldingRegistersResponseWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadHoldingRegistersResponseWrapper</code> with the specified register values
	 */
	public ReadHoldingRegistersResponseWrapper(short startingAddress, short quantityOfRegisters, Register[] registers)
	{
		this(Util.splitWord(startingAddress), Util.splitWord(quantityOfRegisters), registers);
	}

	/**
	 * Creates a new <code>ReadHoldingRegistersResponseWrapper</code> with the specified register values
	 */
	public ReadHoldingRegistersResponseWrapper(byte[] startingAddress, byte[] quantityOfRegisters, Register[] registers)
	{
		super(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE);
		
		int intStartingAddress = new Register(startingAddress).intValue();
		int intQuantityOfRegisters = new Register(quantityOfRegisters).intValue();
		
		//Exception 03
		if(intQuantityOfRegisters < 0x1 || intQuantityOfRegisters > 0x7D)
		{
			// A quantity outside 1 to 125 (0x7D) yields an illegal-data-value exception PDU and
			// returns before the register table is read.
			m_pdu = new ModbusExceptionResponsePDU(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE).getBytes();
			return;
		}
		
		//Exception 02
		if(intStartingAddress + intQuantityOfRegisters > registers.length)
		{
			// With a 10-entry table, start 8 and quantity 3 give 11 > 10, so an
			// illegal-data-address exception is returned instead of reading past the table's end.
			m_pdu = new ModbusExceptionResponsePDU(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE).getBytes();
			return;
		}
		
		Register[] registerValueRegisters = new Register[intQuantityOfRegisters];

		//copying requested values
		for(int i = 0; i < intQuantityOfRegisters; i++)
		{
			// The address check above keeps this index below registers.length.
			registerValueRegisters[i] = registers[intStartingAddress + i];
		}

		//converting values to bytes
		int intByteCount = intQuantityOfRegisters * 2;
		byte[] registersValue = new byte[intByteCount];

		// Each register contributes two bytes in toByteArray order, so 3 registers fill bytes 0 to
		// 5 and produce a byte count of 6.
		for(int i = 0, intRegisterIndex = 0; i < registersValue.length; i += 2, intRegisterIndex++)
		{
			byte[] registerBytes = registerValueRegisters[intRegisterIndex].toByteArray();

			registersValue[i] = registerBytes[0];
			registersValue[i + 1] = registerBytes[1];
		}
		
		createResponsePDU(registersValue);
	}

	/**
	 * Creates a new <code>ReadHoldingRegistersResponseWrapper</code> with the specified register values
	 */
	public ReadHoldingRegistersResponseWrapper(byte[] registersValue)
	{
		super(Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE);
		
		createResponsePDU(registersValue);
	}

	
	private void createResponsePDU(byte[] registersValue)
	{
		//creating pdu
		m_pdu = new byte[2 + registersValue.length];

		//setting function and byte count
		m_pdu[0] = Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE;
		// The validated path keeps this count at 250 or less; the raw-bytes constructor applies no
		// such limit.
		m_pdu[1] = (byte) registersValue.length;

		//copying register values into the pdu
		System.arraycopy(registersValue, 0, m_pdu, 2, registersValue.length);
	}
}

/*
 * Builds the reply PDU for a write-multiple-coils request. The first constructor checks the
 * request fields and, if they pass, copies the values into the caller's coil array and echoes the
 * address and quantity. If they fail, it replaces the PDU with an exception response instead. The
 * second constructor only echoes the values it is given. Both non-error paths end in
 * createResponsePDU, which writes the five-byte reply.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.util.Util;

public class WriteMultipleCoilsResponseWrapper extends ModbusPDU {

    public WriteMultipleCoilsResponseWrapper(byte[] startingAddress, byte[] quantityOfOutputs, byte byteCount, boolean[] outputsValue, boolean[] coils) {

	super(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE);

	int intStartingAddress = (new Register(startingAddress)).intValue();
	int intQuantityOfOutputs = (new Register(quantityOfOutputs)).intValue();
	int intByteCount = byteCount & 0xFF;

	// Quantity must be 1 to 1968, and the byte count must equal ceil(quantity/8). For example, 10
	// coils need 2 bytes, so a byte count of 1 yields ILLEGAL_DATA_VALUE.
	if ((intQuantityOfOutputs < 1) || (intQuantityOfOutputs > 1968) || intByteCount != (intQuantityOfOutputs / 8 + (intQuantityOfOutputs % 8 > 0 ? 1 : 0))
		|| outputsValue == null || outputsValue.length < intQuantityOfOutputs) {
	    m_pdu = (new ModbusExceptionResponsePDU(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE)).getBytes();
	    return;
	}

	else if (intStartingAddress < 0 || intStartingAddress + intQuantityOfOutputs > coils.length) {
	    // The written range must fit inside coils: with 100 coils, address 95 with quantity 10
	    // fails.
	    m_pdu = (new ModbusExceptionResponsePDU(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE)).getBytes();
	    return;
	}

	for (int i = 0; i < intQuantityOfOutputs; i++) {
	    coils[intStartingAddress + i] = outputsValue[i];
	}

	createResponsePDU(startingAddress, quantityOfOutputs);
    }

    public WriteMultipleCoilsResponseWrapper(short startingAddress, short quantityOfOutputs) {
	super(Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE);

	createResponsePDU(Util.splitWord(startingAddress), Util.splitWord(quantityOfOutputs));
    }

    private void createResponsePDU(byte[] startingAddress, byte[] quantityOfOutputs) {
	m_pdu = new byte[5];
	m_pdu[0] = Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE;
	m_pdu[1] = startingAddress[0];
	m_pdu[2] = startingAddress[1];
	m_pdu[3] = quantityOfOutputs[0];
	m_pdu[4] = quantityOfOutputs[1];
    }
}

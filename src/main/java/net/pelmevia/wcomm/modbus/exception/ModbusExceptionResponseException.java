/*
 * Checked exception built from a response PDU. Its message is "Exception Response: " followed by
 * the PDU bytes in hex. It keeps those same bytes re-read as a ModbusExceptionResponsePDU, which
 * getConfirmationPDU returns.
 */
package net.pelmevia.wcomm.modbus.exception;

import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

public class ModbusExceptionResponseException extends Exception {

    ModbusExceptionResponsePDU confirmationPDU;

    public ModbusExceptionResponseException(ModbusPDU confirmationPDU) {
        super("Exception Response: " + Util.toHexString(confirmationPDU.getBytes()));

        this.confirmationPDU = new ModbusExceptionResponsePDU(confirmationPDU.getBytes());
    }

    public ModbusExceptionResponsePDU getConfirmationPDU() {
        return confirmationPDU;
    }

}

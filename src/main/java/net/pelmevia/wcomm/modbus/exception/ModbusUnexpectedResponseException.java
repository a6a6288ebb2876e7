/*
 * Checked exception wrapping a response PDU. The message is "Unexpected Response: " plus the PDU
 * bytes in hex, and getConfirmationPDU returns the very object passed in.
 */
package net.pelmevia.wcomm.modbus.exception;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

public class ModbusUnexpectedResponseException extends Exception {

    ModbusPDU confirmationPDU;

    public ModbusUnexpectedResponseException(ModbusPDU confirmationPDU) {
        super("Unexpected Response: " + Util.toHexString(confirmationPDU.getBytes()));

        this.confirmationPDU = confirmationPDU;
    }

    public ModbusPDU getConfirmationPDU() {
        return confirmationPDU;
    }

}

/*
 * Represents a received RTU frame, which the parent splits into address, PDU and CRC.
 */
package net.pelmevia.wcomm.modbus.serial.client;

import net.pelmevia.wcomm.modbus.serial.ModbusSerialADU;

public class ModbusSerialConfirmationADU extends ModbusSerialADU
{
    public ModbusSerialConfirmationADU(byte[] confirmationADU)
    {
        super(confirmationADU);
    }
}

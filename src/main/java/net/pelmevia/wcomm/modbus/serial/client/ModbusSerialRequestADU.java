/*
 * Builds an outgoing RTU frame whose CRC is computed from the address and PDU at construction, so
 * getBytes yields a complete frame.
 */
package net.pelmevia.wcomm.modbus.serial.client;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.serial.ModbusSerialADU;

public class ModbusSerialRequestADU extends ModbusSerialADU {
    public ModbusSerialRequestADU(byte address, byte[] pdu) {
        this(address, new ModbusPDU(pdu));
    }

    public ModbusSerialRequestADU(byte address, ModbusPDU pdu) {
        super(address, pdu, ModbusSerialADU.crc(address, pdu.getBytes()));
    }
}

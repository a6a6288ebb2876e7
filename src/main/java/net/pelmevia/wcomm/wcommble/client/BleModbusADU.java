/*
 * ADU with no framing of its own: the given bytes become its PDU, and getBytes returns that PDU's
 * bytes.
 */
package net.pelmevia.wcomm.wcommble.client;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class BleModbusADU extends ModbusADU {

    public BleModbusADU(byte[] pdu) {
        this.m_pdu = new ModbusPDU(pdu);
    }

    @Override
    public byte[] getBytes() {
        return this.m_pdu.getBytes();
    }
}

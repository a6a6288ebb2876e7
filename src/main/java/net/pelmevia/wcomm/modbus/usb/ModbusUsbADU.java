/*
 * Wraps a ModbusPDU as an abstract USB frame whose bytes on the wire are exactly the PDU's bytes,
 * with nothing added around them.
 */
package net.pelmevia.wcomm.modbus.usb;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusPDU;

@SuppressWarnings("FunctionalInterfaceMethodChanged")
public abstract class ModbusUsbADU extends ModbusADU {

    public ModbusUsbADU(byte[] adu) {
        this(new ModbusPDU(adu));
    }

    public ModbusUsbADU(ModbusPDU pdu) {
        this.m_pdu = pdu;
    }

    @SuppressWarnings("WeakerAccess")
    public byte[] getBytes() {
        // No address or checksum is added here.
        return this.m_pdu.getBytes();
    }

}

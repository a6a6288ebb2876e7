/*
 * Wraps an outgoing request PDU so the master can send its bytes unchanged as the USB frame.
 */
package net.pelmevia.wcomm.modbus.usb.client;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.usb.ModbusUsbADU;

@SuppressWarnings("WeakerAccess")
public class ModbusUsbRequestADU extends ModbusUsbADU {

    public ModbusUsbRequestADU(ModbusPDU pdu) {
        super(pdu);
    }

}

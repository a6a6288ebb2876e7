/*
 * Holds a reply frame read from the USB device, parsing every received byte as the PDU.
 */
package net.pelmevia.wcomm.modbus.usb.client;

import net.pelmevia.wcomm.modbus.usb.ModbusUsbADU;

@SuppressWarnings("WeakerAccess")
public class ModbusUsbConfirmationADU extends ModbusUsbADU {

    public ModbusUsbConfirmationADU(byte[] confirmationADU) {
        super(confirmationADU);
    }

}

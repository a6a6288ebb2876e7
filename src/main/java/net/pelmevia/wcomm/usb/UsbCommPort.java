/*
 * Ties one USB device number to its own ModbusUsbRTUMaster, created with default settings, and
 * sets that master's protocol parameters in one call.
 */
package net.pelmevia.wcomm.usb;

import net.pelmevia.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

public class UsbCommPort {

    private final ModbusUsbRTUMaster protocol;
    private final int deviceNumber;
    
    public UsbCommPort(int deviceNumber) {
        this.deviceNumber = deviceNumber;
        this.protocol = new ModbusUsbRTUMaster(deviceNumber);
    }
    
    public ModbusUsbRTUMaster getProtocol() {
        return protocol;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    public String toString() {
        return "USB";
    }
    
    public void setProtocolParams(int intTimeout, int intTransmissionDelay, int intResponseDelay, short shortDeviceTelegramSize){
    	// Retries are reset to the default of 4 on every call, whatever was set before.
    	protocol.setMaximumRetries(ModbusUsbRTUMaster.DEFAULT_MAXIMUM_RETRIES);
    	// The master's setTimeout also passes the value to the USB provider for this device
    	// number.
    	protocol.setTimeout(intTimeout);
    	protocol.setTransmissionDelay(intTransmissionDelay);
    	protocol.setResponseDelay(intResponseDelay);
        protocol.setDeviceTelegramSize(shortDeviceTelegramSize);
    }

}

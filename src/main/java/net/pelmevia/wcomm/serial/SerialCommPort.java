package net.pelmevia.wcomm.serial;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

/**
 * Comunication port setup and configurator.
 */
public class SerialCommPort {

    /**
     * The constructor always overwrites this value.
     */
    private String strPortName = "COM1";
    private SComm commDevice;
    private ModbusSerialRTUMaster protocol;

    /**
     * Create new communication port (not opened yet).
     *
     * @param strPortName Port name e.g COM1
     */
    public SerialCommPort(String strPortName) {
        this.strPortName = strPortName;
    }

    /**
     * Get class instance.
     *
     * @return CommDevice object
     */
    private synchronized SComm getPort() {
        if (commDevice == null) {
            // The defaults are 9600 baud, 8 data bits, two stop bits (count 2, stored as 3), no
            // parity and 500 ms. Synchronized so that concurrent callers share one SComm.
            commDevice = SerialComm.getDeviceInstance(this.strPortName, 9600, 8, 2, 0, 500);
        }
        return commDevice;
    }

    /**
     * Get Modbus RTU protocol.
     *
     * @return Protocol object
     */
    public synchronized ModbusSerialRTUMaster getProtocol() {
        if (protocol == null) {
            // The protocol wraps the same SComm that getPort returns. It is created only once, so
            // it keeps that port for life.
            protocol = new ModbusSerialRTUMaster(getPort());
        }
        return protocol;
    }

    /**
     * Get port name.
     *
     * @return Port name
     */
    @Override
    public String toString() {
        return this.strPortName;
    }

    /**
     * Set serial port behavior.
     *
     * @param intBaudRate Baudrate
     * @param intDataBits Data bits
     * @param intStopBits Stop bits
     * @param intParity Parity
     * @param intTimeout Response timeout in ms
     */
    public void setPortParams(int intBaudRate, int intDataBits, int intStopBits, int intParity, int intTimeout) {
        // Values are only stored. They reach the hardware on the next openPort, so call this
        // before opening. Stop bits is a count: 2 means two.
        getPort().setBaudRate(intBaudRate);
        getPort().setDataBits(intDataBits);
        getPort().setStopBits(intStopBits);
        getPort().setParity(intParity);
        getPort().setTimeout(intTimeout);
    }

    /**
     * Get port name.
     *
     * @return String
     */
    public String getPortName() {
        return this.strPortName;
    }

    /**
     * Get port baudrate.
     *
     * @return int
     */
    public int getBaudRate() {
        return getPort().getBaudRate();
    }

    /**
     * Get port data bits.
     *
     * @return int
     */
    public int getDataBits() {
        return getPort().getDatabits();
    }

    /**
     * Get port stop bits.
     *
     * @return int
     */
    public int getStopBits() {
        // Returns the jSerialComm code: two stop bits read back as 3.
        return getPort().getStopbits();
    }

    /**
     * Get port parity.
     *
     * @return int
     */
    public int getParity() {
        return getPort().getParity();
    }

    /**
     * Set Modbus protocol parameters.
     *
     * @param intTimeout Wait for responde down to zero before return timeout error
     * @param intTransmissionDelay Time between a telegram and a new one in ms
     * @param intResponseDelay Time in ms to wait a response after a telegram is trasmitted
     * @param shortDeviceTelegramSize Field size for serial telegrams
     */
    public void setProtocolParams(int intTimeout, int intTransmissionDelay, int intResponseDelay, short shortDeviceTelegramSize) {
        // Creates the protocol on first use. This timeout is the protocol's own and is separate
        // from the port response timeout set in setPortParams.
        getProtocol().setTimeout(intTimeout);
        getProtocol().setTransmissionDelay(intTransmissionDelay);
        getProtocol().setResponseDelay(intResponseDelay);
        getProtocol().setDeviceTelegramSize(shortDeviceTelegramSize);
    }

    /**
     * Get the timeout in ms of the object.
     *
     * @return Timeout in ms
     */
    public int getTimeout() {
        // This is the protocol timeout, not the port's read/write timeout.
        return getProtocol().getTimeout();
    }

    /**
     * Get transmission delay.
     *
     * @return Transmission delay in ms
     */
    public int getTransmissionDelay() {
        return getProtocol().getTransmissionDelay();
    }

    /**
     * Get response delay.
     *
     * @return Response delay in ms
     */
    public int getResponseDelay() {
        return getProtocol().getResponseDelay();
    }

    /**
     * Close serial port.
     */
    public void closePort() {
        // Does not create a port; closing before any other call does nothing.
        if (commDevice != null) {
            try {
                commDevice.closePort();
            } catch (Exception ex) {
                Logger.getLogger(SerialCommPort.class.getName()).log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    /**
     * Open serial port.
     */
    public void openPort() {
        try {
            // Skips reopening an open port. A failed open only logs, so callers should check
            // isOpen afterwards.
            if (!getPort().isOpenPort()) {
                getPort().openPort();
            }
        } catch (Exception ex) {
            Logger.getLogger(SerialCommPort.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Check if port is open.
     *
     * @return If open returns true otherwise false
     */
    public boolean isOpen() {
        // Reads the field directly so that checking does not create a port.
        return this.commDevice != null && this.commDevice.isOpenPort();
    }

    /**
     * Check if port exists in the system.
     *
     * @return True or false
     */
    public boolean portExists() {
        // Creates the SComm on first use if none exists yet.
        return getPort().portExists();
    }
}

package net.pelmevia.wcomm.modbus;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Modbus / SERIAL ASCII/RTU and Modbus / TCP master
 */
public abstract class ModbusMaster {

    protected int timeout = 1000;
    protected int maximumRetries = 0;
    protected int transmissionDelay = 0;
    protected int responseDelay = 0;
    /**
     * The constructor sets this to 0x28 (40); it is not derived from the timeout or retry
     * settings.
     */
    protected short deviceTelegramSize;

    // The number of times the Master will retry the command if the Server is busy
    private static final int SLAVE_BUSY_RETRIES = 20;

    /**
     * All values are stored as given, with no range checks; the two delays only take effect when
     * greater than zero.
     */
    protected ModbusMaster(int timeout, int transmissionDelay, int responseDelay, int maximumRetries) {
        this.timeout = timeout;
        this.transmissionDelay = transmissionDelay;
        this.responseDelay = responseDelay;
        this.maximumRetries = maximumRetries;
        deviceTelegramSize = 0x28;
    }

    public short getDeviceTelegramSize() {
        return deviceTelegramSize;
    }

    public void setDeviceTelegramSize(short deviceTelegramSize) {
        this.deviceTelegramSize = deviceTelegramSize;
    }

    /**
     * Get the connect timeout
     *
     * @return timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the connect timeout
     *
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the maximum number of retries.
     *
     * @return the maximum number of retries.
     */
    public int getMaximumRetries() {
        return maximumRetries;
    }

    /**
     * Sets the maximum number of retries;
     *
     * @param intMaximumRetries
     */
    public void setMaximumRetries(int intMaximumRetries) {
        maximumRetries = intMaximumRetries;
    }
    
    /**
     * Returns the transmission delay when sending the requests.
     * @return 
     */
    public int getTransmissionDelay() {
        return transmissionDelay;
    }

    /**
     * Sets the transmission delay when sending the requests.
     * @param intTransmissionDelay
     */
    public void setTransmissionDelay(int intTransmissionDelay) {
        transmissionDelay = intTransmissionDelay;
    }
    
    /**
     * Returns the response delay to process the request.
     * @return 
     */
    public int getResponseDelay() {
        return responseDelay;
    }
    
    /**
     * Sets the response delay that the slave will have to process the request.
     * @param intResponseDelay 
     */
    public void setResponseDelay(int intResponseDelay) {
        responseDelay = intResponseDelay;
    }

    /**
     * Waits the transmission interval before sending the next transaction.
     */
    protected void transmissionDelay() {
        if (transmissionDelay > 0) {
            try {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Transmission delay: {0} ms", transmissionDelay);
                Thread.sleep(transmissionDelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Interrupted Exception: {0}", ex.getMessage());
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sleeps responseDelay ms when it is positive; an interrupt is handled the same way as in
     * transmissionDelay.
     */
    protected void responseDelay() {
        if (responseDelay > 0) {
            try {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Response delay: {0} ms", responseDelay);
                Thread.sleep(responseDelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Interrupted Exception: {0}", ex.getMessage());
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Handles the "Slave Busy" exceptions.
     *
     * @param modbusPdu
     * @param slaveBusyRetries
     * @return true if the command should be send again
     */
    protected final boolean exchangeFileSlaveBusy(ModbusPDU modbusPdu, final int slaveBusyRetries) {
        final byte functionCode;
        final byte exceptionCode;
        if ((slaveBusyRetries < SLAVE_BUSY_RETRIES) && (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(modbusPdu))) {
            // Masking off bit 0x80 recovers the request's function code, e.g. 0xC7 becomes 0x47.
            functionCode = (byte) (modbusPdu.getFunctionCode() & 0x7F);
            exceptionCode = modbusPdu.getBytes()[1];
            // Only the exchange mode (0x47), exchange file (0x42) and run mode (0x43) functions
            // are retried, and only when the exception code is 0x06, slave busy.
            return ((functionCode == Modbus.EXCHANGE_MODE_FUNCTION_CODE || functionCode == Modbus.EXCHANGE_FILE_FUNCTION_CODE || functionCode == Modbus.RUN_MODE_FUNCTION_CODE) && exceptionCode == Modbus.SLAVE_DEVICE_BUSY_EXCEPTION_CODE);
        }
        return false;
    }

    public abstract void connect() throws IOException;

    public abstract boolean isConnected();

    public abstract void disconnect();
}

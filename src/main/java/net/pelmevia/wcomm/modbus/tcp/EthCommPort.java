package net.pelmevia.wcomm.modbus.tcp;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPMaster;

/**
 * PLEASE NOTE: The master also has the following port properties:
 * <ul>
 * <li>Timeout
 * <li>Transmission Delay
 * <li>Response Delay
 * <li>Device telegram size
 * </ul>
 * These values are set directly on the master by {@link #setProtocolParams(int, int, int, short)}.
 *
 */

public class EthCommPort {

    private static final Logger LOGGER = Logger.getLogger(EthCommPort.class.getName());

    /**
     * The Modbus/TCP master used for this port
     */
    private final ModbusTCPMaster protocol;

    /**
     * Constructor
     *
     * @param strHostName host name or address of the device
     * @param intPort     TCP port of the device
     */

    public EthCommPort(String strHostName, int intPort) {

        this.protocol = new ModbusTCPMaster.Builder().hostAddress(strHostName).port(intPort).build();

    }



    /**
     * @return Modbus protocol
     */
    public ModbusTCPMaster getProtocol() {

        return this.protocol;

    }



    @Override
    public String toString() {
        String strHost = protocol.getHostAddress();
        return strHost + ":" + protocol.getPortNumber();
    }

    /**
     * Sets a series of Modbus Master params
     */
    public void setProtocolParams(int intTimeout, int intTransmissionDelay, int intResponseDelay,
                                  short shortDeviceTelegramSize) {
        // Values are passed to the master as given, with no range checks in this class.
        protocol.setTimeout(intTimeout);
        protocol.setTransmissionDelay(intTransmissionDelay);
        protocol.setResponseDelay(intResponseDelay);
        protocol.setDeviceTelegramSize(shortDeviceTelegramSize);
    }

    /**
     * Closes the port; failures are only logged
     */
    public void closePort() {
        // Any exception from disconnect is caught, so closePort never throws; callers cannot tell
        // from the return whether the port actually closed.
        try {

            this.protocol.disconnect();
        } catch (Exception ex) {

            LOGGER.log(Level.WARNING, "Failed to close Modbus/TCP port", ex);
        }
    }


    /**
     * Opens a port
     */
    public void openPort()  {
        try {


            // Connecting only when not connected makes repeated openPort calls harmless instead of
            // opening a second connection.
            if ( ! isOpen()) {
                getProtocol().connect();
            }
        } catch (IOException ex) {

                LOGGER.log(Level.WARNING, "Failed to open Modbus/TCP port", ex);
        }

    }

    /**
     * Returns whether the port is currently open
     */
    public boolean isOpen() {


            return this.protocol.isConnected();
    }
}

package net.pelmevia.wcomm.modbus.tcp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnection;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPMaster;

/**
 * Device connection for Modbus/TCP.
 *
 */
public class ModbusTCPDeviceConnection extends TargetDeviceConnection {

    private static final Logger LOGGER = Logger.getLogger(ModbusTCPDeviceConnection.class.getName());

    protected ModbusTCPMaster m_protocol;
    protected int m_intUnitID;

    private static final long IDLE_RECONNECT_TIMEOUT_MS = 10_000;

    /**
     * Instantiates a new Modbus/TCP device connection.
     * @param protocol the Modbus/TCP master
     * @param intUnitID the unit ID
     */
    public ModbusTCPDeviceConnection(ModbusTCPMaster protocol, int intUnitID) {

        super(protocol);
        setName(createName(protocol, intUnitID));
        this.m_intUnitID = intUnitID;
        this.m_protocol = protocol;
    }

    /**
     * Creates a unique name of this device connection.
     * @param protocol the protocol
     * @param intUnitID the unit ID
     * @return the name
     */
    public static String createName(ModbusTCPMaster protocol, int intUnitID) {
        return "Ethernet/Modbus-TCP/" + protocol.getHostAddress() + ":" + protocol.getPortNumber() + "/@" + intUnitID;
    }

    /**
     * @return the Modbus/TCP master
     */
    public ModbusTCPMaster getProtocol() {

        return this.m_protocol;

    }

    /** Time of the last successful exchange; the connection is reopened if it
     * was not used for longer than IDLE_RECONNECT_TIMEOUT_MS. */

    private long lastSuccessfulExchangeTimestampMs = 0;


    /**
     * Sends each indication PDU to the device and collects the confirmations.
     * @throws IOException on connection errors
     * @throws NegativeConfirmationException if the device answers with an exception
     * @throws ServerFailureException on server failures
     *
     */
    public synchronized List<ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs)
    		throws ServerFailureException, NegativeConfirmationException,IOException {

        List<ModbusADU> confirmationADUs = new ArrayList<ModbusADU>();
        ModbusADU confirmation = null;

        // The unit ID is set on the shared master before every exchange, since several device
        // connections may use the same master with different unit IDs.
        m_protocol.setCurrentUnitID((short) m_intUnitID);

	        // --- connect if necessary ---

	        final long nowMs = System.currentTimeMillis();
	        // A fresh connect also resets the idle timer, so the idle check below cannot fire
	        // right after connecting.
	        if (!m_protocol.isConnected()) {
	            m_protocol.connect();
	            lastSuccessfulExchangeTimestampMs = nowMs;
	        }

	        // --- close the connection and reopen it if it was not used for a long time ---

	        else if (lastSuccessfulExchangeTimestampMs > 0 &&
	                nowMs - lastSuccessfulExchangeTimestampMs > IDLE_RECONNECT_TIMEOUT_MS) {
	            LOGGER.log(Level.FINER, "Reconnecting due to idle time: {0} ms",
	                    nowMs - lastSuccessfulExchangeTimestampMs);
	            m_protocol.disconnect();
	            m_protocol.connect();
	            lastSuccessfulExchangeTimestampMs = nowMs;
	        }

        for (ModbusPDU indicationPduSlice : indicationPDUs) {

            // Any exception from an exchange aborts the loop; confirmations already collected are
            // lost and the timestamp keeps the last success.
            confirmation = m_protocol.handshaking(indicationPduSlice);

            confirmationADUs.add(confirmation);

            // The timestamp is updated after each exchange, so a long list of requests does not
            // count as idle time.
            lastSuccessfulExchangeTimestampMs = System.currentTimeMillis();

        }

        return confirmationADUs;
    }


    /**
     * volatile makes the double-checked lazy initialisation below publish a fully built helper to
     * other threads.
     */
    private volatile ModbusHelper helper;

    public ModbusHelper getModbusHelper() {

        ModbusHelper existing = this.helper;
        if (existing != null) {
            return existing;
        }

        // Locking on this also serialises against processDeviceService, which is synchronized on
        // the same object.
        synchronized (this) {
            if (this.helper == null) {
                // The helper's requests go to this connection's unit, as processDeviceService's do.
                this.m_protocol.setCurrentUnitID((short) m_intUnitID);
                this.helper = new ModbusTCPHelper(this.m_protocol);
            }
            return this.helper;
        }
    }

}

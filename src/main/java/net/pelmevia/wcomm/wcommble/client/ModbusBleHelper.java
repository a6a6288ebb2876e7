package net.pelmevia.wcomm.wcommble.client;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;

/**
 * Modbus helper that exchanges telegrams over BLE.
 *
 */
public class ModbusBleHelper extends ModbusHelper {

    private final BleMaster protocol;

    /**
     * Instantiates a new modbus BLE helper.
     *
     * @param protocol the protocol
     */
    public ModbusBleHelper(BleMaster protocol) {
        this.protocol = protocol;
    }

    /**
     * Gets the protocol.
     *
     * @return the protocol
     */
    @Override
    public ModbusMaster getProtocol() {
        return this.protocol;
    }

    /**
     * Handshaking.
     *
     * @param requestPDU the request pdu
     * @return the modbus pdu
     * @throws net.pelmevia.wcomm.modbus.NegativeConfirmationException
     */
    @Override
    protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {
        ModbusADU confirmationADU;
        // Locks on the master, then MODBUSClientActivity also locks the controller; other code
        // should take them in the same order.
        synchronized (protocol) {
            confirmationADU = this.protocol.handshaking(requestPDU);
        }

        return confirmationADU.getPDU();
    }

    /**
     * Connect.
     *
     * @throws Exception
     */
    @Override
    public void connect() throws Exception {
        this.protocol.connect();
    }

    /**
     * Indicates if connection was established.
     *
     * @return true, if is connected
     */
    @Override
    public boolean isConnected() {
        return this.protocol.isConnected();
    }

    /**
     * Disconnect.
     */
    @Override
    public void disconnect() {
        this.protocol.disconnect();
    }
}

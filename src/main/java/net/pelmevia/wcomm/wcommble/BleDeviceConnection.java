/*
 * Modbus connection that sends PDUs over BLE through a BleMaster, named "BLE/<drive>/@<unit>". The
 * first service call connects if needed. Each indication PDU is then handshaken in order, and the
 * confirmation ADUs are returned in that same order.
 */
package net.pelmevia.wcomm.wcommble;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnection;
import net.pelmevia.wcomm.wcommble.client.BleMaster;
import net.pelmevia.wcomm.wcommble.client.ModbusBleHelper;

/**
 * The Class BleDeviceConnection.
 *
 */
public class BleDeviceConnection extends TargetDeviceConnection {

    protected BleMaster m_protocol;

    private ModbusHelper helper;
    

    /**
     * Creates a new BleDeviceConnection object.
     *
     * @param protocol the protocol
     * @param driveName the drive name
     * @param unitId the unit id
     */
    public BleDeviceConnection(BleMaster protocol, final String driveName, final int unitId) {
        super(protocol);
        this.setName(createName(driveName, unitId));
        m_protocol = protocol;
    }

    public static final String createName(final String driveName, final int unitId) {
        StringBuilder name = new StringBuilder();
        // For example, drive name "pump" and unit 3 give "BLE/pump/@3".
        name.append("BLE").append('/').append(driveName).append("/@").append(String.valueOf(unitId));
        return name.toString();
    }

    public BleMaster getProtocol() {
        return m_protocol;
    }

    /**
     * Only the master is changed; the helper and any later handshake use the master's new values.
     */
    public void setProtocolParams(final int intTimeout, final int intTransmissionDelay, final int intResponseDelay, final short shortDeviceTelegramSize) {
        this.m_protocol.setTimeout(intTimeout);
        this.m_protocol.setTransmissionDelay(intTransmissionDelay);
        this.m_protocol.setResponseDelay(intResponseDelay);
        this.m_protocol.setDeviceTelegramSize(shortDeviceTelegramSize);
    }

    /**
     * Gets the modbus helper (implemented in subclass).
     *
     * @return the modbus helper
     */
    @Override
    public ModbusHelper getModbusHelper() {
        // Created on first use and reused; it shares m_protocol with this connection, so both use
        // the same BLE controller.
        if (this.helper == null) {
            this.helper = new ModbusBleHelper(m_protocol);
        }
        return this.helper;
    }

    @Override
    protected List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs) throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException {
        List<ModbusADU> confirmationADUs = new ArrayList<>();
        if (!m_protocol.isConnected()) {
            // No result is returned here; if the subscription failed, the first read throws
            // NegativeConfirmationException during handshaking.
            m_protocol.connect();
        }

        // One request and reply per slice; an exception stops the loop, and the slices after it
        // are not sent.
        for (ModbusPDU indicationPduSlice : indicationPDUs) {
            confirmationADUs.add(m_protocol.handshaking(indicationPduSlice));
        }

        return confirmationADUs;
    }
}

/*
 * Binds one slave address to a shared RTU master so that the address can be used as a target
 * device. Both paths to the bus, processDeviceService and the helper, select this connection's
 * address on the master just before each request. The master keeps a single current address for
 * every connection on the same port, so the address has to be set each time.
 */
package net.pelmevia.wcomm.modbus.serial;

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
import net.pelmevia.wcomm.modbus.serial.client.ModbusSerialHelper;
import net.pelmevia.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

public class ModbusSerialRTUDeviceConnection extends TargetDeviceConnection {

    protected ModbusSerialRTUMaster m_protocol;
    protected int m_intAddress;

    private ModbusHelper helper;

    public ModbusSerialRTUDeviceConnection(ModbusSerialRTUMaster protocol, int intAddress)
    {
        super(protocol);

        this.setName(createName(protocol, intAddress));
        m_intAddress = intAddress;
        m_protocol   = protocol;
    }

    public static final String createName(ModbusSerialRTUMaster protocol, int address)
    {
        return "Serial/"+protocol.getPortName()+"/Modbus-RTU/@"+address;
    }

    public ModbusSerialRTUMaster getProtocol()
    {
        return m_protocol;
    }

    public int getAddress()
    {
        return m_intAddress;
    }

    /**
     * Sends each PDU in order and returns one confirmation per PDU in the same order. For address
     * 0 the master returns null, so the list then holds nulls. Any exception stops the loop and no
     * list is returned.
     */
    public synchronized List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs) throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException
    {
        List<ModbusADU> confirmationADUs = new ArrayList<>();

        for (ModbusPDU indicationPduSlice : indicationPDUs)
        {
            // The address is set again for every slice, not once, because another connection on
            // the same master may have changed it in between.
            m_protocol.setCurrentSlaveAddress(this.m_intAddress);
            confirmationADUs.add(m_protocol.handshaking(indicationPduSlice));
        }

        return confirmationADUs;
    }

    @Override
    public ModbusHelper getModbusHelper()
    {
        // The helper is created once; it re-selects this connection's address before each request,
        // under the master's lock, because other connections share the master.
        if (helper == null)
        {
            helper = new ModbusSerialHelper(m_protocol)
            {
                @Override
                protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException
                {
                    synchronized (m_protocol)
                    {
                        m_protocol.setCurrentSlaveAddress(m_intAddress);
                        return super.handshaking(requestPDU);
                    }
                }
            };
        }
        return helper;
    }
}

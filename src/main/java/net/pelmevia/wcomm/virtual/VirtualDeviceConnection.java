/*
 * Presents a virtual device, reached through a VirtualMaster, as a target device connection named
 * after its address. Each request PDU goes to the master's handshaking, which wraps it in a
 * request ADU, exchanges it with the virtual device and returns the confirmation ADU. The same
 * master also backs a helper that is built on first use.
 */
package net.pelmevia.wcomm.virtual;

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
import net.pelmevia.wcomm.virtual.client.ModbusVirtualHelper;
import net.pelmevia.wcomm.virtual.client.VirtualMaster;

public class VirtualDeviceConnection extends TargetDeviceConnection
{
    protected VirtualMaster m_protocol;
    protected int m_intAddress;
    private ModbusHelper helper;

    public VirtualDeviceConnection(VirtualMaster protocol, int address)
    {
        super(protocol);
        
        setName(createName(protocol, address));
        
        m_protocol = protocol;
        m_intAddress = address;
    }

    public static final String createName(VirtualMaster protocol, int address)
    {
        return "Virtual/@" + address;
    }
    
    public VirtualMaster getProtocol()
    {
        return m_protocol;
    }

    
    public int getAddress()
    {
        return m_intAddress;
    }

    /**
     * Synchronized on this connection, so it processes one list at a time. Replies keep the order
     * of the requests, and an exception from any exchange ends the call without returning a
     * partial list.
     */
    public synchronized List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs) throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException
    {
        List<ModbusADU> confirmationADUs = new ArrayList<>();

        for(ModbusPDU indicationPduSlice: indicationPDUs)
        {
            confirmationADUs.add(m_protocol.handshaking(indicationPduSlice));
        }
        
        return confirmationADUs;
    }

    /**
     * The helper is built on the first call, then returned again on later calls, and it shares
     * this connection's master.
     */
    public ModbusHelper getModbusHelper() {
    	if (helper == null) {
    		helper = new ModbusVirtualHelper(m_protocol);
    	}
    	return helper;
    }
}

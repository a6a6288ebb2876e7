/*
 * Serves one master over a TCP client connection. run keeps reading indications, passing each to
 * the inherited transaction logic and writing the response back, until a read fails or the client
 * is flagged for shutdown; it then removes itself from TCPManagement. receiveIndication cuts the
 * byte stream into frames and keeps any surplus in m_nextIndicationBytes for the next call.
 * Subscribe and read-device-discovery are answered locally, where discovery runs UDP on a
 * background thread and pages its replies across requests. Every other function code goes to the
 * client's current target connection.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.pelmevia.wcomm.modbus.management.TargetConnection;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.pelmevia.wcomm.modbus.tcp.MBAPHeader;
import net.pelmevia.wcomm.modbus.tcp.ModbusTCPADU;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceDiscoveryIndicationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceDiscoveryResponseWrapper;
import net.pelmevia.wcomm.modbus.wrapper.SubscribeClientIndicationWrapper;
import net.pelmevia.wcomm.udp.SocketUdp;

public class ModbusTCPSlave extends AbstractModbusTCPSlave implements Runnable
{

    private final TCPClientConnection m_tcpClientConnection;
    /**
     * Replies gathered by the last UDP discovery, taken from the front as pages are sent. The
     * discovery thread replaces the whole list, hence volatile.
     */
    private volatile ArrayList<byte[]> discoveredDevices = new ArrayList<>();
    /**
     * Set when a discovery is launched. Cleared when its replies are fully paged out, or when a
     * start request arrives more than 10 s after the previous request.
     */
    private boolean m_blnReadDeviceDiscoveryOn = false;
    /**
     * Time in ms of the last accepted discovery request. It is reset to 0 after the last page,
     * which puts any later continue request out of date.
     */
    private long m_lngReadDeviceDiscoveryTime = 0;
    private final int m_intReadDeviceDiscoveryTimeout = 5000;
    /** Bytes read after the end of the last indication: the start of the next one. */
    private byte[] m_nextIndicationBytes = new byte[0];

    public ModbusTCPSlave(TCPClientConnection tcpClientConnection)
    {
        m_tcpClientConnection = tcpClientConnection;
    }

    @Override
    public void run()
    {
        Logger.getLogger(ModbusTCPSlave.class.getName()).log(Level.INFO, "Waiting commands from {0}", m_tcpClientConnection.toString());
        try
        {
            // Each pass handles one indication. A failed read sets the shutdown flag so the loop
            // ends; an IOException ends it as well.
            while (!m_tcpClientConnection.isShutDownClient())
            {
                if(!this.processMasterTransaction(m_tcpClientConnection.getConnection(), m_tcpClientConnection.getInput(), m_tcpClientConnection.getOutput()))
                {
                    m_tcpClientConnection.shutDown();
                    Logger.getLogger(ModbusTCPSlave.class.getName()).log(Level.SEVERE, "Invalid indication received. Shutting down client connection.");
                }
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(ModbusTCPSlave.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        Logger.getLogger(ModbusTCPSlave.class.getName()).log(Level.INFO, "Not Waiting for commands from {0}", m_tcpClientConnection.toString());

        // Removal calls close on the client, which closes the streams and socket and cancels the
        // scheduled task that runs this method.
        m_tcpClientConnection.getTcpManagement().removeTCPClientConnection(m_tcpClientConnection);
    }

    public final boolean processMasterTransaction(TargetConnection connection, InputStream input, OutputStream output) throws IOException
    {
        // Returns false only when no indication could be read, and run takes that as the signal to
        // drop the client. Once an indication is read, a response is written and true is returned.
        Optional<ModbusTCPIndicationADU> indicationADU = this.receiveIndication(input);

        if (indicationADU.isPresent())
        {
            ModbusTCPResponseADU responseADU = super.processMasterTransaction(connection, indicationADU.get());

            output.write(responseADU.getBytes());

            if ((responseADU.getBytes() != null) && (responseADU.getBytes().length > 0))
            {
                if (Logger.getGlobal().isLoggable(Level.INFO))
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Response: {0}", Util.toHexString(responseADU.getBytes(), 0, responseADU.getBytes().length));
            }
            else
            {
                Logger.getLogger(getClass().getName()).info("Response: no response");
            }
            return true;
        }

        return false;
    }

    private Optional<ModbusTCPIndicationADU> receiveIndication(InputStream input) throws IOException
    {
        // Bytes build up in pdu across reads until a whole frame is present. Fewer bytes than the
        // MBAP header, or fewer than the header's length field announces, means read again. A
        // wrong protocol identifier gives empty, and so does a read that returns 0 or end of
        // stream (-1).
        byte[] pdu = new byte[0];

        while (true)
        {
            byte[] buffer = new byte[ModbusTCPADU.MAX_ADU_SIZE];
            int bytesRead;
            // Bytes left over from the last read are taken before the socket is read again.
            if (m_nextIndicationBytes.length > 0)
            {
                // The leftover array is used whole, so bytesRead is its length rather than
                // MAX_ADU_SIZE.
                buffer = m_nextIndicationBytes;
                bytesRead = buffer.length;
                m_nextIndicationBytes = new byte[0];
            }
            else
                bytesRead = input.read(buffer);

            if (bytesRead > 0)
            {
                int pduPos = pdu.length;
                pdu = Arrays.copyOf(pdu, pduPos + bytesRead);
                System.arraycopy(buffer, 0, pdu, pduPos, bytesRead);

                if (pdu.length < MBAPHeader.HEADER_LENGTH)
                {
                    continue;
                }
                ModbusTCPIndicationADU indication = new ModbusTCPIndicationADU(pdu);

                if (indication.checkIdentifier())
                {
                    if (indication.getCalcLength() < indication.getHeaderLength())
                    {
                        continue;
                    }
                    // Bytes past the length in the header belong to the next indication.
                    int length = pdu.length - (indication.getCalcLength() - indication.getHeaderLength());
                    // Example: with 20 bytes gathered and getCalcLength() 4 above
                    // getHeaderLength(), length is 16. Bytes 16 to 19 are kept for the next call,
                    // and the first 16 go on to the length check in the superclass.
                    m_nextIndicationBytes = Arrays.copyOfRange(pdu, length, pdu.length);
                    return super.receiveIndication(Arrays.copyOf(pdu, length));
                }
                Logger.getLogger(ModbusTCPSlave.class.getName()).log(Level.SEVERE, "Invalid Modbus identification");
                return Optional.empty();
            }
            else
            {
                Logger.getLogger(ModbusTCPSlave.class.getName()).log(Level.SEVERE, "Socket input empty");
                return Optional.empty();
            }
        }
    }

    @Override
    protected ModbusPDU processService(TargetConnection connection, ModbusPDU indicationPDU) throws ServerFailureException
    {
        byte functionCode = indicationPDU.getFunctionCode();
        ModbusPDU responsePDU;
        // Subscribe and discovery stay local; everything else goes to the connection this client
        // is subscribed to, and its ServerFailureException passes up to the base class.
        switch (functionCode)
        {
            case Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE:
            case Modbus.READ_DEVICE_DISCOVERY_FUNCTION_CODE:
            {
                responsePDU = this.processLocalService(indicationPDU);
                break;
            }
            default:
            {
                responsePDU = connection.processService(indicationPDU);
            }
        }
        return responsePDU;
    }

    /**
     * Class specific local commands
     *
     * @param indicationPDU Indication PDU to be processed
     * @return response PDU
     * @throws ServerFailureException If any error occurs during the processing
     */
    protected ModbusPDU processLocalService(ModbusPDU indicationPDU) throws ServerFailureException
    {
        byte functionCode = indicationPDU.getFunctionCode();
        ModbusPDU responsePDU = null;

        // Only the two codes that processService routes here are handled; any other code falls
        // through and returns null.
        switch (functionCode)
        {
            case Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE:
                SubscribeClientIndicationWrapper wrapper = new SubscribeClientIndicationWrapper(indicationPDU);
                String deviceID = wrapper.getDeviceID();
                // Only the part of the device ID before the first '#' names the connection, and an
                // ID without '#' is used whole. The client is re-pointed first, but this request
                // is still answered by the server connection, not by the newly chosen one.
                String[] connectionParams = deviceID.split("#");
                m_tcpClientConnection.subscribeToConnection(connectionParams[0]);

                TargetConnection serverConnection = TargetDeviceConnectionManager.getTargetConnectionByName(ModbusTcpServerDeviceConnection.SERVER_CONNECTION_NAME);
                return serverConnection.processService(indicationPDU);
            case Modbus.READ_DEVICE_DISCOVERY_FUNCTION_CODE:
                return this.processReadDeviceDiscovery(indicationPDU);
            default:
        }
        return responsePDU;
    }

    protected ModbusPDU processReadDeviceDiscovery(ModbusPDU indicationPDU)
    {
        ReadDeviceDiscoveryIndicationWrapper wrapper = new ReadDeviceDiscoveryIndicationWrapper(indicationPDU);

        // A request must carry exactly 7 data bytes and protocol id 0x01, or it is refused with
        // illegal-data-value. Request type 0x00 starts or polls a discovery and 0xFF asks for the
        // next page; both then reach the paging loop below.
        if(wrapper.getData().length != 7 || wrapper.getProtoId() != 0x01)
        {
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
        }

        ReadDeviceDiscoveryResponseWrapper discoveryResponsePDU;
        switch (wrapper.getRequestType())
        {
            case (byte) 0x00:
                // A start request more than 10 s after the previous one treats any earlier
                // discovery as abandoned, so the block below launches a new one.
                if (System.currentTimeMillis() - m_lngReadDeviceDiscoveryTime > 10000)
                {
                    m_blnReadDeviceDiscoveryOn = false;
                }

                m_lngReadDeviceDiscoveryTime = System.currentTimeMillis();

                // The discovery is running and nothing has been collected yet, so the master is
                // told to retry. Once replies exist, a start request pages them the same way a
                // continue request does.
                if (m_blnReadDeviceDiscoveryOn && this.discoveredDevices.isEmpty())
                {
                    return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.SERVER_BUSY_EXCEPTION_CODE);
                }

                if (m_blnReadDeviceDiscoveryOn == false)
                {
                    // Cleared here, on the client's thread that pages it; the discovery thread only replaces it.
                    discoveredDevices.clear();
                    new Thread(() ->
                    {
                        byte[] requestPayload = wrapper.getDiscoveryRequest();

                        SocketUdp udpClient = null;
                        try
                        {
                            udpClient = new SocketUdp();
                        
	                        try
	                        {
	                            // When sendDiscovery returns, its result replaces the list in one
	                            // assignment. Until then, start requests see the cleared list and
	                            // get server-busy, and if it fails the list stays empty.
	                            discoveredDevices = udpClient.sendDiscovery(requestPayload, m_intReadDeviceDiscoveryTimeout);
	                        }
	                        catch (IOException | InterruptedException ex)
	                        {
	                            Logger.getLogger(ModbusTcpServerDeviceConnection.class.getName()).log(Level.SEVERE, null, ex);
	                        }
                        }
                        catch (SocketException | UnknownHostException ex)
                        {
                            Logger.getLogger(ModbusTcpServerDeviceConnection.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }).start();
                    m_blnReadDeviceDiscoveryOn = true;

                    // The first start request only launches the thread and answers server-busy;
                    // results come on later requests.
                    return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.SERVER_BUSY_EXCEPTION_CODE);
                }

                break;

            case (byte) 0xFF:
                // A continue request is honoured only within 10 s of the previous request. After
                // the last page the time is 0, so a further 0xFF is refused.
                if (System.currentTimeMillis() - m_lngReadDeviceDiscoveryTime > 10000)
                {
                    return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
                }
                m_lngReadDeviceDiscoveryTime = System.currentTimeMillis();
                break;
            default:
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
        }

        ArrayList<byte[]> formatedDiscoveredDevices = new ArrayList<>();
        // The byte count starts at 4 and each device adds its length plus one, with a page capped
        // at 253. Example: three 100-byte replies take the count to 105, then 206, then 307. Two
        // replies are sent, and moreFollows carries the 1 still queued.
        int intResponseByteCount = 4;
        byte[] moreFollows = new byte[]
        {
            0x00, 0x00
        };

        while (!this.discoveredDevices.isEmpty())
        {
            byte[] device = this.discoveredDevices.get(0);
            // A reply too long for any page is dropped, so the paging goes on.
            if (4 + 1 + device.length > 253)
            {
                this.discoveredDevices.remove(0);
                continue;
            }
            intResponseByteCount += 1 + device.length;
            if (intResponseByteCount > 253)
            {
                // moreFollows is the number of replies still queued, passed through
                // Util.splitWord. It stays 0x0000 when this page empties the list.
                moreFollows = Util.splitWord((short) discoveredDevices.size());
                break;
            }
            else
            {
                moreFollows = new byte[]
                {
                    0x00, 0x00
                };
                formatedDiscoveredDevices.add(device);
                this.discoveredDevices.remove(0);
            }
        }

        discoveryResponsePDU = new ReadDeviceDiscoveryResponseWrapper(moreFollows, formatedDiscoveredDevices);

        // All replies are sent, so the discovery is over: the next 0x00 starts a fresh one and a
        // 0xFF is refused as out of date.
        if (discoveredDevices.isEmpty())
        {
            m_blnReadDeviceDiscoveryOn = false;
            m_lngReadDeviceDiscoveryTime = 0;
        }

        return discoveryResponsePDU;
    }

}

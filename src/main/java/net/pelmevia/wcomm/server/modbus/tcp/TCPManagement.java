/*
 * Listens on one TCP port and keeps the list of connected clients. Each addTCPClientConnection
 * call blocks for one incoming socket and checks it against the address allowlist; it then either
 * starts a TCPClientConnection for it or closes it. Clients leave the list through
 * removeTCPClientConnection, called by their own slave, or all at once in shutDownServer. New
 * clients start on strConnectionToSubscribe, and subscribeClients also pushes that name to clients
 * already connected.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.management.ModbusTcpServerDeviceConnection;

public class TCPManagement
{

    private final static Logger LOG = Logger.getLogger(TCPManagement.class.getName());

    public static final int DEFAULT_MODBUS_TCP_PORT = 34502;
    private final int m_intPortNumber;
    private final ServerSocket serverSocket;
    private final List<TCPClientConnection> clients;
    private final HashSet<InetAddress> m_authorizedAddressList;
    /**
     * Connection name given to each client when it is accepted; it starts as the server
     * connection.
     */
    private String strConnectionToSubscribe = ModbusTcpServerDeviceConnection.SERVER_CONNECTION_NAME;

    public TCPManagement(int intPortNumber) throws IOException
    {
        m_intPortNumber = intPortNumber;

        // Slaves remove themselves from their own executor threads, so this list is shared across
        // threads.
        clients = Collections.synchronizedList(new ArrayList<>());

        m_authorizedAddressList = new HashSet<>();

        serverSocket = new ServerSocket(m_intPortNumber);
    }

    public void subscribeClients(String strConnectionToSubscribe)
    {
        this.strConnectionToSubscribe = strConnectionToSubscribe;
        this.getClients().forEach(c -> c.subscribeToConnection(strConnectionToSubscribe));
    }

    public List<TCPClientConnection> getClients()
    {
        return clients;
    }

    public void addTCPClientConnection()
    {
        try
        {
            // Blocks until a client connects. An IOException from accept or from setting up the
            // client is logged at INFO, and the call returns without adding a client.
            Socket clientSocket = serverSocket.accept();

            if (this.isAuthorized(clientSocket))
            {
                LOG.log(Level.INFO, "Accepted a connection from: {0}", clientSocket.getInetAddress());

                TCPClientConnection client = new TCPClientConnection(this, clientSocket, strConnectionToSubscribe);

                client.start();
                clients.add(client);
            }
            else
            {
                LOG.log(Level.INFO, "Forbiden: {0}", clientSocket.getInetAddress());
                clientSocket.close();
            }
        }
        catch (IOException ex)
        {
            LOG.log(Level.INFO, ex.getMessage());
        }
    }

    protected void removeTCPClientConnection(TCPClientConnection client)
    {
        clients.remove(client);
        client.close();
    }

    /**
     * Shut down the server
     */
    public void shutDownServer()
    {
        LOG.info("Shutting down server...");
        try
        {
            // Drains from the front, so each client is off the list before it is closed.
            while (clients.size() > 0)
            {
                TCPClientConnection client = clients.get(0);
                clients.remove(client);
                client.close();
            }
            this.serverSocket.close();
        }
        catch (IOException ex)
        {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public int getPortNumber()
    {
        return m_intPortNumber;
    }

    private boolean isAuthorized(Socket clientSocket)
    {
        // An empty allowlist admits every address; once one address is added, only listed
        // addresses are accepted. Example: after addAuthorizedAddress of one host, a connection
        // from any other host is closed.
        if (m_authorizedAddressList.size() > 0)
        {
            return m_authorizedAddressList.contains(clientSocket.getInetAddress());
        }

        return true;
    }

    public void addAuthorizedAddress(InetAddress address)
    {
        if (address == null)
        {
            throw new IllegalArgumentException("null not valid");
        }

        m_authorizedAddressList.add(address);
    }

    public void removeAuthorizedAddress(InetAddress address)
    {
        m_authorizedAddressList.remove(address);
    }

    public Collection<InetAddress> getAuthorizedAddress()
    {
        // Read-only view: changes go through addAuthorizedAddress, which refuses null, and
        // removeAuthorizedAddress.
        return Collections.unmodifiableCollection(m_authorizedAddressList);
    }
}

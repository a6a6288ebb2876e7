/*
 * Holds the socket and streams of one accepted client, together with the name of the target
 * connection its requests go to. start runs a ModbusTCPSlave on its own single-thread executor;
 * that slave loops until shutDown sets the flag, then asks TCPManagement to remove this client,
 * which calls close. getConnection looks the target up by name on every call, so
 * subscribeToConnection changes where the next request goes.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.management.TargetConnection;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnectionManager;

public class TCPClientConnection
{

    private final TCPManagement m_tcpManagement;
    private final Socket m_clientSocket;
    private final InputStream m_input;
    private final OutputStream m_output;
    private String m_strConnection;
    private boolean m_blnShutDownClient;
    private ScheduledExecutorService service;
    private ScheduledFuture<?> scheduledSlave;

    public TCPClientConnection(TCPManagement tcpManagement, Socket clientSocket, String strConnection) throws IOException
    {
        m_tcpManagement = tcpManagement;
        m_clientSocket = clientSocket;
        m_strConnection = strConnection;
        m_blnShutDownClient = false;

        m_input = m_clientSocket.getInputStream();
        m_output = m_clientSocket.getOutputStream();
    }

    public void start()
    {
        service = Executors.newSingleThreadScheduledExecutor();
        // The 100 ms delay is counted from the end of each run. run stays in its loop while the
        // client is served, and removal through close cancels this future.
        scheduledSlave = service.scheduleWithFixedDelay(new ModbusTCPSlave(this), 0L, 100L, TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString()
    {
        return m_clientSocket.getInetAddress().toString();
    }

    public boolean isShutDownClient()
    {
        return m_blnShutDownClient;
    }

    public void shutDown()
    {
        m_blnShutDownClient = true;
    }

    protected void close()
    {
        Logger.getLogger(getClass().getName()).info("Shutting down client...");
        try
        {
            // Steps run in order and the first IOException stops the rest. The task is cancelled
            // and the executor stopped only after the streams and socket have closed without
            // error.
            m_input.close();
            m_output.close();
            m_clientSocket.close();
            scheduledSlave.cancel(false);
            service.shutdown();
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void subscribeToConnection(String strConnection)
    {
        m_strConnection = strConnection;
    }

    public String getConnectionName()
    {
        return m_strConnection;
    }

    public TargetConnection getConnection()
    {
        return TargetDeviceConnectionManager.getTargetConnectionByName(m_strConnection);
    }

    protected TCPManagement getTcpManagement()
    {
        return m_tcpManagement;
    }

    protected InputStream getInput()
    {
        return m_input;
    }

    protected OutputStream getOutput()
    {
        return m_output;
    }

}

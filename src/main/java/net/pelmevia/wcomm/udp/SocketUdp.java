/*
 * Broadcasts one discovery request over UDP and collects the distinct answers until a timeout. The
 * destination comes from environment settings read once when the class loads. The constructor
 * opens the socket with broadcast enabled, and sendDiscovery closes it, so each instance serves a
 * single discovery.
 */
package net.pelmevia.wcomm.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends the Modbus UDP discovery request and gathers the replies. The destination is the
 * broadcast address and port 53596 unless the settings DISCOVERY_ADDRESS and DISCOVERY_PORT give
 * others.
 */
public class SocketUdp
{
    public static final String DISCOVERY_ADDRESS = (System.getenv("DISCOVERY_ADDRESS") == null) ? "255.255.255.255" : System.getenv("DISCOVERY_ADDRESS");
    /**
     * Both settings are read when the class is initialised, so a non-numeric DISCOVERY_PORT makes
     * that initialisation fail.
     */
    public static final int DISCOVERY_PORT = (System.getenv("DISCOVERY_PORT") == null) ? 53596 : Integer.parseInt(System.getenv("DISCOVERY_PORT"));

    private final DatagramSocket socket;
    private final InetAddress destination;

    public SocketUdp() throws SocketException, UnknownHostException
    {
        destination = InetAddress.getByName(DISCOVERY_ADDRESS);
        socket = new DatagramSocket();
        socket.setBroadcast(true);
    }

    /**
     * @return every distinct reply received before the timeout
     */
    public ArrayList<byte[]> sendDiscovery(byte[] request, int timeoutMs) throws IOException, InterruptedException
    {
        ArrayList<byte[]> replies = new ArrayList<>();
        // The socket is closed when discovery ends, even on failure, so a second call on the same
        // instance fails.
        try (socket)
        {
            socket.send(new DatagramPacket(request, request.length, destination, DISCOVERY_PORT));
            long deadline = System.currentTimeMillis() + timeoutMs;
            // A reply longer than 2048 bytes is cut to the buffer's size, and because the buffer
            // is reused each reply is copied out below.
            byte[] buffer = new byte[2048];
            // The timeout covers all replies together: each receive waits only for what is left,
            // e.g. 1000 ms with a reply after 300 ms leaves about 700 ms. Keeping remaining above
            // zero matters because a socket timeout of 0 would wait for ever; with timeoutMs of 0
            // or less, nothing is received.
            for (long remaining = timeoutMs; remaining > 0; remaining = deadline - System.currentTimeMillis())
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) remaining);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException ex)
                {
                    break;
                }
                byte[] reply = Arrays.copyOf(packet.getData(), packet.getLength());
                // Byte-identical replies are dropped, e.g. a device that answers twice.
                if (replies.stream().noneMatch(r -> Arrays.equals(r, reply)))
                {
                    replies.add(reply);
                }
            }
        }
        return replies;
    }
}

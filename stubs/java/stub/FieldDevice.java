package stub;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelmevia.wcomm.modbus.util.CRC;

/**
 * Stand-in for the Modbus field device, which is not here: it keeps coils and holding registers
 * in memory and answers FC 1, 3, 5, 6, 15, 16 and 43/14; every other function code answers
 * Illegal Function. It serves Modbus TCP on a loopback port and answers the discovery datagram on
 * the port of the DISCOVERY_PORT setting (default 53596), or Modbus RTU frames (address, PDU, CRC)
 * for its unit address on a serial line such as one end of a socat pseudo-terminal pair.
 *
 * <pre>java stub.FieldDevice tcp PORT
 * java stub.FieldDevice rtu PATH [ADDRESS]</pre>
 */
public class FieldDevice implements AutoCloseable {

    public static final int DISCOVERY_PORT = System.getenv("DISCOVERY_PORT") == null ? 53596 : Integer.parseInt(System.getenv("DISCOVERY_PORT"));

    private final boolean[] coils = new boolean[65536];
    private final short[] registers = new short[65536];
    private ServerSocket server;
    private DatagramSocket discovery;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        FieldDevice device = new FieldDevice();
        if (args[0].equals("rtu")) {
            device.serveRtu(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 1);
        } else {
            device.serveTcp(Integer.parseInt(args[1]));
        }
    }

    /** Answers one request PDU with a response PDU. */
    public synchronized byte[] process(byte[] pdu) {
        ByteBuffer in = ByteBuffer.wrap(pdu);
        byte function = in.get();
        switch (function) {
            case 1: {
                int start = in.getShort() & 0xFFFF, count = in.getShort() & 0xFFFF;
                byte[] answer = new byte[2 + (count + 7) / 8];
                answer[0] = function;
                answer[1] = (byte) (answer.length - 2);
                for (int i = 0; i < count; i++) {
                    answer[2 + i / 8] |= coils[start + i] ? 1 << (i % 8) : 0;
                }
                return answer;
            }
            case 3: {
                int start = in.getShort() & 0xFFFF, count = in.getShort() & 0xFFFF;
                ByteBuffer answer = ByteBuffer.allocate(2 + 2 * count).put(function).put((byte) (2 * count));
                for (int i = 0; i < count; i++) {
                    answer.putShort(registers[start + i]);
                }
                return answer.array();
            }
            case 5:
                coils[in.getShort() & 0xFFFF] = in.get() == (byte) 0xFF;
                return pdu;
            case 6:
                registers[in.getShort() & 0xFFFF] = in.getShort();
                return pdu;
            case 15: {
                int start = in.getShort() & 0xFFFF, count = in.getShort() & 0xFFFF;
                in.get();
                for (int i = 0; i < count; i++) {
                    coils[start + i] = (pdu[6 + i / 8] >> (i % 8) & 1) != 0;
                }
                return Arrays.copyOf(pdu, 5);
            }
            case 16: {
                int start = in.getShort() & 0xFFFF, count = in.getShort() & 0xFFFF;
                in.get();
                for (int i = 0; i < count; i++) {
                    registers[start + i] = in.getShort();
                }
                return Arrays.copyOf(pdu, 5);
            }
            case 43:
                if (pdu[1] == 14) {
                    return identification(pdu[2]);
                }
            default:
                return new byte[]{(byte) (function | 0x80), 1};
        }
    }

    private static byte[] identification(byte readDeviceIdCode) {
        byte[][] objects = {"Stand-in".getBytes(), "FieldDevice".getBytes(), "1.0".getBytes()};
        ByteBuffer answer = ByteBuffer.allocate(253).put(new byte[]{43, 14, readDeviceIdCode, 1, 0, 0, (byte) objects.length});
        for (int id = 0; id < objects.length; id++) {
            answer.put((byte) id).put((byte) objects[id].length).put(objects[id]);
        }
        return Arrays.copyOf(answer.array(), answer.position());
    }

    /** Serves Modbus TCP on the loopback port, and answers discovery, on threads of its own until closed. */
    public void serveTcp(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
        byte[] reply = ("FieldDevice 127.0.0.1:" + port).getBytes();
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(request);
                    discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException closed) {
                }
            }
        }).start();
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    new Thread(() -> serveTcpClient(client)).start();
                } catch (IOException closed) {
                }
            }
        }).start();
    }

    private void serveTcpClient(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] header = new byte[7];
                in.readFully(header);
                byte[] pdu = new byte[ByteBuffer.wrap(header, 4, 2).getShort() - 1];
                in.readFully(pdu);
                byte[] answer = process(pdu);
                ByteBuffer frame = ByteBuffer.allocate(7 + answer.length).put(header, 0, 4)
                        .putShort((short) (answer.length + 1)).put(header[6]).put(answer);
                out.write(frame.array());
            }
        } catch (IOException closed) {
        }
    }

    /** Answers the RTU frames for its address on the serial line, on a thread of its own. */
    public void serveRtu(String path, int address) throws IOException {
        FileInputStream in = new FileInputStream(path);
        FileOutputStream out = new FileOutputStream(path);
        new Thread(() -> {
            byte[] frame = new byte[0];
            byte[] buffer = new byte[512];
            try (in; out) {
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    frame = Arrays.copyOf(frame, frame.length + n);
                    System.arraycopy(buffer, 0, frame, frame.length - n, n);
                    if (frame.length < 4 || !Arrays.equals(CRC.calculateCRC(frame, 0, frame.length - 2), Arrays.copyOfRange(frame, frame.length - 2, frame.length))) {
                        continue;
                    }
                    if (frame[0] == address) {
                        byte[] answer = process(Arrays.copyOfRange(frame, 1, frame.length - 2));
                        byte[] reply = new byte[answer.length + 3];
                        reply[0] = frame[0];
                        System.arraycopy(answer, 0, reply, 1, answer.length);
                        System.arraycopy(CRC.calculateCRC(reply, 0, answer.length + 1), 0, reply, answer.length + 1, 2);
                        out.write(reply);
                    }
                    frame = new byte[0];
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    @Override
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (discovery != null) {
            discovery.close();
        }
        for (Socket client : clients) {
            client.close();
        }
    }
}

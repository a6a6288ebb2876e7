/*
 * Keeps all 65536 coils and registers with no address or quantity checks, unlike the Modbus
 * application protocol. The protocol answers a read above its quantity limit (125 registers, 2000
 * coils) with exception code 3, and a range past the table with code 2; here such a request
 * indexes past the arrays.
 */
package stub;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelmevia.wcomm.modbus.util.CRC;
import net.pelmevia.wcomm.udp.SocketUdp;

/**
 * Stand-in for the Modbus field device, which is not here: it keeps coils and holding registers
 * in memory and answers FC 1, 3, 5, 6, 15, 16 and 43/14; every other function code answers
 * Illegal Function. It serves Modbus TCP on a loopback port and answers the discovery datagram on
 * the port of the DISCOVERY_PORT setting (default 53596), or Modbus RTU frames (address, PDU, CRC)
 * for its unit address on a serial line such as one end of a socat pseudo-terminal pair. Its SD
 * card (function 0x49) is a folder on disk.
 *
 * <pre>java stub.FieldDevice tcp PORT [SD_FOLDER]
 * java stub.FieldDevice rtu PATH [ADDRESS]</pre>
 */
public class FieldDevice implements AutoCloseable {

    private final boolean[] coils = new boolean[65536];
    private final short[] registers = new short[65536];
    private ServerSocket server;
    private DatagramSocket discovery;
    private Thread answering;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final File sdCard;
    private String name = "";
    private File renameTarget;
    private Iterator<File> listing;
    private InputStream reading;
    private OutputStream writing;

    public FieldDevice() {
        this(new File("sdcard"));
    }

    public FieldDevice(File sdCard) {
        this.sdCard = sdCard;
    }

    public static void main(String[] args) throws IOException {
        FieldDevice device = args.length > 2 && args[0].equals("tcp") ? new FieldDevice(new File(args[2])) : new FieldDevice();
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
                // Only the high byte of the value is read, so 0xFF with any low byte turns the
                // coil on and every other value turns it off. Modbus accepts only 0xFF00 and
                // 0x0000 and answers any other value with exception code 3.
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
                    // Every Read Device ID code gets the same three basic objects, and the object
                    // id in the request is ignored; in Modbus, code 4 returns only the one object
                    // named.
                    return identification(pdu[2]);
                }
                return new byte[]{(byte) (function | 0x80), 1};
            case 0x49:
                try {
                    return sdCard(pdu);
                } catch (IOException ex) {
                    name = "";
                    return new byte[]{(byte) 0xC9, 4};
                }
            default:
                return new byte[]{(byte) (function | 0x80), 1};
        }
    }

    /**
     * SD card commands: names (in parts of at most 59 bytes, each ending with a zero byte) open a
     * folder listing, make a folder, open, create, delete, rename (new name, then old name) or ask
     * the status of a file; 2 reads the next listed name, 6 and 7 read and write slices of the open
     * file, 8 closes it. Paths use "\" and start at the card's root.
     */
    private byte[] sdCard(byte[] pdu) throws IOException {
        byte command = pdu[1];
        switch (command) {
            case 2: {
                if (listing == null || !listing.hasNext()) {
                    return new byte[]{(byte) 0xC9, 80};
                }
                File file = listing.next();
                byte[] fileName = file.getName().getBytes(StandardCharsets.ISO_8859_1);
                return ByteBuffer.allocate(5 + fileName.length).put(new byte[]{0x49, 2, attribute(file), 0}).put(fileName).array();
            }
            case 6: {
                byte[] data = reading.readNBytes(60);
                return ByteBuffer.allocate(3 + data.length).put(new byte[]{0x49, 6, (byte) data.length}).put(data).array();
            }
            case 7:
                writing.write(pdu, 3, pdu[2] & 0xFF);
                return new byte[]{0x49, 7};
            case 8:
                if (reading != null) {
                    reading.close();
                }
                if (writing != null) {
                    writing.close();
                }
                reading = null;
                writing = null;
                return new byte[]{0x49, 8};
        }
        String part = new String(pdu, 3, pdu.length - 4, StandardCharsets.ISO_8859_1);
        name += part;
        if (pdu[2] != 0 && part.length() == 59) {
            return new byte[]{0x49, command};
        }
        File file = new File(sdCard, name.replace('\\', '/'));
        name = "";
        switch (command) {
            case 1:
                File[] files = file.listFiles();
                if (files == null) {
                    throw new IOException("no folder");
                }
                Arrays.sort(files);
                listing = Arrays.asList(files).iterator();
                break;
            case 3:
                if (!file.mkdir()) {
                    throw new IOException("no folder made");
                }
                break;
            case 5:
                reading = new FileInputStream(file);
                break;
            case 9:
                if (!file.delete()) {
                    throw new IOException("not deleted");
                }
                break;
            case 10:
                if (renameTarget == null) {
                    renameTarget = file;
                } else if (!file.renameTo(renameTarget)) {
                    renameTarget = null;
                    throw new IOException("not renamed");
                } else {
                    renameTarget = null;
                }
                break;
            case 11: {
                if (!file.exists()) {
                    throw new IOException("no file");
                }
                LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
                return ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x49).put(command)
                        .putInt((int) file.length())
                        .putShort((short) ((time.getYear() - 1980) << 9 | time.getMonthValue() << 5 | time.getDayOfMonth()))
                        .putShort((short) (time.getHour() << 11 | time.getMinute() << 5 | time.getSecond() / 2))
                        .put(attribute(file)).array();
            }
            case 12:
                writing = new FileOutputStream(file);
                break;
            default:
                return new byte[]{(byte) 0xC9, 1};
        }
        return new byte[]{0x49, command};
    }

    /** FAT attributes: 0x10 folder, 0x20 file. */
    private static byte attribute(File file) {
        return (byte) (file.isDirectory() ? 0x10 : 0x20);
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
        discovery.bind(new InetSocketAddress(SocketUdp.DISCOVERY_PORT));
        byte[] reply = ("FieldDevice 127.0.0.1:" + port).getBytes();
        answering = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(request);
                    discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException closed) {
                }
            }
        });
        answering.start();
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
                    // A frame ends as soon as the bytes so far carry a valid CRC, not at the
                    // 3.5-character silence that Modbus RTU uses. A frame whose CRC never matches
                    // keeps growing.
                    if (frame.length < 4 || !Arrays.equals(CRC.calculateCRC(frame, 0, frame.length - 2), Arrays.copyOfRange(frame, frame.length - 2, frame.length))) {
                        continue;
                    }
                    // Only frames for its own address are processed. Unlike Modbus RTU slaves,
                    // which carry out broadcast writes to address 0 without replying, it ignores
                    // those unless 0 is its own address.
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
    public void close() throws IOException, InterruptedException {
        if (server != null) {
            server.close();
        }
        if (discovery != null) {
            discovery.close();
            answering.join(); // the port is free once its receive has returned
        }
        for (Socket client : clients) {
            client.close();
        }
    }
}

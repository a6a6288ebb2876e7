/*
 * Maps the helper's Modbus operations onto a TCP master. Every request PDU goes through
 * handshaking, which hands it to the master and unwraps the confirmation ADU. The device-list and
 * comm-port reads repeat requests until both more-follows bytes come back zero. The JSON exchange
 * sends the request in chunks of at most 243 bytes, each carrying a CRC of the whole payload. It
 * then rebuilds the response frame by frame with ACKs and checks its CRC. Discovery broadcasts a
 * UDP request from each given IPv4 interface and gathers distinct replies for two seconds.
 */
package net.pelmevia.wcomm.modbus.tcp.client;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.exception.ModbusUnexpectedResponseException;
import net.pelmevia.wcomm.modbus.util.CRC;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeJsonObjectAckWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeJsonObjectConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeJsonObjectRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadCommPortsConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadCommPortsRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceListConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceListRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.SubscribeClientRequestWrapper;
import net.pelmevia.wcomm.udp.SocketUdp;

public class ModbusTCPHelper extends ModbusHelper {

    private final static Logger LOGGER = Logger.getLogger(ModbusTCPHelper.class.getName());
    /**
     * Connection state, timeout and current unit ID all live in this master; the helper only
     * forwards to it, and getProtocol returns it.
     */
    private final ModbusTCPMaster client;

    public ModbusTCPHelper(ModbusTCPMaster client) {
        this.client = client;
    }

    public void connect() throws IOException {
        client.connect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnect() {
        client.disconnect();
    }

    public void setTimeout(final int timeout) {
        client.setTimeout(timeout);
    }

    public void setUnitID(short intUnitID) {
        client.setCurrentUnitID(intUnitID);
    }

    @Override
    protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {
        // The master builds and exchanges the full ADU; callers only see the PDU, so every
        // response check below works on function codes and payloads.
        ModbusADU confirmationADU = client.handshaking(requestPDU);
        return confirmationADU.getPDU();
    }

    @Override
    public String[] readDeviceList() throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        // The first page is requested with type 0; once any page arrives it switches to -1 to ask
        // for the continuation.
        byte requestType = 0;
        // Starts nonzero so that a server-busy reply to the first request, which leaves this
        // untouched, makes the loop send the same request again.
        byte moreFollows[] = new byte[]{-1, -1};
        ArrayList<String> objects = new ArrayList<>();

        do {
            ModbusPDU requestPDU = new ReadDeviceListRequestWrapper(requestType);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // A busy exception is swallowed and the loop repeats with the previous requestType
                // and moreFollows, so it keeps retrying for as long as the server reports busy.
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else if (confirmationPDU.getFunctionCode() == Modbus.READ_DEVICE_LIST_FUNCTION_CODE) {
                ReadDeviceListConfirmationWrapper wrapper = new ReadDeviceListConfirmationWrapper(confirmationPDU);
                moreFollows = wrapper.getMoreFollows();
                // Masking reads the count byte as unsigned, so a byte of -56 gives 200 objects
                // rather than a negative count that would skip the loop.
                int intNumberOfObjects = wrapper.getNumberOfObjects() & 255;
                byte objectsBytes[][] = wrapper.getObjects();

                for (int intObjectIndex = 0; intObjectIndex < intNumberOfObjects; ++intObjectIndex) {
                    // Each name is decoded with the platform default charset, and only the first
                    // intNumberOfObjects entries of the page are taken.
                    objects.add(new String(objectsBytes[intObjectIndex]));
                }

                requestType = -1;
            } else {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
        } while (moreFollows[0] != 0 || moreFollows[1] != 0);

        // Names from all pages come back in the order received.
        return objects.toArray(String[]::new);
    }

    @Override
    public String[] readCommPortsList() throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        // Same paging scheme as readDeviceList: type 0 first, -1 for later pages, and busy replies
        // repeat the request.
        byte requestType = 0;
        byte moreFollows[] = new byte[]{-1, -1};
        ArrayList<String> objects = new ArrayList<>();

        do {
            ModbusPDU requestPDU = new ReadCommPortsRequestWrapper(requestType);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else if (confirmationPDU.getFunctionCode() == Modbus.READ_COMM_PORTS_FUNCTION_CODE) {
                ReadCommPortsConfirmationWrapper wrapper = new ReadCommPortsConfirmationWrapper(confirmationPDU);
                moreFollows = wrapper.getMoreFollows();
                // Unsigned count, as in readDeviceList.
                int intNumberOfObjects = wrapper.getNumberOfObjects() & 255;
                byte objectsBytes[][] = wrapper.getObjects();

                for (int intObjectIndex = 0; intObjectIndex < intNumberOfObjects; ++intObjectIndex) {
                    objects.add(new String(objectsBytes[intObjectIndex]));
                }

                requestType = -1;
            } else {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
        } while (moreFollows[0] != 0 || moreFollows[1] != 0);

        return objects.toArray(String[]::new);
    }

    @Override
    public String exchangeJsonObject(String jsonFunction, String jsonObjectOrArray) throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        // Payload bytes per request frame; a 500-byte request goes out as 243, 243 and 14 bytes.
        final int maxDataSize = 243;
        // A null or blank argument becomes an empty JSON object so the envelope below stays valid
        // JSON.
        final String jsonObjRequest = (jsonObjectOrArray == null || jsonObjectOrArray.isBlank()) ? "{}" : jsonObjectOrArray;
        // Both values are spliced in verbatim with no quoting or escaping, so jsonFunction must
        // already be a JSON value such as a quoted string.
        final String jsonRequestStr = "{\"function\":" + jsonFunction + ",\"objects\":" + jsonObjRequest + "}";

        String jsonResponseStr;

        // -----------------------------------------------------------------------------------------
        // Verificando limite de 32KB
        // -----------------------------------------------------------------------------------------
        byte jsonRequestData[] = jsonRequestStr.getBytes();
        // The total length and chunk offsets travel as shorts, so 32767 bytes is the largest
        // request that can be described; larger ones return an error JSON instead of throwing.
        if (jsonRequestData.length <= 32767) {
            // ---------------------------------------------------------------------------------------------------------------
            //  Enviando mensagem ao CLP
            // ---------------------------------------------------------------------------------------------------------------
            ExchangeJsonObjectConfirmationWrapper wrapper = exchangeSendJsonObject(jsonRequestData, maxDataSize);

            // ---------------------------------------------------------------------------------------------------------------
            // Recebendo a resposta do CLP
            // ---------------------------------------------------------------------------------------------------------------
            byte[] jsonResponseData = exchangeReceiveJsonObject(wrapper);
            // Decoded with the platform default charset, matching the getBytes call used for the
            // request.
            jsonResponseStr = new String(jsonResponseData);
        } else {
            // erro, a mensagem excede o limite de 32KB
            jsonResponseStr = "{\"status\":\"error\",\"objects\":{\"errorMessage\":\"The JSON object to be sent exceeded the 32767 character limit\"}}";
        }
        return jsonResponseStr;
    }

    private ExchangeJsonObjectConfirmationWrapper exchangeSendJsonObject(byte[] jsonRequestData, int maxDataSize) throws ModbusExceptionResponseException, ModbusUnexpectedResponseException, NegativeConfirmationException {
        // One CRC over the whole request, repeated in every chunk, so the server can verify the
        // reassembled object rather than single frames.
        short jsonCrc = CRC.calculateCrcValue(jsonRequestData, 0, jsonRequestData.length);
        short jsonLength = (short) jsonRequestData.length;
        short nextPosition = 0;
        byte moreFollows, frameType;
        ExchangeJsonObjectConfirmationWrapper wrapper;
        do {
            // 0 marks the last chunk; -1 is set below when bytes remain after this one.
            moreFollows = 0;
            int dataSize = jsonRequestData.length - nextPosition;
            if (dataSize > maxDataSize) {
                dataSize = maxDataSize;
                moreFollows = -1;
            }

            byte[] data = new byte[dataSize];
            System.arraycopy(jsonRequestData, nextPosition, data, 0, data.length);
            // Each frame carries its start offset, the total length and the CRC, so the receiver
            // can place it regardless of frame size.
            ModbusPDU requestPDU = new ExchangeJsonObjectRequestWrapper(moreFollows, nextPosition, jsonLength, jsonCrc, data);
            ModbusPDU confirmationPDU = handshaking(requestPDU);

            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                throw new ModbusExceptionResponseException(confirmationPDU);
            } else if (confirmationPDU.getFunctionCode() == Modbus.READ_JSON_OBJECT_FUNCTION_CODE) {
                wrapper = new ExchangeJsonObjectConfirmationWrapper(confirmationPDU);
                // From here the server's values decide the loop: it carries on only while the
                // server answers with more-follows -1 and frame type 0. Any other reply ends
                // sending and is treated as the first response frame.
                moreFollows = wrapper.getMoreFollows();
                frameType = wrapper.getFrameType();
            } else {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            // Offsets advance by the full chunk size; only the last chunk can be shorter, so the
            // sum always matches the bytes sent.
            nextPosition += maxDataSize;
        } while (moreFollows == -1 && frameType == 0);
        // This is the last confirmation received; it carries the response's length, CRC,
        // more-follows flag and first data bytes.
        return wrapper;
    }

    private byte[] exchangeReceiveJsonObject(ExchangeJsonObjectConfirmationWrapper wrapper) throws ModbusExceptionResponseException, ModbusUnexpectedResponseException, NegativeConfirmationException {
        short nextPosition = 0;
        byte moreFollows = wrapper.getMoreFollows();
        // The response length and CRC come from the first response frame only; later frames supply
        // just data and offsets.
        short jsonResponseDataLength = wrapper.getObjectLength();
        short jsonResponseDataCrc = wrapper.getObjectCrc();
        // A negative length is refused before it can reach the array allocation below.
        if (jsonResponseDataLength < 0) {
            throw new NegativeConfirmationException("Received data not OK");
        }
        byte[] jsonResponseData = new byte[jsonResponseDataLength];

        // The first frame's data always lands at offset 0.
        copyReadBytes(wrapper.getReadBytes(), jsonResponseData, nextPosition);

        // ---------------------------------------------------------------------------------------------------------------
        // Verificando necessidade de mais frames para leitura
        // ---------------------------------------------------------------------------------------------------------------
        if (moreFollows == -1) {
            byte frameType;
            do {
                // ---------------------------------------------------------------------------------------------------------------
                // Enviando ACK
                // ---------------------------------------------------------------------------------------------------------------
                ModbusPDU requestPDU = new ExchangeJsonObjectAckWrapper(wrapper);
                ModbusPDU confirmationPDU = handshaking(requestPDU);

                // ---------------------------------------------------------------------------------------------------------------
                // Recebendo resposta de ACK
                // ---------------------------------------------------------------------------------------------------------------
                if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                } else if (confirmationPDU.getFunctionCode() == Modbus.READ_JSON_OBJECT_FUNCTION_CODE) {
                    wrapper = new ExchangeJsonObjectConfirmationWrapper(confirmationPDU);
                    // The write offset comes from the server's frame rather than a local running
                    // total, so each frame is placed where the server says it belongs.
                    nextPosition = wrapper.getNextPosition();

                    moreFollows = wrapper.getMoreFollows();
                    frameType = wrapper.getFrameType();

                    // Only frame type 1 carries response data; any other type ends the loop
                    // without copying.
                    if (frameType == 0x01) {
                        // ---------------------------------------------------------------------------------------------------------------
                        // Recebendo o próximo frame com objetos json
                        // ---------------------------------------------------------------------------------------------------------------
                        copyReadBytes(wrapper.getReadBytes(), jsonResponseData, nextPosition);
                    }
                } else {
                    throw new ModbusUnexpectedResponseException(confirmationPDU);
                }
            } while (moreFollows == -1 && frameType == 0x01);
        }

        // The CRC covers the entire buffer, including any bytes no frame wrote, which stay zero.
        if (jsonResponseDataCrc != CRC.calculateCrcValue(jsonResponseData, 0, jsonResponseData.length)) {
            throw new NegativeConfirmationException("Received data not OK");
        }
        return jsonResponseData;
    }

    private static void copyReadBytes(byte[] readBytes, byte[] target, int position) throws NegativeConfirmationException {
        // Rejects a missing payload, a negative offset, or data that would run past the end. For
        // example, a 100-byte target at position 90 cannot take 20 bytes, since 20 > 10.
        if (readBytes == null || position < 0 || readBytes.length > target.length - position) {
            throw new NegativeConfirmationException("Received data not OK");
        }
        System.arraycopy(readBytes, 0, target, position, readBytes.length);
    }

    @Override
    public ArrayList<byte[]> readDeviceDiscovery(byte[] discoveryRequest, final List<Inet4Address> interfaceAddresses) throws IOException {
        ArrayList<byte[]> responses = new ArrayList<>();

        // Nothing to send or nowhere to send it from gives an empty result without opening any
        // socket.
        if (discoveryRequest == null || discoveryRequest.length == 0 || interfaceAddresses == null || interfaceAddresses.isEmpty()) {
            return responses;
        }

        List<DatagramChannel> channels = new ArrayList<>();
        // If opening, binding or sending on any interface throws, the channels opened so far are
        // closed too.
        try (Selector selector = Selector.open()) {
            // Cria e prepara um canal de datagram para cada interface
            for (Inet4Address address : interfaceAddresses) {
                // Cria o canal de datagram para IPv4 (DatagramChannel)
                DatagramChannel channel = DatagramChannel.open(StandardProtocolFamily.INET);
                // Recorded before any option or bind call so the finally block also closes a
                // channel whose setup throws.
                channels.add(channel);
                // Habilita broadcast (SO_BROADCAST) (importante ao broadcast de discovery de rede)
                channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
                // Reutiliza o endereço (SO_REUSEADDR)
                channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                // Associa o canal com a interface de rede, porta 0 (sistema operacional escolhe uma porta livre)
                channel.bind(new InetSocketAddress(address, 0));
                // Define o canal como não bloqueante
                channel.configureBlocking(false);

                // Prepara o buffer com o pacote ModbusUDP de discovery
                ByteBuffer packet = ByteBuffer.wrap(discoveryRequest);
                // Envia o pacote de descoberta ao destino configurado (broadcast, porta UDP 53596), via esta interface de rede
                channel.send(packet, new InetSocketAddress(SocketUdp.DISCOVERY_ADDRESS, SocketUdp.DISCOVERY_PORT));
                // Registra o canal no seletor para monitorar respostas
                channel.register(selector, SelectionKey.OP_READ);
            }
            // 2 segundos de timeout
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2000);
            // 2KB
            ByteBuffer buffer = ByteBuffer.allocate(2048);
            // Tracks payloads already returned, because the same reply can arrive on several
            // interfaces or more than once.
            Set<String> responsesSeen = new HashSet<>();

            while (true) {
                // Milliseconds left until the shared deadline, clamped at zero; when it reaches
                // zero the collected replies are returned.
                long remaining = Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
                if (remaining <= 0) {
                    // The finally below closes the UDP channels.
                    return responses;
                }

                // Waits at most 200 ms per call so the deadline is rechecked often; the cast
                // cannot overflow because the value is at most 200.
                final int ready = selector.select((int) Math.min(remaining, 200));
                if (ready == 0) {
                    continue;
                }

                Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();

                while (selectedKeys.hasNext()) {
                    SelectionKey key = selectedKeys.next();
                    // Selected keys must be removed by hand, otherwise the selector would report
                    // this key again on the next select.
                    selectedKeys.remove();
                    if (!key.isValid() || !key.isReadable()) {
                        continue;
                    }

                    DatagramChannel channel = (DatagramChannel) key.channel();
                    // One buffer is reused for every datagram, so it is cleared first; a datagram
                    // longer than 2048 bytes is cut to the buffer size by receive.
                    buffer.clear();
                    // lê o datagrama UDP recebido por este canal
                    final SocketAddress receive = channel.receive(buffer);
                    // A non-blocking receive returns null when no datagram is waiting, even if the
                    // key was marked readable.
                    if (receive == null) {
                        continue;
                    }

                    buffer.flip();
                    byte[] payload = new byte[buffer.remaining()];
                    buffer.get(payload);

                    // Converte o payload recebido em Base64 para facilitar a comparação se já está armazenado no Set
                    // Evitando duplicação de respostas
                    String encoded = Base64.getEncoder().encodeToString(payload);
                    // byte arrays compare by identity, so the Base64 text serves as a value key;
                    // only the first copy of each distinct payload is added to the result.
                    if (responsesSeen.add(encoded)) {
                        // Se é uma nova resposta, a adiciona ao (ArrayList) de saída
                        responses.add(payload);
                    }
                }
            }
        } finally {
            // Channels are closed on every exit path, including the normal return at the deadline,
            // while the selector is closed by try-with-resources.
            for (DatagramChannel channel : channels) {
                channel.close();
            }
        }
    }

    @Override
    public void subscribeClient(String strConnection) throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        SubscribeClientRequestWrapper wrapper = new SubscribeClientRequestWrapper(strConnection);

        // The level check skips building the log record when FINER is off.
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "Subscribing client: {0}", strConnection);
        }

        // A subscription counts as accepted when the reply echoes the subscribe function code; no
        // reply payload is examined.
        ModbusPDU confirmationPDU = handshaking(wrapper);

        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        } else if (confirmationPDU.getFunctionCode() != Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    @Override
    public ModbusMaster getProtocol() {
        // Returns the same master this helper forwards its connection calls to.
        return client;
    }
}

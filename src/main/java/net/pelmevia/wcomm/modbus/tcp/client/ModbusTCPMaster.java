/*
 * Acts as a Modbus TCP client. It opens one socket to a configured host and port, frames each
 * request PDU with an MBAP header that carries a fresh transaction identifier and the current unit
 * ID, sends it, and reads back one length-delimited response. The public entry point handshaking
 * holds m_ioLock for the whole exchange, so requests on one instance go out one at a time. Within
 * it, buildRequest registers a pending transaction, MODBUSClientActivity loops over send, receive
 * and retry, and processConfirmation matches the response to its transaction. Instances come only
 * from the nested Builder, and handshaking refuses to send until connect has succeeded. A send or
 * read error, a timeout with retries exhausted, or a mismatched response closes the socket and
 * empties the pending map, so the caller must call connect again.
 */
package net.pelmevia.wcomm.modbus.tcp.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.tcp.MBAPHeader;
import net.pelmevia.wcomm.modbus.tcp.ModbusTCPADU;
import net.pelmevia.wcomm.modbus.util.Util;

public class ModbusTCPMaster extends ModbusMaster {

    private static final Logger LOGGER = Logger.getLogger(ModbusTCPMaster.class.getName());

    /**
     * Passed to the superclass as the response timeout. connect also uses it as the connect
     * timeout, but never below MIN_CONNECT_TIMEOUT_MS.
     */
    public static final int DEFAULT_TIMEOUT = 20000;

    /**
     * Time To Live of pending transactions (purge).
     */
    private static final long DEFAULT_TRANSACTION_TTL_MS = 30000;

    /** Minimum connect timeout (ms). */
    private static final int MIN_CONNECT_TIMEOUT_MS = 3000;

    /**
     * These three values reach the superclass constructor unchanged and cannot be changed through
     * the Builder. A maximum retry count of 0 means each request is sent once.
     */
    public static final int DEFAULT_TRANSMISSION_DELAY = 0;
    public static final int DEFAULT_RESPONSE_DELAY = 0;
    public static final int DEFAULT_MAXIMUM_RETRIES = 0;
    /**
     * Port used by the Builder when port() is not called.
     */
    public static final int DEFAULT_PORT = 502;

    private final String m_hostAddress;
    private final int m_portNumber;
    /**
     * Not final because setCurrentUnitID can change it. It is read and written under m_ioLock and
     * copied into each MBAP header when that header is built, so a change affects only requests
     * built afterwards.
     */
    private byte m_byCurrentUnitID;

    /** Serializes all socket I/O (and connection state changes). */
    private final Object m_ioLock = new Object();

    /**
     * These three fields are either all null (disconnected) or all set from one Socket. connect
     * sets them together and disconnectUnsafe clears them together, both while holding m_ioLock.
     */
    private Socket m_clientSocket = null;
    private InputStream m_input = null;
    private OutputStream m_output = null;

    /** unsigned short (0..65535) incremental Transaction Identifier */
    private final AtomicInteger m_transactionIdentifierCounter = new AtomicInteger(0);

    /** Pending transactions: key = txId unsigned short. */
    private final ConcurrentMap<Integer, ModbusTCPTransaction> m_pendingTransactions = new ConcurrentHashMap<>();

    /** Purge timeout (ms) for pending transactions. */
    private final long m_transactionTtlMs;

    // ---------------------------------------------------------------------------------------------
    // Builder
    // ---------------------------------------------------------------------------------------------

    /**
     * Internal constructor: prevents external instantiation.
     */
    private ModbusTCPMaster(Builder b) {
        // Every instance starts with the DEFAULT_* delay, timeout and retry values; only host,
        // port, unit ID and TTL come from the Builder.
        super(DEFAULT_TIMEOUT, DEFAULT_TRANSMISSION_DELAY, DEFAULT_RESPONSE_DELAY, DEFAULT_MAXIMUM_RETRIES);

        this.m_hostAddress = b.hostAddress;
        this.m_portNumber = b.port;
        this.m_byCurrentUnitID = b.unitID;
        this.m_transactionTtlMs = b.transactionTtlMs;
    }

    /**
     * Builder: allows configuring only what you need.
     *
     * Usage:
     *   ModbusTCPMaster m = new ModbusTCPMaster.Builder()
     *       .hostAddress("192.168.0.10")
     *       .port(502)
     *       .unitID((byte) 1)
     *       .transactionTtlMs(20000)
     *       .build();
     */
    public static final class Builder {
        private String hostAddress = "localhost";
        private int port = DEFAULT_PORT;
        /**
         * As a signed byte this is -1, but it goes on the wire as 0xFF.
         */
        private byte unitID = (byte) 0xFF;
        private long transactionTtlMs = DEFAULT_TRANSACTION_TTL_MS;

        public Builder hostAddress(String hostAddress) {
            this.hostAddress = hostAddress;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder unitID(byte unitID) {
            this.unitID = unitID;
            return this;
        }

        public Builder transactionTtlMs(long transactionTtlMs) {
            this.transactionTtlMs = transactionTtlMs;
            return this;
        }

        public ModbusTCPMaster build() {
            // Nothing is checked here. A null host or a port outside 0..65535 is rejected only
            // later, by InetSocketAddress inside connect, as an IllegalArgumentException.
            return new ModbusTCPMaster(this);
        }
    }

    @Override
    public String toString() {
        // Reads the socket once without m_ioLock, so it may see a connection that is being closed.
        Socket socket = m_clientSocket;
        return (socket == null || socket.getInetAddress() == null)
                ? super.toString()
                : socket.getInetAddress().toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------------------------------

    public String getHostAddress() {
        return m_hostAddress;
    }

    public int getPortNumber() {
        return m_portNumber;
    }

    public byte getCurrentUnitID() {
        // Taking the lock makes a value written by setCurrentUnitID on another thread visible
        // here.
        synchronized (m_ioLock) {
            return m_byCurrentUnitID;
        }
    }

    public void setCurrentUnitID(short currentUnitID) throws IllegalArgumentException {
        // The parameter is a short so that the whole unsigned range 0..255 can be passed. For
        // example, 300 or -1 throws.
        if (0 <= currentUnitID && currentUnitID <= 0xFF) {
            synchronized (m_ioLock) {
                // The narrowing cast keeps the low eight bits: 200 becomes the byte -56, which is
                // sent as 0xC8.
                m_byCurrentUnitID = (byte) currentUnitID;
            }
        } else {
            throw new IllegalArgumentException("Unit ID must be 0 ... 255");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Connection lifecycle
    // ---------------------------------------------------------------------------------------------

    /**
     * Opens the socket connection with m_hostAddress/m_portNumber.
     */
    public void connect() throws IOException {

        synchronized (m_ioLock) {
            // Calling connect on a live connection returns without touching it. Otherwise any
            // stale socket and pending transactions are discarded first.
            if (isConnectedUnsafe()) return;

            // ensure clean start
            disconnectUnsafe(Level.FINE, "Resetting previous connection state before connect()", null);

            // Resolves the host name while m_ioLock is held, so a slow lookup also blocks other
            // callers of this instance.
            final InetSocketAddress remote = new InetSocketAddress(m_hostAddress, m_portNumber);
            // Example: with timeout 20000 the connect may wait 20000 ms; with timeout 1000 it
            // still waits up to 3000 ms.
            final int connectTimeoutMs = Math.max(MIN_CONNECT_TIMEOUT_MS, timeout);

            Socket s = new Socket();
            try {
                s.setKeepAlive(true);
                s.connect(remote, connectTimeoutMs);

                // Defensive check; the fields below are assigned only when the socket reports
                // connected.
                if (!s.isConnected()) {
                    throw new IOException("Socket.connect() returned without establishing a connection");
                }

                // The fields are assigned only after a successful connect, so a failure leaves
                // them null from the reset above.
                m_clientSocket = s;
                m_input = s.getInputStream();
                m_output = s.getOutputStream();

                LOGGER.log(Level.INFO, "Client connected to server {0}:{1}",
                        new Object[]{m_hostAddress, m_portNumber});
            } catch (IOException e) {
                try {
                    // Closes the half-opened socket so it does not leak, then rethrows the
                    // original connect error rather than any close error.
                    s.close();
                } catch (IOException closeEx) {
                    LOGGER.log(Level.FINE, "Failed to close socket after connect failure", closeEx);
                }
                throw e;
            }
        }
    }

    public boolean isConnected() {
        synchronized (m_ioLock) {
            return isConnectedUnsafe();
        }
    }

    /**
     * Must be called with m_ioLock held. It returns false when the socket is null and also when
     * any of the checks throws.
     */
    private boolean isConnectedUnsafe() {
        try {
            Socket s = m_clientSocket;
            if (s == null) return false;

            // These flags reflect only the local Socket object. A peer that has gone away is
            // detected later, when a read or write fails.
            return s.isConnected()
                    && !s.isClosed()
                    && !s.isInputShutdown()
                    && !s.isOutputShutdown();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Public way to close the connection. It also drops every pending transaction, because
     * disconnectUnsafe clears the map.
     */
    public void disconnect() {
        synchronized (m_ioLock) {
            disconnectUnsafe(Level.INFO, "Disconnect requested", null);
        }
    }

    /**
     * Closes streams/socket. Must be called while holding m_ioLock.
     */
    private void disconnectUnsafe(Level level, String reason, Exception cause) {
        // Log-only branch. With a cause the stack trace is logged; with a null reason nothing is
        // logged before closing.
        if (reason != null) {
            if (cause == null) {
                LOGGER.log(level, "Shutting down client: {0}", reason);
            } else {
                LOGGER.log(level, "Shutting down client: " + reason, cause);
            }
        }
        // Each close has its own try, so a failure closing one stream still lets the other stream
        // and the socket be closed.
        try {
            if (m_input != null) m_input.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Failed to close input stream", e);
        }
        try {
            if (m_output != null) m_output.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Failed to close output stream", e);
        }
        try {
            if (m_clientSocket != null) m_clientSocket.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Failed to close socket", e);
        } finally {
            // Runs even if the socket close throws. The connection therefore always ends up fully
            // cleared, and no old transaction identifier survives into the next connection.
            m_input = null;
            m_output = null;
            m_clientSocket = null;
            m_pendingTransactions.clear();
        }
    }

    /**
     * Marks the current connection as invalid after detecting a framing/desync problem.
     * This avoids poisoning the next request with stale/ghost bytes.
     */
    private void invalidateConnectionUnsafe(String reason, Exception cause) {
        // Re-enters m_ioLock. Java monitors are reentrant, so calling this from inside
        // handshaking's synchronized block does not deadlock.
        synchronized (m_ioLock) {
            disconnectUnsafe(Level.WARNING, reason, cause);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Transaction management
    // ---------------------------------------------------------------------------------------------

    private static int txIdToInt(byte[] txId) {
        // Reads the two bytes big-endian as an unsigned value: {0x01, 0x02} gives 258, and
        // {(byte)0xFF, (byte)0xFF} gives 65535 rather than a negative number.
        return ((txId[0] & 0xFF) << 8) | (txId[1] & 0xFF);
    }

    /**
     * Purge stale pending transactions (ghosts).
     */
    private void purgeExpiredTransactions() {
        final long now = System.currentTimeMillis();

        for (ModbusTCPTransaction tx : m_pendingTransactions.values()) {
            // Example with TTL 30000: a transaction created at 1000 is removed when now is 31001
            // (age 30001), but kept at 31000 (age exactly 30000).
            if ((now - tx.getCreatedAtMs()) > m_transactionTtlMs) {
                // The two-argument remove deletes the entry only if the key still maps to this
                // same object, so a newer transaction that reused the identifier is left alone.
                m_pendingTransactions.remove(tx.getTransactionIdentifierInt(), tx);
                LOGGER.log(Level.WARNING,
                        "Expired pending transaction removed: txId={0} reqFc={1}",
                        new Object[]{tx.getTransactionIdentifierInt(), tx.getRequestFunctionCodeHex()});
            }
        }
    }

    /**
     * Returns the next free identifier after the counter. It purges expired transactions first so
     * that they stop occupying identifiers.
     */
    private byte[] allocateTransactionIdentifier() throws NegativeConfirmationException {
        // Remove dead transactions that may block the ID space
        purgeExpiredTransactions();

        // Up to 65536 attempts, one per possible identifier. Failure is reached only when every
        // value is still pending.
        for (int i = 0; i <= 0xFFFF; i++) {
            // Masking keeps the identifier in 0..65535 across wrap-around. A counter of 65535
            // yields 65536 & 0xFFFF = 0. At integer overflow, 0x7FFFFFFF + 1 = 0x80000000 also
            // masks to 0, right after 0xFFFF.
            int id = (m_transactionIdentifierCounter.incrementAndGet() & 0xFFFF);
            if (!m_pendingTransactions.containsKey(id)) {
                return Util.toByteArray((short) id);
            }
        }

        throw new NegativeConfirmationException("No Transaction Identifier available (all in use)");
    }

    private ModbusTCPTransaction instantiateTransaction() throws NegativeConfirmationException {
        byte[] identifier = allocateTransactionIdentifier();
        final ModbusTCPTransaction tx = new ModbusTCPTransaction(identifier);

        final int key = tx.getTransactionIdentifierInt();
        // Allocation and insertion are separate steps, so putIfAbsent turns a concurrent claim of
        // the same identifier into an error rather than overwriting a pending transaction.
        ModbusTCPTransaction prev = m_pendingTransactions.putIfAbsent(key, tx);
        if (prev != null) {
            throw new NegativeConfirmationException("Transaction Identifier collision: " + key);
        }
        return tx;
    }

    /**
     * Accepts null because findOutPendingTransaction returns null when the identifier is no longer
     * pending.
     */
    private void releaseTransaction(ModbusTCPTransaction tx) {
        if (tx == null) return;
        m_pendingTransactions.remove(tx.getTransactionIdentifierInt(), tx);
    }

    private ModbusTCPTransaction findOutPendingTransaction(ModbusTCPADU responseADU) {
        // Looks up by the identifier in the ADU's own header. This works for both the request,
        // whose identifier was just registered, and a response.
        final int id = txIdToInt(responseADU.getHeader().getTransactionIdentifier());
        return m_pendingTransactions.get(id);
    }

    // ---------------------------------------------------------------------------------------------
    // I/O
    // ---------------------------------------------------------------------------------------------

    private ModbusTCPRequestADU buildRequest(ModbusPDU requestPDU) throws NegativeConfirmationException {
        // The transaction is registered before anything is sent, so its identifier is reserved for
        // the whole exchange.
        ModbusTCPTransaction tx = instantiateTransaction();

        // The unit ID is read here, at build time; retries resend these same bytes, including this
        // header.
        MBAPHeader mbapHeader = new MBAPHeader(
                tx.getTransactionIdentifier(),
                MBAPHeader.MODBUS_PROTOCOL_IDENTIFIER,
                MBAPHeader.calcLength(requestPDU.getBytes()),
                m_byCurrentUnitID
        );

        ModbusTCPRequestADU requestADU = new ModbusTCPRequestADU(mbapHeader, requestPDU);
        // Kept so that processConfirmation can compare the response's function code with the
        // request's.
        tx.setRequest(requestADU);
        return requestADU;
    }

    private void sendRequest(byte[] requestADUBytes) throws IOException {
        // Reads the field without locking and relies on the caller holding m_ioLock. A null stream
        // means disconnectUnsafe has already run.
        OutputStream out = m_output;
        if (out == null) {
            throw new IOException("Not connected (output stream is null)");
        }

        out.write(requestADUBytes);
        // Flushes so the whole ADU leaves before the response wait starts.
        out.flush();

        // The isLoggable guard skips building the hex dump unless FINEST logging is on.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "TX {0}:{1} {2}",
                    new Object[]{m_hostAddress, m_portNumber, toHexDump(requestADUBytes)});
        }
    }

    private static String toHexDump(byte[] b) {
        if (b == null || b.length == 0) return "";
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (byte x : b) {
            // Each byte becomes two lowercase hex digits and a space, with negative bytes shown
            // unsigned: {0x01, (byte)0xAB} gives "01 ab ".
            sb.append(String.format("%02x ", x));
        }
        return sb.toString();
    }

    /**
     * Fully reads exactly len bytes or throws EOFException.
     */
    private static void readFully(InputStream in, byte[] dst, int off, int len) throws IOException {
        int done = 0;
        // A single read may return fewer bytes than asked, so it keeps reading until len bytes
        // have arrived. With len 0 no read is made.
        while (done < len) {
            int r = in.read(dst, off + done, len - done);
            // read returns -1 when the peer closed the stream; that becomes an EOFException, which
            // callers treat as an I/O error.
            if (r < 0) throw new EOFException("Socket closed while reading");
            done += r;
        }
    }

    private Optional<ModbusTCPConfirmationADU> receiveResponse(int timeoutMs) throws IOException {

        // Must be called with m_ioLock held, because it uses the socket and stream fields
        // directly.
        if (!isConnectedUnsafe()) throw new IOException("Not connected");

        Socket s = m_clientSocket;
        InputStream in = m_input;
        if (s == null || in == null) throw new IOException("Not connected (socket/stream is null)");

        // SO_TIMEOUT limits each individual read call, not the whole frame, so a frame that
        // arrives in slow pieces can take longer than timeoutMs in total.
        s.setSoTimeout(timeoutMs);

        try {
            // 1) Read MBAP header (7 bytes)
            byte[] mbapBytes = new byte[MBAPHeader.HEADER_LENGTH];
            readFully(in, mbapBytes, 0, mbapBytes.length);

            // The header is decoded from the seven raw bytes just read, and its length field then
            // decides how much more to read.
            MBAPHeader header = new MBAPHeader(mbapBytes);

            // 2) Validate protocol identifier
            byte[] protoId = header.getProtocolIdentifier();
            // A protocol identifier other than 0x0000 means the stream is not at a Modbus frame
            // boundary. The resulting IOException closes the connection in the caller.
            if (protoId[0] != 0x00 || protoId[1] != 0x00) {
                throw new IOException("Invalid Modbus protocol identifier in MBAP header");
            }

            // 3) Extract Modbus Length field (big-endian => unsigned short)
            int mbapLen = Util.toWord(header.getLength());

            // Modbus length includes UnitID (1 byte) + PDU (1..253 bytes). Sanity check.
            if (mbapLen < 1) {
                throw new IOException("Invalid MBAP length: " + mbapLen);
            }

            // The seven header bytes already include the unit ID byte that the length field
            // counts. Example: length 6 means 5 more PDU bytes, for a 12-byte ADU.
            int pduLength = mbapLen - 1; // PDU length (without UnitID)
            if (pduLength < 0 || pduLength > 65535) {
                throw new IOException("Invalid PDU length: " + pduLength);
            }

            // 4) Read exactly pduLength bytes
            byte[] pduBytes = new byte[pduLength];
            // Length 1 gives an empty PDU, and no read is attempted.
            if (pduLength > 0) readFully(in, pduBytes, 0, pduLength);

            // 5) Build full ADU bytes (MBAP + PDU)
            byte[] aduBytes = new byte[mbapBytes.length + pduBytes.length];
            // Header and PDU are joined into one array so the confirmation ADU is parsed from the
            // same bytes that were received.
            System.arraycopy(mbapBytes, 0, aduBytes, 0, mbapBytes.length);
            System.arraycopy(pduBytes, 0, aduBytes, mbapBytes.length, pduBytes.length);

            ModbusTCPConfirmationADU confirmationADU = new ModbusTCPConfirmationADU(aduBytes);

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST, "RX {0}:{1} {2}",
                        new Object[]{m_hostAddress, m_portNumber, toHexDump(confirmationADU.getBytes())});
            }

            return Optional.of(confirmationADU);

        } catch (SocketTimeoutException e) {
            // no data available yet (or slave didn't respond)
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Socket read timeout after {0} ms", timeoutMs);
            }
            // A timeout at any point in the frame yields empty, and any bytes already read for
            // this frame are dropped. The caller decides whether to retry.
            return Optional.empty();
        }
    }

    /**
     * Runs the send/receive loop for one built request and returns the accepted confirmation. Any
     * other ending releases or clears the transaction and throws NegativeConfirmationException.
     */
    private ModbusTCPConfirmationADU MODBUSClientActivity(ModbusTCPRequestADU requestADU)
            throws NegativeConfirmationException {

        // Starts at -1 so the first pass sets it to 0; with maximumRetries = 2 the request is sent
        // at most 3 times, and with 0 once.
        int nRetries = -1;
        while (true) {
            nRetries++;

            // Transmission delay
            transmissionDelay();

            // --- SEND ---
            try {
                // Every pass sends the identical bytes, so a retry reuses the same transaction
                // identifier.
                sendRequest(requestADU.getBytes());
            } catch (IOException e) {
                // On send error: consider connection suspect => close to avoid poisoning next reqs
                releaseTransaction(findOutPendingTransaction(requestADU));
                // The transaction is released before the connection is closed; closing empties the
                // pending map anyway.
                invalidateConnectionUnsafe("I/O error while sending request", e);
                throw new NegativeConfirmationException("Send Not OK");
            }

            // Response delay
            responseDelay();

            // --- RECEIVE (with retry handling) ---
            try {
                // timeout is the field inherited from the superclass, set to DEFAULT_TIMEOUT by
                // the constructor.
                Optional<ModbusTCPConfirmationADU> opt = receiveResponse(timeout);

                // Timeout / no full frame yet
                if (!opt.isPresent()) {
                    // If we still have retries, loop again.
                    if (nRetries < maximumRetries) continue;

                    // No more retries => connection state may be unknown (possible ghost bytes).
                    releaseTransaction(findOutPendingTransaction(requestADU));
                    // After this, isConnected returns false and handshaking refuses to send until
                    // connect is called again.
                    invalidateConnectionUnsafe("Read timeout (retries exhausted)", null);

                    throw new NegativeConfirmationException("Timeout");
                }

                ModbusTCPConfirmationADU confirmationADU = opt.get();

                // If device returns EXCEPTION_CODE_BUSY for file transfer => wait 1 second and retry
                if (exchangeFileSlaveBusy(confirmationADU.getPDU(), nRetries)) {
                    try {
                        // Sleeps while still holding m_ioLock, so other callers of this instance
                        // wait during that second. The next pass increments nRetries and resends.
                        Thread.sleep(1_000);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag that catching InterruptedException cleared,
                        // so code further up the stack can still see it.
                        Thread.currentThread().interrupt();
                        releaseTransaction(findOutPendingTransaction(requestADU));
                        throw new NegativeConfirmationException("Interrupted");
                    }
                    continue; // IMPORTANT: do not fall-through to processConfirmation
                }

                // Valid/acceptable confirmation
                if (processConfirmation(confirmationADU)) {
                    // processConfirmation has already released the transaction in its finally
                    // block, so nothing is left pending on success.
                    return confirmationADU;
                }

                // processConfirmation returned false => stream is likely desynced/ghosts
                invalidateConnectionUnsafe("Confirmation invalid (stream desynchronization suspected)", null);
                // processConfirmation has already closed the connection on each false path, so
                // this second close only logs again.
                throw new NegativeConfirmationException("Confirmation error");

            } catch (IOException e) {
                // Kill the connection so the next request starts clean.
                releaseTransaction(findOutPendingTransaction(requestADU));
                // Covers receiveResponse errors: EOF, a bad protocol identifier or length, and any
                // parse error raised as IOException.
                invalidateConnectionUnsafe("I/O error while receiving response", e);
                throw new NegativeConfirmationException("Read Not OK");
            }
        }
    }

    /**
     * Validates and consumes the response for a given transaction.
     *
     * @return true if acceptable, false if the stream appears desynchronized/invalid.
     */
    private boolean processConfirmation(ModbusTCPConfirmationADU confirmationADU) {

        // The transaction is found by the response's identifier, not by the request's object. A
        // response carrying another still-pending identifier would be checked against that
        // transaction.
        ModbusTCPTransaction tx = findOutPendingTransaction(confirmationADU);
        if (tx == null) {
            // Usually caused by previous desync (ghost bytes) or late responses.
            invalidateConnectionUnsafe("Received response without a pending transaction", null);
            LOGGER.log(Level.WARNING, "Discarding response without pending transaction: txId={0}",
                    txIdToInt(confirmationADU.getHeader().getTransactionIdentifier()));
            // The response is dropped, and the caller closes the connection again and reports an
            // error.
            return false;
        }

        try {
            // Verify MBAP header (transaction id, protocol id, length consistency)
            if (!confirmationADU.checkIdentifier() || confirmationADU.getHeaderLength() != confirmationADU.getCalcLength()) {
                // MBAP mismatch => stream/frame wrong
                invalidateConnectionUnsafe("Invalid MBAP header in response", null);
                LOGGER.log(Level.SEVERE, "MBAP header incorrect!");
                return false;
            }

            ModbusPDU confirmationPDU = confirmationADU.getPDU();

            // Masking with 0xFF compares function codes as unsigned values. Without it, 0x83 would
            // be -125 as a signed byte.
            final int respFc = confirmationPDU.getFunctionCode() & 0xFF;
            final int reqFc = tx.getRequest().getPDU().getFunctionCode() & 0xFF;

            // Normal case: function code matches
            if (respFc == reqFc) {
                tx.setConfirmation(confirmationADU);
                return true;
            }

            // Special case: Modbus exception response (fc | 0x80) is not equal to reqFc,
            // but should be accepted and handled by upper layers if implemented there.
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                // Example: a request with function code 0x03 answered by an exception PDU with
                // 0x83 is accepted here and stored as the confirmation.
                tx.setConfirmation(confirmationADU);
                return true;
            }

            LOGGER.log(Level.WARNING,
                    "Unexpected function code. txId={0} reqFc=0x{1} respFc=0x{2}",
                    new Object[]{tx.getTransactionIdentifierInt(),
                            Integer.toHexString(reqFc),
                            Integer.toHexString(respFc)});

            // Unexpected FC => desync too
            invalidateConnectionUnsafe("Unexpected function code (stream desynchronization suspected)", null);
            // Reached only when the function codes differ and the PDU is not an exception
            // response.
            return false;

        } finally {
            // Always release the transaction slot (success or fail)
            releaseTransaction(tx);
        }
    }

    /**
     * Public entry point. It needs a prior successful connect, holds m_ioLock from building the
     * request to the final result, and reports each failure as NegativeConfirmationException.
     */
    public ModbusTCPConfirmationADU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {

        synchronized (m_ioLock) {
            // Do not attempt to transmit if not connected
            if (!isConnectedUnsafe()) {
                // Checked before an identifier is allocated, so a disconnected call leaves no
                // pending transaction.
                throw new NegativeConfirmationException("Not connected");
            }

            // build request
            final ModbusTCPRequestADU requestADU = buildRequest(requestPDU);

            // send-receive MODBUS PDUs
            return MODBUSClientActivity(requestADU);
        }
    }
}

package net.pelmevia.wcomm.modbus.tcp;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Modbus Application Protocol Header.
 * The MBAP consists of the following fields
 * <ul>
 * <li>Transaction Identifier: Used for transaction pairing (Server assigns its Transaction identifiers to be the same as in the client's request); 2 Bytes.
 * <li>Protocol Identifier: Always 0; 2 Bytes.
 * <li>Length: Number of following bytes; 2 Bytes.
 * <li>Unit Identifier: Server address; 1 Byte.
 * </ul>
 * The length field is limited to 65535.
 *
 */
public class MBAPHeader {

    private static final int TRANSACTION_IDENTIFIER_LENGTH = 2;
    private static final int PROTOCOL_IDENTIFIER_LENGTH = 2;
    private static final int LENGTH_FIELD_LENGTH = 2;
    private static final int OFFSET_TRANSACTION_IDENTIFIER = 0;
    private static final int OFFSET_PROTOCOL_IDENTIFIER = 2;
    private static final int OFFSET_LENGTH = 4;
    private static final int OFFSET_UNIT_IDENTIFIER = 6;


    public static final byte[] MODBUS_PROTOCOL_IDENTIFIER = { 0x00, 0x00 };
    public static final int HEADER_LENGTH = 7;

    /**
     * The MBAP header raw data.
     */
    private final byte[] m_header;


    /**
     * Constructs a new Modbus Application Protocol header.
     *
     * @param header the MBAP header as byte array, must have at least 7 bytes, the first 7 bytes will be used
     */
    public MBAPHeader(final byte[] header) {
        // Shorter or null input is rejected up front; longer input is accepted and cut to 7 bytes,
        // so e.g. a whole ADU can be passed.
        if ((header == null) || (header.length < HEADER_LENGTH)) {
            throw new IllegalArgumentException("MBAP header must have at least 7 bytes");
        }
        // A copy is stored, so later changes to the caller's array do not alter this header.
        this.m_header = Arrays.copyOf(header, HEADER_LENGTH);
    }

    /**
     * Constructs a new Modbus Application Protocol header for a response.
     *
     * @param header the MBAP header of the request
     * @param responsePDU the response PDU
     * @throws IllegalArgumentException if the header is invalid
     */
    public MBAPHeader(final MBAPHeader header, final ModbusPDU responsePDU) {
        // The response keeps the request's transaction and protocol identifier and unit ID, so the
        // client can pair them; only the length is recomputed from the response PDU.
        this(requireNotNull(header, "header").getTransactionIdentifier(),
             requireTwoBytes(header.getProtocolIdentifier(), "protocolIdentifier"),
             calcLength(requireNotNull(responsePDU, "responsePDU").getBytes()),
             header.getUnitIdentifier());
    }

    /**
     * Constructs a new Modbus Application Protocol header.
     *
     * @param transactionIdentifier the transaction identifier as byte array, must have exactly 2 bytes
     * @param protocolIdentifier the protocol identifier as byte array, must have exactly 2 bytes
     * @param length the length as byte array, must have exactly 2 bytes
     * @param unitIdentifier the unit identifier
     * @throws IllegalArgumentException if the header is invalid
     */
    public MBAPHeader(final byte[] transactionIdentifier, final byte[] protocolIdentifier,
            final byte[] length, final byte unitIdentifier) {
        requireTwoBytes(transactionIdentifier, "transactionIdentifier");
        requireTwoBytes(protocolIdentifier, "protocolIdentifier");
        requireTwoBytes(length, "length");

        // Fields are copied byte by byte in wire order: transaction ID at 0-1, protocol ID at 2-3,
        // length at 4-5, unit ID at 6.
        this.m_header = new byte[HEADER_LENGTH];
        this.m_header[0] = transactionIdentifier[0];
        this.m_header[1] = transactionIdentifier[1];
        this.m_header[2] = protocolIdentifier[0];
        this.m_header[3] = protocolIdentifier[1];
        this.m_header[4] = length[0];
        this.m_header[5] = length[1];
        this.m_header[6] = unitIdentifier;
    }

    /**
     * Returns the transaction identifier byte array of length 2.<br>
     * The server returns the Transaction Identifier of the request with its response, so it can be used
     * to pair requests and responses.
     *
     * @return the transaction identifier field
     */
    public byte[] getTransactionIdentifier()  {
        // Getters return copies, so callers cannot modify the stored header through the returned
        // arrays.
        return Arrays.copyOfRange(this.m_header, OFFSET_TRANSACTION_IDENTIFIER,
                OFFSET_TRANSACTION_IDENTIFIER + TRANSACTION_IDENTIFIER_LENGTH);
    }

    /**
     * Returns the protocol identifier byte array of length 2.<br>
     * For Modbus/TCP communications its value must be zero.
     * @return the protocol identifier
     */
    public byte[] getProtocolIdentifier()  {
        return Arrays.copyOfRange(this.m_header, OFFSET_PROTOCOL_IDENTIFIER,
                OFFSET_PROTOCOL_IDENTIFIER + PROTOCOL_IDENTIFIER_LENGTH);
    }

    /**
     * Returns the length byte array of length 2.<br>
     * The Length field is a byte count of the following fields, including the Unit Identifier and Data fields (payload).
     * @return the length field
     */
    public byte[] getLength()  {
        return Arrays.copyOfRange(this.m_header, OFFSET_LENGTH,
                OFFSET_LENGTH + LENGTH_FIELD_LENGTH);
    }

    /**
     * Returns the Unit Identifier (the server address).
     *
     * @return the unit identifier
     */
    public byte getUnitIdentifier() {
        return this.m_header[OFFSET_UNIT_IDENTIFIER];
    }


    /**
     * Returns the MBAP header raw data.
     * @return the raw data
     */
    public byte[] getBytes() {

        return Arrays.copyOf(this.m_header, HEADER_LENGTH);

    }

    /**
     * Helper method to calculate the length field from the length of the PDU.
     * @param pdu the PDU
     * @return the length field, always positive
     */
	public static byte[] calcLength(final byte[] pdu) {
	    if (pdu == null) {
	        throw new IllegalArgumentException("pdu must not be null");
	    }
	    // The length counts the unit identifier byte plus the PDU, e.g. a 5-byte PDU gives length
	    // 6.
	    int length = 1 + pdu.length;
	    // The upper check keeps the value within 16 bits, so a PDU of at most 65534 bytes is
	    // accepted.
	    if ((length < 0) || (length > 65535)) {
	        throw new IllegalArgumentException("MBAP length out of range: " + length);
	    }
	    // The cast to short keeps the low 16 bits, so values above 32767 still encode correctly as
	    // an unsigned 2-byte field.
	    return Util.toByteArray((short) length);
	}

	private static <T> T requireNotNull(final T value, final String name) {
	    if (value == null) {
	        throw new IllegalArgumentException(name + " must not be null");
	    }
	    return value;
	}

	private static byte[] requireTwoBytes(final byte[] value, final String name) {
	    if ((value == null) || (value.length != 2)) {
	        throw new IllegalArgumentException(name + " must have exactly 2 bytes");
	    }
	    return value;
	}

}

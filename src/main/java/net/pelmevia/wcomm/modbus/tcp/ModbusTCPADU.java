package net.pelmevia.wcomm.modbus.tcp;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * The Modbus Application Data Unit (ADU) of the Modbus/TCP protocol consists of the Modbus
 * Application Protocol header (MBAP) with a length of 7 bytes followed by the Protocol Data Unit (PDU).
 *
 */
public abstract class ModbusTCPADU extends ModbusADU {

    protected MBAPHeader m_header;

    /** The maximum size of the Protocol Data Unit (PDU) in a Modbus/TCP telegram. */
    public static final int MAX_PDU_TCP_SIZE = 65535;
    /**
     * Upper bound for a whole telegram: 7 header bytes plus the largest PDU, i.e. 65542 bytes.
     */
    public static final int MAX_ADU_SIZE = MBAPHeader.HEADER_LENGTH + MAX_PDU_TCP_SIZE;

    public ModbusTCPADU(byte[] adu) {
    	// extractHeaderBytes runs first and does all null and size checks, so extractPduBytes can
    	// assume a valid array.
    	this(extractHeaderBytes(adu), extractPduBytes(adu));
    }


	public ModbusTCPADU(byte[] header, byte[] pdu) {
		this(new MBAPHeader(header), new ModbusPDU(requireNotNull(pdu, "pdu")));
	}

	public ModbusTCPADU(final MBAPHeader header, final ModbusPDU pdu) {
		this.m_header = requireNotNull(header, "header");
		this.m_pdu = requireNotNull(pdu, "pdu");
	}

	/**
	 * Returns the Modbus/TCP header
	 * @return the MBAP header
	 */
	public MBAPHeader getHeader() {
		return this.m_header;
	}

	/**
	 * Returns the Modbus/TCP telegram
	 * @return the telegram as byte array
	 */
	public byte[] getBytes() {
		// Header and PDU are rebuilt into a fresh array on each call; changing the result does not
		// affect this ADU.
		final byte[] header = this.m_header.getBytes();
		final byte[] pdu = this.m_pdu.getBytes();
		final byte[] adu = new byte[header.length + pdu.length];
		System.arraycopy(header, 0, adu, 0, header.length);
		System.arraycopy(pdu, 0, adu, header.length, pdu.length);
		return adu;
	}

	/**
	 * Checks whether the protocol identifier in the header is correct.
	 *
	 * @return <tt>true</tt> if the protocol identifier is correct
	 */
	public boolean checkIdentifier() {
		final byte[] protocolIdentifier =  m_header.getProtocolIdentifier();
		return ((protocolIdentifier[0] == MBAPHeader.MODBUS_PROTOCOL_IDENTIFIER[0])
				&& (protocolIdentifier[1] == MBAPHeader.MODBUS_PROTOCOL_IDENTIFIER[1]));
	}

	/**
	 * Returns the length field of the MBAP header.
	 * @return the length field of the header
	 */
	public int getHeaderLength() {
		// This is the length as received in the header; compare it with getCalcLength to detect a
		// telegram whose length field does not match its PDU.
		return Util.toWord(m_header.getLength());
	}

	/**
	 * Returns the length field value calculated from the PDU (PDU length plus 1 byte for the unit identifier).
	 * @return the calculated length field value
	 */
	public int getCalcLength() {
		return Util.toWord(MBAPHeader.calcLength(this.m_pdu.getBytes()));
	}

	private static byte[] extractHeaderBytes(byte[] adu) {
		if (adu == null) {
			throw new IllegalArgumentException("adu must not be null");
		}
		if (adu.length < MBAPHeader.HEADER_LENGTH) {
			throw new IllegalArgumentException("adu must have at least "
					+ MBAPHeader.HEADER_LENGTH + " bytes");
		}
		if (adu.length > MAX_ADU_SIZE) {
			throw new IllegalArgumentException("adu exceeds maximum size: "
					+ adu.length);
		}
		return Arrays.copyOfRange(adu, 0, MBAPHeader.HEADER_LENGTH);
	}

	private static byte[] extractPduBytes(byte[] adu) {
		// An ADU of exactly 7 bytes yields an empty PDU rather than an error.
		return Arrays.copyOfRange(adu, MBAPHeader.HEADER_LENGTH, adu.length);
	}

	private static <T> T requireNotNull(final T value, final String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
		return value;
	}

}

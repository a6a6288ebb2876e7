package net.pelmevia.wcomm.modbus;

import java.util.Arrays;

/**
 * The Modbus Protocol Data Unit is independent to the transaction and the type of fieldbus. You can obtain the PDU from the ADU by the getPDU method.
 */
public class ModbusPDU {

    protected byte[] m_pdu;
    /**
     * The standard Modbus PDU limit; none of the constructors here enforce it.
     */
    public static final int MAX_PDU_SIZE = 253;

    /**
     * Constructs the Modbus PDU from the bytes array directly
     *
     * @param pdu the modbus pdu bytes array
     */
    public ModbusPDU(byte[] pdu) {
        // The array is kept as given, not copied, so later changes to it show through getBytes and
        // getFunctionCode.
        m_pdu = pdu;
    }

    /**
     * Constructs the Modbus PDU from the data provided.
     *
     * @param functionCode the function code.
     * @param data         The data of the request/response.
     */
    public ModbusPDU(byte functionCode, byte[] data) {
        // Layout is the function code followed by the data, e.g. code 0x03 with 4 data bytes gives
        // a 5-byte PDU.
        m_pdu = new byte[1 + data.length];
        m_pdu[0] = functionCode;
        System.arraycopy(data, 0, m_pdu, 1, data.length);
    }

    /**
     * A PDU with only a function code and empty data.
     */
    protected ModbusPDU(byte functionCode) {
        this(functionCode, new byte[0]);
    }

    /**
     * Returns the function code of the PDU.
     *
     * @return The function code of the PDU.
     */
    public byte getFunctionCode() {
        // Throws if the PDU array is empty.
        return m_pdu[0];
    }

    /**
     * Returns the data of the PDU.
     *
     * @return The data of the PDU.
     */
    public byte[] getData() {
        // Returns a copy without the function code, so changing it leaves the PDU as it was.
        return Arrays.copyOfRange(m_pdu, 1, m_pdu.length);
    }

    /**
     * Returns the bytes array of the PDU.
     *
     * @return The bytes array of the PDU.
     */
    public byte[] getBytes() {
        // Returns the internal array itself, not a copy.
        return m_pdu;
    }

}

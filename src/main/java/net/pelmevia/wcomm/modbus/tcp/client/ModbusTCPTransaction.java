/*
 * Holds one Modbus TCP transaction: its two-byte identifier, kept both as a private copy and as an
 * unsigned integer key, its creation time for expiry, and the request and later confirmation
 * attached to it. The identifier and creation time are fixed at construction, while the request
 * and confirmation are set afterwards through their setters.
 */
package net.pelmevia.wcomm.modbus.tcp.client;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.tcp.ModbusTCPADU;

public class ModbusTCPTransaction {

    private final byte[] m_identifier;
    private final int m_identifierInt;
    private final long m_createdAtMs;

    private ModbusTCPRequestADU m_requestADU;
    private ModbusTCPConfirmationADU m_confirmationADU;

    protected ModbusTCPTransaction(byte[] identifier) {
        if (identifier == null || identifier.length != 2) {
            throw new IllegalArgumentException("Transaction Identifier must have 2 bytes");
        }

        // Copies the array, so later changes to the caller's array do not alter this identifier.
        this.m_identifier = Arrays.copyOf(identifier, 2);
        // Big-endian unsigned value: {0x12, (byte)0xAB} gives 0x12AB = 4779. It is computed once
        // here and used as the pending-map key.
        this.m_identifierInt = ((m_identifier[0] & 0xFF) << 8) | (m_identifier[1] & 0xFF);
        this.m_createdAtMs = System.currentTimeMillis();
    }

    public long getCreatedAtMs() {
        return m_createdAtMs;
    }

    public byte[] getTransactionIdentifier() {
        // Returns a fresh copy each time, so callers cannot change the stored identifier.
        return Arrays.copyOf(m_identifier, 2);
    }

    public int getTransactionIdentifierInt() {
        return m_identifierInt;
    }

    public void setRequest(final ModbusTCPRequestADU requestADU) {
        m_requestADU = requestADU;
    }

    public ModbusTCPRequestADU getRequest() {
        return m_requestADU;
    }

    public void setConfirmation(final ModbusTCPConfirmationADU confirmationADU) {
        m_confirmationADU = confirmationADU;
    }

    public ModbusTCPConfirmationADU getConfirmation() {
        return m_confirmationADU;
    }

    public boolean checkIdentifier(final ModbusTCPADU adu) {
        
        byte[] aduTransactionIdentifier = adu.getHeader().getTransactionIdentifier();
        
        // Compares the raw bytes, equivalent to comparing the unsigned identifiers.
        return (aduTransactionIdentifier[0] == m_identifier[0])
                && (aduTransactionIdentifier[1] == m_identifier[1]);
    }
    
    /** Debug helper: function code of request. */
    public String getRequestFunctionCodeHex() {
        // Returns the text "null" instead of throwing, so it can be used directly in log messages.
        if (m_requestADU == null) return "null";
        ModbusPDU pdu = m_requestADU.getPDU();
        if (pdu == null) return "null";
        return String.format("0x%02X", pdu.getFunctionCode() & 0xFF);
    }
}

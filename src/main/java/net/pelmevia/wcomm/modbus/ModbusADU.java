/*
 * Base for a transport frame wrapping a PDU, which subclasses serialize.
 */
package net.pelmevia.wcomm.modbus;

public abstract class ModbusADU {

    protected ModbusPDU m_pdu;

    public ModbusPDU getPDU() {
        return m_pdu;
    }

    public abstract byte[] getBytes();
}

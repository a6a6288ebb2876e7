package net.pelmevia.wcomm.modbus;

/**
 * A PDU sent by the slave when a request results in an exception.
 */
public class ModbusExceptionResponsePDU extends ModbusPDU {
    /**
     * Setting bit 0x80 of the function code marks the PDU as an exception response; for example
     * 0x03 becomes 0x83 and the data is the single exception code byte.
     */
    public ModbusExceptionResponsePDU(byte functionCode, byte exceptionCode) {
        super((byte) (functionCode | 0x80), new byte[]{exceptionCode});
    }

    /**
     * Expects at least two bytes: the function code and then the exception code. OR-ing 0x80 again
     * leaves an already flagged code unchanged.
     */
    public ModbusExceptionResponsePDU(byte[] exceptionResponsePDU) {
        this(exceptionResponsePDU[0], exceptionResponsePDU[1]);
    }

    public byte getExceptionCode() {
        return m_pdu[1];
    }

    /**
     * Any function code with bit 0x80 set counts, so a function code of 0x80 or higher is always
     * seen as an exception.
     */
    public static boolean isModbusExceptionResponsePDU(final ModbusPDU responsePDU) {
        return (responsePDU.getFunctionCode() & 0x80) != 0;
    }

}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;

/**
 * Password (function code 0x45) confirmation wrapper class
 */
public final class PasswordConfirmationWrapper extends ModbusPDU {

    private final int BYTE_COUNT_INDEX = 0;

    private final int BYTE_COUNT_LENGTH = 1;

    private final int REGISTER_VALUE_INDEX = BYTE_COUNT_INDEX + BYTE_COUNT_LENGTH;

    public PasswordConfirmationWrapper(ModbusPDU modbusPDU) {
        super(modbusPDU.getBytes());
    }


    /**
     * Method that gets the Byte Count, ie the number of PDU bytes that are after the BYTE_COUNT field
     * @return value of the  Byte Count
     */
    public int getByteCount() {
        // Signed byte, so counts above 127 give a negative value and getRegistersValues then
        // throws NegativeArraySizeException.
        return m_pdu[BYTE_COUNT_INDEX];
    }

    /**
     * Method that gets the values of the Registers
     * @return value of the registers
     */
    public Register[] getRegistersValues() {
        // Two bytes per register; an odd count drops the last byte, e.g. 5 gives 2 registers.
        int numberOfRegisters = getByteCount() / 2;
        Register[] registers = new Register[numberOfRegisters];
        int registerIndex = REGISTER_VALUE_INDEX;

        for (int i = 0; i < numberOfRegisters; i++) {
            registers[i] = new Register(m_pdu[registerIndex], m_pdu[registerIndex + 1]);
            registerIndex += 2;
        }

        return registers;
    }


    /**
     * Only a five-byte PDU with mode 3 and four 0x10 bytes, or mode 2 and four 0xFE bytes, counts
     * as a match; anything else returns false.
     */
    public boolean checkReadReturnPassword() {
        boolean readReturn = false;
        if(m_pdu.length == 5 && m_pdu[0] == 0x03){
            readReturn = (m_pdu[1] == 0x10 && m_pdu[2] == 0x10 && m_pdu[3] == 0x10 && m_pdu[4] == 0x10);
        }else if(m_pdu.length == 5 && m_pdu[0] == 0x02){
            readReturn = (m_pdu[1] == (byte) 0xFE && m_pdu[2] == (byte) 0xFE && m_pdu[3] == (byte) 0xFE && m_pdu[4] == (byte) 0xFE);
        }
        return readReturn;
    }

}

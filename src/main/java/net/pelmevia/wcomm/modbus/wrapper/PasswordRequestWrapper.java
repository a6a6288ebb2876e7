/*
 * Builds a nineteen-byte password request. It holds the mode byte, the password from index 1, and
 * fixed bytes at 17 and 18 for modes 2 and 3. Any other mode leaves those bytes zero.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public final class PasswordRequestWrapper extends ModbusPDU {

    public PasswordRequestWrapper(byte mode, byte[] passwordValue) {
        super(Modbus.PASSWORD_FUNCTION_CODE, new byte[19]);

        switch (mode) {
            case 2:
                m_pdu[0] = 2;
                m_pdu[17] = (byte) 0xB0;
                m_pdu[18] = 0x0B;
                break;
            case 3:
                m_pdu[0] = 3;
                m_pdu[17] = (byte) 0x5E;
                m_pdu[18] = 0x10;
                break;
            default:
                break;
        }
        // The password is copied after the switch, so one longer than 16 bytes overwrites bytes 17
        // and 18.
        System.arraycopy(passwordValue, 0, m_pdu, 1, passwordValue.length);
    }

}

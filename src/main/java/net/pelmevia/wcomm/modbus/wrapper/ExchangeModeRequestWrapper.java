/*
 * Builds the twelve-byte exchange mode request PDU: function code, two option bytes, a section
 * byte, then four address bytes and four size bytes. The short/int constructor splits its values
 * with Util helpers and delegates to the byte-array constructor, which copies them in order. The
 * constants name the option, mode and section values that callers pass in.
 */
package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

public class ExchangeModeRequestWrapper extends ModbusPDU {

    public static final short NORMAL_MODE = 0;
    public static final short PASSWORD_VERIFICATION_MODE = 2;
    
    public static final short READ_MODE = 0;
    public static final short WRITE_MODE = 1;

    public final static byte DRIVE_FLASH_SECTION = 1;
    public final static byte SOFT_PLC_SECTION = 2;
    public final static byte TRACE_FUNCION_SECTION = 3;
    public final static byte DRIVE_EEPROM_SECTION = 4;
    public final static byte MEMORY_CARD_SECTION = 5;
    public final static byte PLC11_FIRMWARE_SECTION = 6;
    public final static byte PLC11_EXTERNAL_FLASH_SECTION = 7;
    public final static byte PLC11_EEPROM_SECTION = 8;
    public final static byte DRIVE_RAM_SECTION = 9;
    public final static byte DUAL_PORT_RAM_SECTION = 10;
    
    public ExchangeModeRequestWrapper(short SISoptions, byte Section, int StartingAddress, int Size) {
        this(Util.splitWord(SISoptions), Section, Util.toByteArray(StartingAddress), Util.toByteArray(Size));
    }
    
    /**
     * Each array must hold at least as many bytes as are read here, two option bytes and four each
     * for address and size. Shorter arrays throw.
     */
    public ExchangeModeRequestWrapper(byte[] SISoptions, byte Section, byte[] StartingAddress, byte[] Size) {
        super(Modbus.EXCHANGE_MODE_FUNCTION_CODE);
        
        
        // The superclass array is replaced with a fixed twelve-byte one.
        m_pdu = new byte[12];  
        
        m_pdu[0] = Modbus.EXCHANGE_MODE_FUNCTION_CODE;
        m_pdu[1] = SISoptions[0];
        m_pdu[2] = SISoptions[1];
        m_pdu[3] = Section;
        m_pdu[4] = StartingAddress[0];
        m_pdu[5] = StartingAddress[1];
        m_pdu[6] = StartingAddress[2];
        m_pdu[7] = StartingAddress[3];
        m_pdu[8] = Size[0];
        m_pdu[9] = Size[1];
        m_pdu[10] = Size[2];
        m_pdu[11] = Size[3];
    }
}

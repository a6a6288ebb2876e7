/*
 * Models a Modbus RTU frame as an address byte, a PDU and a CRC, splitting raw bytes into those
 * parts or joining them back in that order.
 */
package net.pelmevia.wcomm.modbus.serial;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.CRC;

public abstract class ModbusSerialADU extends ModbusADU
{
    protected byte   m_address;
    protected byte[] m_crc;

    /**
     * Byte 0 is the address, the last two bytes are the CRC and the rest is the PDU, so a 7-byte
     * frame gives a 4-byte PDU; frames under three bytes throw.
     */
    public ModbusSerialADU(byte[] adu)
    {
        this(adu[0], Arrays.copyOfRange(adu, 1, adu.length-2), Arrays.copyOfRange(adu, adu.length-2, adu.length));
    }

    public ModbusSerialADU(byte address, byte[] pdu, byte[] crc)
    {
        this(address, new ModbusPDU(pdu), crc);
    }

    public ModbusSerialADU(byte address, ModbusPDU pdu, byte[] crc)
    {
        m_address = address;
        m_pdu     = pdu;
        m_crc     = crc;
    }

    public byte getAddress()
    {
        return m_address;
    }

    public byte[] getCRC()
    {
        return m_crc;
    }

    @Override
    public byte[] getBytes()
    {
        byte[] pdu = m_pdu.getBytes();
        byte[] adu = new byte[1 + pdu.length + m_crc.length];
        adu[0] = m_address;
        System.arraycopy(pdu, 0, adu, 1, pdu.length);
        System.arraycopy(m_crc, 0, adu, adu.length - m_crc.length, m_crc.length);
        return adu;
    }

    /**
     * Computes the CRC over the address followed by the PDU, the same bytes a receiver checks.
     */
    public static byte[] crc(byte address, byte[] pdu)
    {
        byte[] adu = new byte[1 + pdu.length + 2];
        adu[0] = address;
        System.arraycopy(pdu, 0, adu, 1, pdu.length);
        return CRC.calculateCRC(adu, 0, 1+pdu.length);
    }
}

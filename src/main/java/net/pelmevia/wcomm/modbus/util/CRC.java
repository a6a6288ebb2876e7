package net.pelmevia.wcomm.modbus.util;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF).
 */
public abstract class CRC {

    /**
     * @return the CRC as it goes on the wire: low byte first, then high byte.
     */
    public static byte[] calculateCRC(byte[] data, int off, int len) {
        short crc = calculateCrcValue(data, off, len);
        // A CRC of 0x1234 is sent as 0x34 then 0x12.
        return new byte[]{Util.lsb(crc), Util.msb(crc)};
    }

    public static short calculateCrcValue(byte[] data, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Right shifts and 16-bit XORs keep crc within 16 bits, so the cast to short loses
                // nothing.
                crc = (crc & 0x01) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) crc;
    }
}

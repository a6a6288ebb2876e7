/*
 * Checks the Modbus CRC of a read request, with the leading byte skipped, both as a value and as
 * low-byte-first wire bytes.
 */
package net.pelmevia.wcomm.modbus.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CRCTest {

    @Test
    void modbusCrcOfAReadRequest() {
        byte[] frame = {0x7F, 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A};
        assertEquals((short) 0xCDC5, CRC.calculateCrcValue(frame, 1, 6));
        assertArrayEquals(new byte[]{(byte) 0xC5, (byte) 0xCD}, CRC.calculateCRC(frame, 1, 6));
    }
}

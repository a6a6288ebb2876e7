/*
 * Drives a VirtualDevice directly through a VirtualMaster, with no gateway. It covers register and
 * coil round trips, basic identification and a 200-byte transfer. It also covers a login flow at
 * unit 4, where a users section uploaded through the file exchange sets which credentials are
 * accepted and which group each maps to.
 */
package net.pelmevia.wcomm.virtual;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.virtual.client.ModbusVirtualHelper;
import net.pelmevia.wcomm.virtual.client.VirtualMaster;

class VirtualDeviceTest {

    @Test
    void registersCoilsIdentificationAndBytes() throws Exception {
        ModbusVirtualHelper helper = new ModbusVirtualHelper(new VirtualMaster((byte) 1, new VirtualDevice()));
        helper.connect();
        assertTrue(helper.isConnected());

        helper.writeSingleRegister((short) 5, (short) -2);
        // -2 is stored as the 16-bit pattern 0xFFFE, and intValue reads it back unsigned.
        assertEquals(0xFFFE, helper.readHoldingRegisters((short) 5, (short) 1)[0].intValue());
        helper.writeMultipleCoils((short) 0, new boolean[]{false, true, true});
        assertArrayEquals(new boolean[]{false, true, true}, helper.readCoils((short) 0, (short) 3));

        assertArrayEquals(new String[]{"WEG", "CFW300", "3.00"}, helper.readBasicDeviceIdentification());

        byte[] bytes = new byte[200];
        for (int i = 0; i < bytes.length; i++) {
            // Values 1 to 200, so a shifted or truncated read-back would not match.
            bytes[i] = (byte) (i + 1);
        }
        // Written with code 2 and read back with code 1, both with the same 3 and 10 arguments and
        // 200 bytes.
        helper.readWriteBytes((byte) 2, (short) 3, 10, (short) bytes.length, bytes);
        assertArrayEquals(bytes, helper.readWriteBytes((byte) 1, (short) 3, 10, (short) bytes.length, null));
    }

    @Test
    void loginChecksThePasswordOfAnUploadedUser() throws Exception {
        ModbusVirtualHelper helper = new ModbusVirtualHelper(new VirtualMaster((byte) 4, new VirtualDevice()));

        // the users section: a count, then name[32], password[20], pin and group of each user
        ByteBuffer users = ByteBuffer.allocate(4 + 2 * (32 + 20 + 4 + 4)).order(ByteOrder.LITTLE_ENDIAN);
        // Each name is zero-padded to 32 bytes and each password to 20. The 20-character password
        // below fills its field with no zero byte, and the total is 4 + 2 × 60 = 124 bytes.
        users.putInt(2).put(Arrays.copyOf("operator".getBytes(), 32)).put(Arrays.copyOf("s3cret".getBytes(), 20)).putInt(0).putInt(2);
        users.put(Arrays.copyOf("tech".getBytes(), 32)).put("abcdefghij0123456789".getBytes()).putInt(0).putInt(3);
        helper.exchangeMode((short) 0, VirtualDevice.USERS_SECTION, 0, users.capacity());
        // The length goes in as a byte: 124 still fits, but a section above 127 bytes would wrap
        // to a negative value.
        helper.exchangeFile((byte) 0, (byte) users.capacity(), users.array());
        helper.runMode();
        // the Guest group (1) may read the parameters, but not write them, masked or not
        assertEquals(2, assertThrows(ModbusExceptionResponseException.class,
                () -> helper.readWriteBytes((byte) 0x13, (short) 3, 5, (short) 2, new byte[]{0x0F, (byte) 0xF0})).getConfirmationPDU().getExceptionCode());

        // updateCredentials returns the group of the matched user, 2 for operator and 3 for tech,
        // as set in the uploaded section.
        assertEquals(2, helper.updateCredentials("operator".getBytes(), "s3cret".getBytes()));
        assertEquals(3, helper.updateCredentials("tech".getBytes(), "abcdefghij0123456789".getBytes()));
        // parameter 100 is not in the groups section
        assertEquals(2, assertThrows(ModbusExceptionResponseException.class,
                () -> helper.readWriteBytes((byte) 0x31, (short) 3, 100, (short) 1, null)).getConfirmationPDU().getExceptionCode());
        ModbusExceptionResponseException refused = assertThrows(ModbusExceptionResponseException.class,
                () -> helper.updateCredentials("operator".getBytes(), "wrong".getBytes()));
        // A wrong password for a known user gives exception code 0x40.
        assertEquals(0x40, refused.getConfirmationPDU().getExceptionCode());
        assertThrows(ModbusExceptionResponseException.class, () -> helper.updateCredentials("nobody".getBytes(), "s3cret".getBytes()));
        assertThrows(ModbusExceptionResponseException.class, () -> helper.updateCredentials("operator".getBytes(), "guess".getBytes()));
        // after three failed logins, the right password waits out the back-off too
        assertThrows(ModbusExceptionResponseException.class, () -> helper.updateCredentials("operator".getBytes(), "s3cret".getBytes()));

        // a device without user login takes the users section too
        ModbusVirtualHelper plain = new ModbusVirtualHelper(new VirtualMaster((byte) 1, new VirtualDevice()));
        // Unit 1 takes the same mode, upload and run calls without error.
        plain.exchangeMode((short) 0, VirtualDevice.USERS_SECTION, 0, users.capacity());
        plain.exchangeFile((byte) 0, (byte) users.capacity(), users.array());
        plain.runMode();
    }
}

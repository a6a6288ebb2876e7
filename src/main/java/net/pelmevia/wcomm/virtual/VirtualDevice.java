/*
 * Simulates a Modbus slave device in memory. writeBytes parses one request frame, reads or updates
 * the register, coil, section or parameter buffers, and stores a reply frame that read then copies
 * out, so each writeBytes must come before the read that collects its answer. Most replies echo
 * the leading request bytes and end with a CRC from CRC.calculateCRC computed over all but the
 * last two bytes. The slave address picks a DeviceId, whose Auth decides the current group and
 * with it the transfer and per-parameter rights. Groups and users live in the static AccessControl
 * maps, shared by all instances, and are reparsed from the section buffers at construction and
 * when a run-mode request follows a transfer into one of them.
 */
package net.pelmevia.wcomm.virtual;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.util.CRC;

/**
 * Holds all device state per instance except the access tables, which are static in AccessControl;
 * no member is synchronized, and responseData and sectionBuffer are shared by every request.
 */
public class VirtualDevice {

    /**
     * Set and cleared by open and close and reported by isOpen; writeBytes and read do not consult
     * it.
     */
    private boolean open;
    /**
     * Two bytes per register at byte offset 2 × address; only the input-register read touches it,
     * and no request writes to it.
     */
    private final ByteBuffer inputRegisters;
    /**
     * Read by the holding-register read and written by the single and multiple register writes,
     * using the same 2 × address byte layout.
     */
    private final ByteBuffer holdingRegisters;
    /**
     * Packed eight per byte, input n being bit n % 8 of byte n / 8; only the discrete-input read
     * uses it.
     */
    private final ByteBuffer discreteInputs;
    /**
     * Same bit packing as discreteInputs, but read and written through the coil functions.
     */
    private final ByteBuffer coils;
    /**
     * Byte store for READWRITEBYTES, addressed as the slot start from pouCallTable plus the
     * request offset.
     */
    private final ByteBuffer dataAccess;
    /**
     * Maps the section number in byte 4 of an exchange-mode request to its buffer; that buffer's
     * position is the cursor that exchange-file reads and writes advance.
     */
    private final Map<Byte, ByteBuffer> sectionMap;
    /**
     * Keyed by the POU call index in bytes 3–4 of a READWRITEBYTES request; a key not in the table
     * yields null, and unboxing it throws NullPointerException.
     */
    private final Map<Short, Integer> pouCallTable;

    /**
     * Slave address to identity and Auth; addresses 1 to 8 are filled in the constructor, and any
     * other address makes the identification, exchange-mode, users run-mode, READWRITEBYTES and
     * credential handlers throw NullPointerException on the null lookup.
     */
    private final Map<Byte, DeviceId> deviceIdList = new HashMap<>();

    /**
     * Section picked by the latest granted exchange-mode request; null until then, so an
     * exchange-file request sent first throws NullPointerException.
     */
    private ByteBuffer sectionBuffer;

    /**
     * 32767, equal to Short.MAX_VALUE; it sizes dataAccess at 1024 × 32767 bytes and bounds the
     * default group's parameter keys to 0–32766.
     */
    public static final int MAX_MODBUS_ADDRESS = 1024 * 32 - 1;

    /**
     * Exchange-mode requests select these by byte 4, and run-mode requests compare sectionBuffer
     * against their buffers to decide which table to reparse.
     */
    public static final byte GROUPS_SECTION = 0x0A;
    public static final byte USERS_SECTION = 0x0B;

    /**
     * Builds every buffer eagerly, including the 33,553,408-byte fill of dataAccess, and reloads
     * the static group table, replacing groups 1 to 3 for all instances.
     */
    public VirtualDevice() {

        // Slave 4 gets the one AdvancedAuth; the other seven use DefaultAuth, which accepts any
        // login and stays in group 0.
        deviceIdList.put((byte) 1, new DeviceId("CFW300", "3.00", new DefaultAuth()));
        deviceIdList.put((byte) 2, new DeviceId("SRW01-ETH", "3.00", new DefaultAuth()));
        deviceIdList.put((byte) 3, new DeviceId("PSRW", "1.00", new DefaultAuth()));

        deviceIdList.put((byte) 4, new DeviceId("CFW900", "0.70", new AdvancedAuth()));
        deviceIdList.put((byte) 5, new DeviceId("CFW100", "4.00", new DefaultAuth()));
        deviceIdList.put((byte) 6, new DeviceId("RUW100", "1.00", new DefaultAuth()));
        deviceIdList.put((byte) 7, new DeviceId("SIW600", "2.50", new DefaultAuth()));
        deviceIdList.put((byte) 8, new DeviceId("WECC300", "1.00", new DefaultAuth()));

        open = false;

        // 0x7FFF = 32767 bytes hold registers 0 to 16382 in full; register 16383 would need byte
        // 32767, so reading it underflows.
        holdingRegisters = ByteBuffer.allocate(0x7FFF);
        holdingRegisters.order(ByteOrder.LITTLE_ENDIAN);
        // i % 0xFF cycles through 0..254, so the pattern repeats every 255 bytes: byte 254 holds
        // 254, byte 255 holds 0, and register 1 reads back as 02 03.
        for (int i = 0; i < 0x7FFF; i++) {
            holdingRegisters.put((byte) (i % 0xFF));
        }
        inputRegisters = ByteBuffer.allocate(0x7FFF);
        inputRegisters.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 0x7FFF; i++) {
            inputRegisters.put((byte) (i % 0xFF));
        }
        coils = ByteBuffer.allocate(0x7FFF);
        coils.order(ByteOrder.LITTLE_ENDIAN);
        // 0xAA is 10101010 in binary, so with coil n at bit n % 8 of byte n / 8, every odd coil
        // starts on and every even coil off.
        for (int i = 0; i < 0x7FFF; i++) {
            coils.put((byte) 0xAA);
        }
        discreteInputs = ByteBuffer.allocate(0x7FFF);
        discreteInputs.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 0x7FFF; i++) {
            discreteInputs.put((byte) 0xAA);
        }

        sectionMap = new HashMap<>();

        // Sections 0..9 all share the same ladder buffer
        ByteBuffer ladderSection = ByteBuffer.allocate(100000);
        ladderSection.order(ByteOrder.LITTLE_ENDIAN);
        sectionMap.put((byte) 0x00, ladderSection);
        sectionMap.put((byte) 0x01, ladderSection);
        sectionMap.put((byte) 0x02, ladderSection);
        sectionMap.put((byte) 0x03, ladderSection);
        sectionMap.put((byte) 0x04, ladderSection);
        sectionMap.put((byte) 0x05, ladderSection);
        sectionMap.put((byte) 0x06, ladderSection);
        sectionMap.put((byte) 0x07, ladderSection);
        sectionMap.put((byte) 0x08, ladderSection);
        sectionMap.put((byte) 0x09, ladderSection);
        // 4 KiB is room for the 1252 bytes writeObjectGroups produces; the rest stays zero.
        ByteBuffer groupSection = ByteBuffer.allocate(1024 * 4);
        groupSection.order(ByteOrder.LITTLE_ENDIAN);
        // After the put the buffer's position stays at 1252, so an exchange-mode request for this
        // section with size 0 and address 0 reports 1252 readable bytes before any upload.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            writeObjectGroups(output);
            groupSection.put(output.toByteArray());
        } catch (IOException ex) {
            // A failure is only logged; construction goes on with whatever was copied.
            Logger.getLogger(VirtualDevice.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
        // Parses the whole 4096-byte backing array, not just the written part; parsing stops after
        // three group records, so the zero tail is not read.
        try (ByteArrayInputStream input = new ByteArrayInputStream(groupSection.array())) {
            AccessControl.readObjectGroups(input);
        } catch (IOException ex) {
            Logger.getLogger(VirtualDevice.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
        sectionMap.put(GROUPS_SECTION, groupSection);
        // Starts as 1024 zeros and is not parsed here, so the user table is empty and AdvancedAuth
        // logins fail until a users upload is followed by a run-mode request; at 60 bytes per user
        // after a 4-byte count it fits (1024 − 4) / 60 = 17 users.
        ByteBuffer userSection = ByteBuffer.allocate(1024);
        userSection.order(ByteOrder.LITTLE_ENDIAN);
        sectionMap.put(USERS_SECTION, userSection);

        // Filled with the same i % 0xFF pattern as the registers, so a fresh read at byte p
        // returns p % 255.
        dataAccess = ByteBuffer.allocate(1024 * MAX_MODBUS_ADDRESS);
        dataAccess.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < dataAccess.capacity(); i++) {
            dataAccess.put((byte) (i % 0xFF));
        }

        // Each POU call index maps to a 1 KiB slot inside dataAccess
        pouCallTable = new HashMap<>();
        // Index 3 maps to 3072, so a READWRITEBYTES read at index 3 and offset 10 starts at byte
        // 3082 of dataAccess.
        for (int i = 0; i < 2048; i++) {
            pouCallTable.put((short) i, i * 1024);
        }
    }

    /**
     * Returns the new state, so open returns true and close returns false.
     */
    public boolean open() {
        open = true;
        return open;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean close() {
        open = false;
        return open;
    }

    /**
     * Last reply built by writeBytes; read copies it and does not clear it, so repeated reads
     * return the same frame. It is null before the first request.
     */
    private byte[] responseData;

    /**
     * Byte 0 is the slave address and byte 1 the function code; multi-byte fields after them are
     * big-endian. Frame length is not checked against what a function needs, so a short frame
     * throws ArrayIndexOutOfBoundsException.
     */
    public void writeBytes(byte[] request) throws IOException {
        // Login requests carry the password, so only their header is logged
        int loggedLength = request.length > 1 && request[1] == Modbus.UPDATE_CREDENTIAL_FUNCTION_CODE ? 2 : request.length;
        // For an empty request the range is empty, and get() on the empty reduce throws
        // NoSuchElementException before any decoding.
        Logger.getLogger(VirtualDevice.class.getName()).log(Level.INFO, IntStream.range(0, loggedLength)
                .mapToObj(idx -> String.format("%02x ", request[idx]))
                .reduce(String::concat).get());
        final byte slaveAddress = request[0];
        final byte function = request[1];
        switch (function) {
            case Modbus.READ_COILS_FUNCTION_CODE: {
                // Two bytes big-endian into a short: 0x01, 0x02 gives 258. Values from 0x8000 come
                // out negative, and a negative byte index makes ByteBuffer.position throw
                // IllegalArgumentException.
                short coilAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));
                short quantityOfCoils = (short) ((0xFF00 & (request[4] << 8)) | (0xFF & request[5]));

                // Rounds up to whole bytes: 10 coils give 1 + 1 = 2 bytes, and 16 coils give 2.
                int quantityOfBytes = quantityOfCoils / 8 + (quantityOfCoils % 8 > 0 ? 1 : 0);

                // Address, function and byte count, then the packed bits, then two CRC bytes.
                responseData = new byte[5 + quantityOfBytes];

                responseData[0] = request[0];
                responseData[1] = request[1];
                responseData[2] = (byte) quantityOfBytes;

                byte[] resultData = new byte[quantityOfBytes];

                // Coil n of the request comes from bit (start + n) % 8 of byte (start + n) / 8 and
                // lands in bit n % 8 of result byte n / 8, so the reply always starts at bit 0.
                // Example: start 13, n 0 reads byte 1 bit 5, which is set in the initial 0xAA
                // pattern.
                for (int dstCoilAddress = 0; dstCoilAddress < quantityOfCoils; dstCoilAddress++) {
                    int srcCoilAddress = coilAddress + dstCoilAddress;

                    int srcByteAddress = srcCoilAddress / 8;
                    int srcOffset = srcCoilAddress % 8;

                    // position is set before each get because get advances it.
                    boolean coil = ((coils.position(srcByteAddress).get() >> srcOffset) & 0x01) > 0;

                    int dstByteAddress = dstCoilAddress / 8;
                    int dstOffset = dstCoilAddress % 8;

                    // resultData starts zeroed, so the clear branch keeps the bit at 0, and unused
                    // high bits of the last byte stay 0.
                    resultData[dstByteAddress] = coil ? (byte) ((1 << dstOffset) | resultData[dstByteAddress]) : (byte) (~(1 << dstOffset) & resultData[dstByteAddress]);
                }

                System.arraycopy(resultData, 0, responseData, 3, quantityOfBytes);

                // The CRC covers everything before its own two bytes, and crc[0] goes first in the
                // frame.
                byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                responseData[resultData.length + 3] = crc[0];
                responseData[resultData.length + 4] = crc[1];
            }
            break;
            // Same bit realignment and reply layout as the coil read, taken from discreteInputs.
            case Modbus.READ_DISCRETE_INPUTS_FUNCTION_CODE: {
                short coilAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));
                short quantityOfCoils = (short) ((0xFF00 & (request[4] << 8)) | (0xFF & request[5]));

                int quantityOfBytes = quantityOfCoils / 8 + (quantityOfCoils % 8 > 0 ? 1 : 0);

                responseData = new byte[5 + quantityOfBytes];

                responseData[0] = request[0];
                responseData[1] = request[1];
                responseData[2] = (byte) quantityOfBytes;

                byte[] crc;

                byte[] resultData = new byte[quantityOfBytes];

                for (int dstCoilAddress = 0; dstCoilAddress < quantityOfCoils; dstCoilAddress++) {
                    int srcCoilAddress = coilAddress + dstCoilAddress;

                    int srcByteAddress = srcCoilAddress / 8;
                    int srcOffset = srcCoilAddress % 8;

                    boolean coil = ((discreteInputs.position(srcByteAddress).get() >> srcOffset) & 0x01) > 0;

                    int dstByteAddress = dstCoilAddress / 8;
                    int dstOffset = dstCoilAddress % 8;

                    resultData[dstByteAddress] = coil ? (byte) ((1 << dstOffset) | resultData[dstByteAddress]) : (byte) (~(1 << dstOffset) & resultData[dstByteAddress]);
                }

                System.arraycopy(resultData, 0, responseData, 3, quantityOfBytes);

                crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                responseData[quantityOfBytes + 3] = crc[0];
                responseData[quantityOfBytes + 4] = crc[1];
            }
            break;
            case Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE: {
                byte[] crc;

                short startingAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));
                short quantityOfRegisters = (short) ((0xFF00 & (request[4] << 8)) | (0xFF & request[5]));

                // Two bytes per register, so quantity 3 copies 6 bytes starting at byte 2 × start;
                // reading past byte 32766 throws BufferUnderflowException.
                byte[] data = new byte[quantityOfRegisters * 2];

                // A bulk byte get copies bytes as stored, so the buffer's little-endian order
                // plays no part; registers come back in the byte order the write cases stored
                // them.
                holdingRegisters.position(startingAddress * 2).get(data);

                responseData = new byte[5 + data.length];

                responseData[0] = request[0];
                responseData[1] = request[1];
                // Cast to one byte: 127 registers give 254, while 128 registers (256 bytes) wrap
                // to 0.
                responseData[2] = (byte) data.length;

                System.arraycopy(data, 0, responseData, 3, data.length);

                crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                responseData[data.length + 3] = crc[0];
                responseData[data.length + 4] = crc[1];
            }
            break;
            // Mirrors the holding-register read on inputRegisters.
            case Modbus.READ_INPUT_REGISTERS_FUNCTION_CODE: {
                byte[] crc;

                short startingAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));
                short quantityOfRegisters = (short) ((0xFF00 & (request[4] << 8)) | (0xFF & request[5]));

                byte[] data = new byte[quantityOfRegisters * 2];

                inputRegisters.position(startingAddress * 2).get(data);

                responseData = new byte[5 + data.length];

                responseData[0] = request[0];
                responseData[1] = request[1];
                responseData[2] = (byte) data.length;

                System.arraycopy(data, 0, responseData, 3, data.length);

                crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                responseData[data.length + 3] = crc[0];
                responseData[data.length + 4] = crc[1];
            }
            break;
            case Modbus.WRITE_SINGLE_COIL_FUNCTION_CODE: {
                short coilAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));

                int byteAddress = coilAddress / 8;
                int offset = coilAddress % 8;

                // Only 0xFF in byte 4 turns the coil on; any other value, including the 0x00 of an
                // off request, clears it, and byte 5 plays no part.
                boolean writeData = (request[4] == (byte) 0xFF);
                ByteBuffer buffer = coils;
                // Read-modify-write of one byte; the position is set again before the put because
                // get advanced it.
                byte data = buffer.position(byteAddress).get();

                buffer.position(byteAddress).put((byte) (writeData ? ((1 << offset) | data) : (~(1 << offset) & data)));

                // The reply is the request array itself, not a copy, so read returns whatever that
                // array holds when it is called, including its CRC.
                responseData = request;
            }
            break;
            case Modbus.WRITE_SINGLE_REGISTER_FUNCTION_CODE: {
                short registerAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));
                // Register n is bytes 2n and 2n + 1; the high byte from the frame is stored first,
                // so a later read returns it big-endian as sent.
                holdingRegisters.position(registerAddress * 2);

                holdingRegisters.put(request[4]);
                holdingRegisters.put(request[5]);

                responseData = request;
            }
            break;
            case Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE: {
                byte[] crc;

                short coilAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));
                short quantityOfCoils = (short) ((0xFF00 & (request[4] << 8)) | (0xFF & request[5]));

                // Signed byte: a count above 127 gives a negative size and
                // NegativeArraySizeException on the next line.
                byte byteCount = request[6];

                byte[] coilsData = new byte[byteCount];

                System.arraycopy(request, 7, coilsData, 0, coilsData.length);

                for (int srcCoilAddress = 0; srcCoilAddress < quantityOfCoils; srcCoilAddress++) {
                    int srcByteAddress = srcCoilAddress / 8;
                    int srcOffset = srcCoilAddress % 8;

                    // Request bits are taken LSB-first from byte n / 8 and each is written into
                    // the shifted coil position, the reverse of the read realignment. Example:
                    // start 10, bit 0 of the first data byte sets coil 10, which is bit 2 of coil
                    // byte 1.
                    boolean writeData = ((coilsData[srcByteAddress] >> srcOffset) & 0x01) > 0;

                    int dstCoilAddress = coilAddress + srcCoilAddress;

                    int dstByteAddress = dstCoilAddress / 8;
                    int dstOffset = dstCoilAddress % 8;

                    ByteBuffer buffer = coils;
                    byte data = buffer.position(dstByteAddress).get();

                    buffer.position(dstByteAddress).put((byte) (writeData ? ((1 << dstOffset) | data) : (~(1 << dstOffset) & data)));
                }

                // The reply echoes address, function, start and quantity (request bytes 0–5) with
                // a fresh CRC.
                responseData = new byte[8];

                System.arraycopy(request, 0, responseData, 0, responseData.length - 2);

                crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                responseData[6] = crc[0];
                responseData[7] = crc[1];
            }
            break;
            case Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE: {

                byte[] crc;

                short registerAddress = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));
                short quantityOfRegisters = (short) ((0xFF00 & (request[4] << 8)) | (0xFF & request[5]));
                // The number of bytes written comes from this signed count, not from the quantity
                // in bytes 4–5.
                byte byteCount = request[6];

                byte[] data = new byte[byteCount];

                System.arraycopy(request, 7, data, 0, data.length);

                // Starts at byte 2 × address: 4 data bytes at address 10 fill bytes 20–23, which
                // are registers 10 and 11.
                holdingRegisters.position(registerAddress * 2).put(data);

                responseData = new byte[8];

                System.arraycopy(request, 0, responseData, 0, responseData.length - 2);

                crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                responseData[6] = crc[0];
                responseData[7] = crc[1];

            }
            break;

            // Only READ_DEVICE_IDENTIFICATION_MEI_TYPE is handled; any other MEI type leaves
            // responseData as the previous reply, which read then returns again.
            case Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE: {
                switch (request[2]) {
                    case Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE: {
                        // getBytes uses the platform default charset, which gives one byte per
                        // character for ASCII text.
                        byte[] vendor = "WEG".getBytes();
                        // The identity comes from the slave address in byte 0.
                        DeviceId device = deviceIdList.get(slaveAddress);
                        // 16 fixed bytes are 8 header bytes, an id and a length byte for each of
                        // three objects, and 2 CRC bytes. A 3-byte vendor, 6-byte name and 4-byte
                        // version give 16 + 13 = 29 bytes.
                        responseData = new byte[16 + vendor.length + device.getDeviceName().length + device.getDeviceVersion().length];
                        responseData[0] = request[0];
                        responseData[1] = request[1];
                        responseData[2] = request[2];
                        responseData[3] = request[3];
                        // Bytes 4–7 say: conformity level 0x01, no further objects to follow, next
                        // object id 0, and three objects in this reply.
                        responseData[4] = 0x01;
                        responseData[5] = 0x00;
                        responseData[6] = 0x00;
                        responseData[7] = 0x03;

                        // Objects 0, 1 and 2 follow as id, length and bytes: vendor, device name,
                        // then version.
                        responseData[8] = 0x00;
                        responseData[9] = (byte) vendor.length;
                        System.arraycopy(vendor, 0, responseData, 10, vendor.length);

                        responseData[10 + vendor.length] = 0x01;
                        responseData[11 + vendor.length] = (byte) device.getDeviceName().length;
                        System.arraycopy(device.getDeviceName(), 0, responseData, 12 + vendor.length, device.getDeviceName().length);

                        responseData[12 + vendor.length + device.getDeviceName().length] = 0x02;
                        responseData[13 + vendor.length + device.getDeviceName().length] = (byte) device.getDeviceVersion().length;
                        System.arraycopy(device.getDeviceVersion(), 0, responseData, 14 + vendor.length + device.getDeviceName().length, device.getDeviceVersion().length);

                        byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                        responseData[responseData.length - 2] = crc[0];
                        responseData[responseData.length - 1] = crc[1];
                    }
                    break;
                }
            }
            break;

            case Modbus.EXCHANGE_FILE_FUNCTION_CODE: {
                switch (request[2]) {

                    case 0x00: {
                        // Signed count, so at most 127 bytes per request; a larger value throws
                        // NegativeArraySizeException.
                        byte numBytes = request[3];

                        byte[] data = new byte[numBytes];
                        System.arraycopy(request, 4, data, 0, data.length);

                        // Writes at the cursor left by exchange-mode or the previous transfer and
                        // advances it, so consecutive requests append; writing past the capacity
                        // throws BufferOverflowException.
                        sectionBuffer.put(data);

                        // The acknowledgement is address, function, a zero status byte and the
                        // CRC.
                        responseData = new byte[5];
                        responseData[0] = request[0];
                        responseData[1] = request[1];
                        responseData[2] = 0x00;

                        byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                        responseData[3] = crc[0];
                        responseData[4] = crc[1];
                    }
                    break;

                    case 0x01: {
                        byte numBytes = request[3];

                        byte[] data = new byte[numBytes];
                        // Reads from the cursor and advances it, so repeated requests stream the
                        // section; reading past the capacity throws BufferUnderflowException.
                        sectionBuffer.get(data);

                        // Echoes bytes 0–3 (address, function, subfunction, count), then the data
                        // and CRC: 20 requested bytes give a 26-byte reply.
                        responseData = new byte[6 + numBytes];
                        responseData[0] = request[0];
                        responseData[1] = request[1];
                        responseData[2] = request[2];
                        responseData[3] = request[3];

                        System.arraycopy(data, 0, responseData, 4, data.length);

                        byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                        responseData[data.length + 4] = crc[0];
                        responseData[data.length + 5] = crc[1];

                    }
                    break;
                }
            }
            break;

            case Modbus.RUN_MODE_FUNCTION_CODE: {

                // Identity comparison against the map's buffers: the last section picked by
                // exchange-mode decides which table is reparsed, and a ladder section or no
                // section reparses nothing.
                if (sectionBuffer == sectionMap.get(GROUPS_SECTION)) {
                    // The whole backing array is parsed regardless of the cursor, so bytes left
                    // from an earlier, longer table are still read if the header counts reach
                    // them.
                    try (ByteArrayInputStream input = new ByteArrayInputStream(sectionBuffer.array())) {
                        AccessControl.readObjectGroups(input);
                    } catch (IOException ex) {
                        Logger.getLogger(VirtualDevice.class.getName()).log(Level.SEVERE, ex.getMessage());
                    }
                } else if (sectionBuffer == sectionMap.get(USERS_SECTION)) {
                    try (ByteArrayInputStream input = new ByteArrayInputStream(sectionBuffer.array())) {
                        AccessControl.readObjectUsers(input);
                        // Reloading users sends the AdvancedAuth device back to the guest group,
                        // so the rights of the previous login no longer apply.
                        DeviceId device = deviceIdList.get(slaveAddress);
                        if (device.getAuth() instanceof AdvancedAuth) {
                            ((AdvancedAuth) device.getAuth()).actualGroupId = AccessControl.GUEST_ID;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(VirtualDevice.class.getName()).log(Level.SEVERE, ex.getMessage());
                    }
                }

                // The reply echoes the first four request bytes and carries no CRC.
                responseData = new byte[4];
                responseData[0] = request[0];
                responseData[1] = request[1];
                responseData[2] = request[2];
                responseData[3] = request[3];
            }
            break;

            case Modbus.EXCHANGE_MODE_FUNCTION_CODE: {

                // The transfer right of the slave's current group decides whether a section may be
                // selected.
                DeviceId device = deviceIdList.get(slaveAddress);

                // Selects a section buffer and positions it for a following transfer
                if (device.getAuth().group().isTransfer()) {
                    short options = (short) ((0xFF00 & (request[2] << 8)) | (0xFF & request[3]));

                    // Byte 4 is the section number; an unknown number gives null, and the capacity
                    // call below throws NullPointerException. Sections 0–9 share one buffer and so
                    // one cursor.
                    sectionBuffer = sectionMap.get(request[4]);

                    // Address and size are 32-bit big-endian fields in bytes 5–8 and 9–12.
                    int address = (0xFF000000 & (request[5] << 24)) | (0xFF0000 & (request[6] << 16)) | (0xFF00 & (request[7] << 8)) | (0xFF & request[8]);
                    int size = (0xFF000000 & (request[9] << 24)) | (0xFF0000 & (request[10] << 16)) | (0xFF00 & (request[11] << 8)) | (0xFF & request[12]);

                    // A positive size asks to write and is answered with the room from address to
                    // capacity, e.g. 4096 − 100 = 3996 for the groups section at address 100. A
                    // size of 0 or less asks to read and gets the bytes between address and the
                    // cursor left by earlier transfers. This must run before the reposition below,
                    // which would make the read answer 0.
                    int availableSize = size > 0 ? sectionBuffer.capacity() - address : sectionBuffer.position() - address;

                    // A negative address or one beyond the capacity makes position throw
                    // IllegalArgumentException.
                    sectionBuffer.position(address);

                    responseData = new byte[15];
                    responseData[0] = request[0];
                    responseData[1] = request[1];
                    responseData[2] = request[2];
                    responseData[3] = request[3];
                    responseData[4] = request[4];
                    responseData[5] = request[5];
                    responseData[6] = request[6];
                    responseData[7] = request[7];
                    responseData[8] = request[8];
                    // The available size is written big-endian in place of the request's size
                    // field.
                    responseData[9] = (byte) (availableSize >> 24);
                    responseData[10] = (byte) (availableSize >> 16);
                    responseData[11] = (byte) (availableSize >> 8);
                    responseData[12] = (byte) (availableSize);

                    byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);
                    responseData[13] = crc[0];
                    responseData[14] = crc[1];
                } else {
                    // Groups without the transfer right, such as the loaded Guest group, get an
                    // exception reply: the function code with bit 7 set and ILLEGAL_PASSWORD.
                    responseData = new byte[5];

                    responseData[0] = request[0];
                    responseData[1] = (byte) (request[1] | 0x80);
                    responseData[2] = Modbus.ILLEGAL_PASSWORD;

                    byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                    responseData[3] = crc[0];
                    responseData[4] = crc[1];
                }
            }
            break;

            case Modbus.READWRITEBYTES_FUNCTION_CODE: {
                // POU call index from bytes 3–4; byte 2 carries the group and mode nibbles.
                short pouCallIndex = (short) ((0xFF00 & (request[3] << 8)) | (0xFF & request[4]));
                // Cast to short, so only the low 16 bits (bytes 7–8) remain, and offsets from
                // 0x8000 become negative.
                short offset = (short) ((0xFF000000 & (request[5] << 24)) | (0xFF0000 & (request[6] << 15)) | (0xFF00 & (request[7] << 8)) | (0xFF & request[8]));

                // High nibble: group id, low nibble: access mode (1 read, 2 write, 3 masked write)
                byte groupId = (byte) ((request[2] >> 4) & 0x0F);

                DeviceId device = deviceIdList.get(slaveAddress);

                // The nibble must match the Auth's current group id: 0 for DefaultAuth devices,
                // and for the AdvancedAuth device 0 before any login, the logged-in user's group
                // after one, or guest after logout or a user reload.
                if (groupId == device.getAuth().groupId()) {

                    // The entry's key is read access and its value write access, looked up by the
                    // offset as parameter number. The default group lists 0–32766; loaded groups
                    // list only what their table holds, 0–99 in the writeObjectGroups layout.
                    Map.Entry<Boolean, Boolean> parameterAccess = device.getAuth().group().getParametersAccess().get(offset);

                    byte mode = (byte) (0x0F & request[2]);

                    // A parameter the group does not list, or a masked write without write access,
                    // answers illegal data address like a read without read access.
                    if (parameterAccess != null && parameterAccess.getKey() && (mode != 0x03 || parameterAccess.getValue())) {
                        // Modes other than 1, 2 and 3 reach default and throw
                        // IllegalArgumentException out of writeBytes instead of producing a reply.
                        switch (mode) {
                            case 0x01: {

                                // Unsigned here, so 0–255 bytes.
                                int byteCount = request[9] & 0xFF;

                                // 10 echoed header bytes, the data and 2 CRC bytes.
                                responseData = new byte[12 + byteCount];
                                responseData[0] = request[0];
                                responseData[1] = request[1];
                                responseData[2] = request[2];
                                responseData[3] = request[3];
                                responseData[4] = request[4];
                                responseData[5] = request[5];
                                responseData[6] = request[6];
                                responseData[7] = request[7];
                                responseData[8] = request[8];
                                responseData[9] = request[9];

                                byte[] data = new byte[byteCount];
                                // Example: index 1 and offset 16 read from byte 1024 + 16 = 1040.
                                dataAccess.position(pouCallTable.get(pouCallIndex) + offset).get(data);
                                System.arraycopy(data, 0, responseData, 10, data.length);

                                byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);
                                responseData[data.length + 10] = crc[0];
                                responseData[data.length + 11] = crc[1];
                            }
                            break;

                            case 0x02: {

                                // Write access is checked again here; read access was already
                                // required above, so a write-only parameter is refused before this
                                // point.
                                if (parameterAccess.getValue()) {
                                    int byteCount = request[9] & 0xFF;

                                    byte[] data = new byte[byteCount];
                                    // Data follows the count at byte 10; the reply echoes bytes
                                    // 0–9 without the data.
                                    System.arraycopy(request, 10, data, 0, data.length);

                                    responseData = new byte[12];
                                    responseData[0] = request[0];
                                    responseData[1] = request[1];
                                    responseData[2] = request[2];
                                    responseData[3] = request[3];
                                    responseData[4] = request[4];
                                    responseData[5] = request[5];
                                    responseData[6] = request[6];
                                    responseData[7] = request[7];
                                    responseData[8] = request[8];
                                    responseData[9] = request[9];

                                    dataAccess.position(pouCallTable.get(pouCallIndex) + offset).put(data);

                                    byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);
                                    responseData[10] = crc[0];
                                    responseData[11] = crc[1];
                                } else {
                                    responseData = new byte[5];

                                    responseData[0] = request[0];
                                    responseData[1] = (byte) (request[1] | 0x80);
                                    responseData[2] = Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE;

                                    byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                                    responseData[3] = crc[0];
                                    responseData[4] = crc[1];
                                }

                            }
                            break;

                            case 0x03: {

                                // Single-byte masks at bytes 9 and 10; one byte of dataAccess
                                // changes.
                                byte andMask = request[9];
                                byte orMask = request[10];

                                byte actualValue = dataAccess.position(pouCallTable.get(pouCallIndex) + offset).get();

                                // OR first, then AND: old 0x0F with OR mask 0xF0 and AND mask 0x3C
                                // gives 0xFF, then 0x3C; a bit cleared in the AND mask ends up 0
                                // whatever the OR mask says.
                                actualValue = (byte) (orMask | actualValue);
                                actualValue = (byte) (andMask & actualValue);

                                // The position is set again because the get above advanced it.
                                dataAccess.position(pouCallTable.get(pouCallIndex) + offset).put(actualValue);

                                responseData = new byte[12];
                                responseData[0] = request[0];
                                responseData[1] = request[1];
                                responseData[2] = request[2];
                                responseData[3] = request[3];
                                responseData[4] = request[4];
                                responseData[5] = request[5];
                                responseData[6] = request[6];
                                responseData[7] = request[7];
                                responseData[8] = request[8];
                                responseData[9] = request[9];

                                byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);
                                responseData[10] = crc[0];
                                responseData[11] = crc[1];
                            }
                            break;

                            default:
                                throw new IllegalArgumentException("Illegal mode selected!");
                        }
                    } else {
                        // An unlisted parameter or a missing right gives an exception reply with
                        // ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE.
                        responseData = new byte[5];

                        responseData[0] = request[0];
                        responseData[1] = (byte) (request[1] | 0x80);
                        responseData[2] = Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE;

                        byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                        responseData[3] = crc[0];
                        responseData[4] = crc[1];
                    }

                } else {
                    // A group nibble that differs from the current group gives an ILLEGAL_PASSWORD
                    // exception reply.
                    responseData = new byte[5];

                    responseData[0] = request[0];
                    responseData[1] = (byte) (request[1] | 0x80);
                    responseData[2] = Modbus.ILLEGAL_PASSWORD;

                    byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                    responseData[3] = crc[0];
                    responseData[4] = crc[1];
                }

            }
            break;

            case Modbus.UPDATE_CREDENTIAL_FUNCTION_CODE: {

                // Fixed layout: 32 username bytes from byte 2 and 20 password bytes from byte 34,
                // so the request needs at least 54 bytes.
                byte[] usernameData = new byte[32];
                System.arraycopy(request, 2, usernameData, 0, usernameData.length);

                byte[] passwordData = new byte[20];
                System.arraycopy(request, 2 + usernameData.length, passwordData, 0, passwordData.length);

                // Decoded with the platform charset; trim strips the zero padding because it
                // removes every character up to U+0020.
                String username = new String(usernameData);

                DeviceId device = deviceIdList.get(slaveAddress);

                // DefaultAuth accepts anything; AdvancedAuth checks the user table and its retry
                // lock-out.
                if (device.getAuth().login(username.trim(), new String(passwordData).trim())) {

                    responseData = new byte[5];

                    responseData[0] = request[0];
                    responseData[1] = request[1];
                    // On success byte 2 carries the group now in force, which READWRITEBYTES
                    // requests must then carry in the high nibble of byte 2.
                    responseData[2] = device.getAuth().groupId();

                    byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                    responseData[3] = crc[0];
                    responseData[4] = crc[1];
                } else {
                    responseData = new byte[5];

                    responseData[0] = request[0];
                    responseData[1] = (byte) (request[1] | 0x80);
                    responseData[2] = Modbus.ILLEGAL_PASSWORD;

                    byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                    responseData[3] = crc[0];
                    responseData[4] = crc[1];
                }

            }
            break;

            // Unknown function codes get the function with bit 7 set and
            // ILLEGAL_FUNCTION_EXCEPTION_CODE.
            default: {
                responseData = new byte[5];

                responseData[0] = request[0];
                responseData[1] = (byte) (request[1] | 0x80);
                responseData[2] = Modbus.ILLEGAL_FUNCTION_EXCEPTION_CODE;

                byte[] crc = CRC.calculateCRC(responseData, 0, responseData.length - 2);

                responseData[3] = crc[0];
                responseData[4] = crc[1];
            }
            break;
        }
    }

    /**
     * Copies the stored reply into buffer, which must be at least that long or arraycopy throws
     * IndexOutOfBoundsException; before any writeBytes, responseData is null and the copy throws
     * NullPointerException.
     */
    public int read(byte[] buffer) throws IOException {

        System.arraycopy(responseData, 0, buffer, 0, responseData.length);

        Logger.getLogger(VirtualDevice.class.getName()).log(Level.INFO, IntStream.range(0, responseData.length)
                .mapToObj(idx -> String.format("%02x ", responseData[idx]))
                .reduce(String::concat).get());

        // Returns the reply length, not the buffer length.
        return responseData.length;
    }

    /**
     * Pairs identity strings, stored as platform-charset bytes, with the Auth that governs this
     * slave's logins and rights; the getters return the internal arrays.
     */
    public static final class DeviceId {

        private final byte[] deviceName;
        private final byte[] deviceVersion;
        private final Auth auth;

        public DeviceId(final String deviceName, final String deviceVersion, Auth auth) {
            this.deviceName = deviceName.getBytes();
            this.deviceVersion = deviceVersion.getBytes();
            this.auth = auth;
        }

        public byte[] getDeviceName() {
            return deviceName;
        }

        public byte[] getDeviceVersion() {
            return deviceVersion;
        }

        public Auth getAuth() {
            return auth;
        }

    }

    /**
     * writeBytes uses login for credential requests, groupId for the READWRITEBYTES group check
     * and the credential reply, and group for the transfer and parameter rights.
     */
    public static interface Auth {

        public boolean login(final String username, final String password);

        byte groupId();

        GroupData group();

        void logout();

    }

    /**
     * Accepts every login and stays in group 0, with its own default group granting transfer plus
     * read and write on parameters 0–32766.
     */
    public static class DefaultAuth implements Auth {

        /**
         * Built per instance, so each DefaultAuth holds its own 32767-entry map, separate from
         * AccessControl's group 0.
         */
        private final GroupData group = GroupData.createDefaultGroup();

        @Override
        public boolean login(String username, String password) {
            return true;
        }

        @Override
        public byte groupId() {
            return 0;
        }

        @Override
        public GroupData group() {
            return group;
        }

        @Override
        public void logout() {
        }

    }

    /**
     * Inner class, so it needs an enclosing VirtualDevice; its rights come from the static
     * AccessControl tables through actualGroupId.
     */
    class AdvancedAuth implements Auth {

        /**
         * 0 selects the AccessControl DEFAULT group, with full rights, until a login or logout
         * changes it.
         */
        private byte actualGroupId = 0;

        private long attemptTime;
        private long expirationTime = System.currentTimeMillis();
        /**
         * Counts failures since the last success and sets the wait after the third failure.
         */
        private int retry;

        public AdvancedAuth() {
            attemptTime = 0;
            retry = 0;
        }

        @Override
        public boolean login(final String username, final String password) {

            boolean loginOk;

            // The password is checked before the lock-out test, but a locked-out attempt neither
            // counts as a failure nor resets the timer.
            loginOk = AccessControl.checkPassword(username, password);

            long currentTime = System.currentTimeMillis();

            // After 3 failed logins, a login is only tried once retry * 10 s have passed since the
            // last failure; until then it fails.
            if (retry < 3 || (currentTime - attemptTime) >= (retry * 10000)) {
                // Example: the third failure at time t sets retry to 3; an attempt at t + 20 s
                // fails untried, one at t + 30 s is tried, and failing again sets retry to 4, so
                // the next wait is 40 s.
                if (loginOk) {
                    // checkPassword succeeded, so the user exists and getUser is not null.
                    UserData userData = AccessControl.getUser(username);
                    actualGroupId = userData.groupId;
                    attemptTime = 0;
                    retry = 0;
                } else {
                    attemptTime = System.currentTimeMillis();
                    retry++;
                }
            } else {
                loginOk = false;
            }

            return loginOk;
        }

        @Override
        public byte groupId() {
            return actualGroupId;
        }

        /**
         * Looked up on each call, so a reloaded group table takes effect at once; an id with no
         * group gives null, and the caller's isTransfer or getParametersAccess throws
         * NullPointerException.
         */
        @Override
        public GroupData group() {
            return AccessControl.getGroup(actualGroupId);
        }

        /**
         * Drops to GUEST_ID (1), which writeObjectGroups fills as the Guest group without the
         * transfer right.
         */
        @Override
        public void logout() {
            actualGroupId = AccessControl.GUEST_ID;
        }

    }

    /**
     * Process-wide group and user tables; every VirtualDevice and AdvancedAuth reads the same
     * maps, so a reload through one device changes them for all, and nothing here is synchronized.
     */
    public static class AccessControl {

        /**
         * Group ids: 0 is the built-in default, and 1 and 2 are the first two groups
         * readObjectGroups loads, since it numbers groups from 1.
         */
        public static final byte DEFAULT = 0x00;
        public static final byte GUEST_ID = 0x01;
        public static final byte ADMIN_ID = 0x02;

        /**
         * Username to record; empty until readObjectUsers runs, and later loads replace entries
         * but never remove them.
         */
        private static final Map<String, UserData> userMap;

        /**
         * Id 0 is set once in the static block; readObjectGroups writes ids from 1 upward.
         */
        private static final Map<Byte, GroupData> groupsMap = new HashMap<>();

        static {
            groupsMap.put(DEFAULT, GroupData.createDefaultGroup());
            userMap = new HashMap<>();
        }

        private static GroupData getGroup(byte id) {
            return groupsMap.get(id);
        }

        private static UserData getUser(String username) {
            return userMap.get(username);
        }

        /**
         * An unknown username is just a failed check.
         */
        private static boolean checkPassword(String username, String password) {
            UserData userData = userMap.get(username);
            return userData != null && userData.password.equals(password);
        }

        /**
         * Little-endian layout: a short group count n and a short parameter count p, then n + 2
         * group records, each a 12-byte name, a 4-byte permission word and p entries of area byte,
         * parameter short and permission byte. With n = 1 and p = 100 that is three 416-byte
         * records after the 4-byte header, 1252 bytes.
         */
        public static void readObjectGroups(InputStream input) throws IOException {

            // available() on a ByteArrayInputStream is the whole remaining array, and one read
            // fills the buffer for that stream type.
            ByteBuffer buffer = ByteBuffer.allocate(input.available());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            input.read(buffer.array());

            buffer.rewind();

            short groupsLength = buffer.getShort();
            short parametersLength = buffer.getShort();

            // The byte counter runs over ids 1 to n + 2.
            for (byte group = 0x01; group <= 2 + groupsLength; group++) {

                byte[] groupName = new byte[12];
                buffer.get(groupName);

                // Only bit 0 is used, as the transfer right.
                int groupPermission = buffer.getInt();

                Map<Short, Map.Entry<Boolean, Boolean>> parametersAccess = new HashMap<>();

                for (int index = 0; index < parametersLength; index++) {

                    // The area byte is read to keep the record aligned but is not stored.
                    byte area = buffer.get();

                    short parameter = buffer.getShort();

                    byte permissions = buffer.get();
                    // Bit 1 (0x02) becomes read access and bit 0 (0x01) write access: 0x02 is
                    // read-only, 0x03 read and write, 0x01 write-only, 0x00 none; a repeated
                    // parameter keeps its last entry.
                    parametersAccess.put(parameter, new AbstractMap.SimpleEntry<>((permissions & 0x02) > 0, (permissions & 0x01) > 0));
                }

                // The name is decoded and trimmed of zero padding, and the group replaces any
                // earlier one with the same id.
                addGroup(new String(groupName).trim(), (groupPermission & 0x01) > 0, parametersAccess, group);
            }
        }

        private static byte addGroup(final String groupName, boolean transfer, final Map<Short, Map.Entry<Boolean, Boolean>> parametersAccess, byte groupId) {
            groupsMap.put(groupId, new GroupData(groupName, transfer, parametersAccess));
            return groupId;
        }

        /**
         * Little-endian layout: an int user count, then per user 32 name bytes, 20 password bytes,
         * an int pin and an int group id, 60 bytes each; a count larger than the data throws
         * BufferUnderflowException.
         */
        public static void readObjectUsers(InputStream input) throws IOException {

            ByteBuffer buffer = ByteBuffer.allocate(input.available());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            input.read(buffer.array());

            buffer.rewind();

            int usersCount = buffer.getInt();

            for (int user = 0; user < usersCount; user++) {
                byte[] username = new byte[32];
                buffer.get(username);

                byte[] password = new byte[20];
                buffer.get(password);

                int pin = buffer.getInt();
                int group = buffer.getInt();

                // Only the low byte of the group id is kept.
                addUser(new String(username).trim(), new String(password).trim(), pin, (byte) group);
            }

        }

        private static UserData addUser(final String username, final String password, int pin, byte group) {

            UserData userData = new UserData(password, pin, group);

            userMap.put(username, userData);

            return userData;
        }

    }

    /**
     * Holds one group's transfer right and its access map from parameter number to (read, write).
     */
    public static class GroupData {

        private final String groupName;
        private final boolean transfer;
        /**
         * The getters hand it out only as an unmodifiable view.
         */
        protected final Map<Short, Map.Entry<Boolean, Boolean>> parametersAccess;

        private GroupData(final String groupName, final boolean transfer, final Map<Short, Map.Entry<Boolean, Boolean>> parametersAccess) {
            this.groupName = groupName;
            this.transfer = transfer;
            this.parametersAccess = parametersAccess;
        }

        /**
         * The bound equals Short.MAX_VALUE, so the counter stops at 32767 without wrapping,
         * leaving keys 0–32766 with read and write plus the transfer right.
         */
        static GroupData createDefaultGroup() {
            final Map<Short, Map.Entry<Boolean, Boolean>> parametersAccess = new HashMap<>(MAX_MODBUS_ADDRESS);

            for (short i = 0; i < MAX_MODBUS_ADDRESS; i++) {
                parametersAccess.put(i, new AbstractMap.SimpleEntry<>(true, true));
            }

            return new GroupData("Default", true, parametersAccess);
        }

        public String getGroupName() {
            return groupName;
        }

        public boolean isTransfer() {
            return transfer;
        }

        public Map<Short, Map.Entry<Boolean, Boolean>> getParametersAccess(final byte function, final short address) {
            return Collections.unmodifiableMap(parametersAccess);
        }

        public Map<Short, Map.Entry<Boolean, Boolean>> getParametersAccess() {
            return Collections.unmodifiableMap(parametersAccess);
        }
    }

    /**
     * Record built by readObjectUsers; AdvancedAuth reads password through checkPassword and
     * groupId after a successful login.
     */
    public static final class UserData {

        private final String password;
        private final int pin;
        private final byte groupId;

        public UserData(String password, int pin, byte groupId) {
            this.password = password;
            this.pin = pin;
            this.groupId = groupId;
        }

        public byte getGroupId() {
            return groupId;
        }

    }

    public static byte[] ACCESS_CONTROL_SECTION
            = {
                (byte) 2,
                (byte) 0, (byte) 100,
                (byte) 0, (byte) 71, (byte) 117, (byte) 101, (byte) 115, (byte) 116, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 1, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 2, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 3, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 4, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 5, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 6, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 7, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 8, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 9, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 10, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 11, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 12, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 13, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 14, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 15, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 16, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 17, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 18, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 19, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 20, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 21, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 22, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 23, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 24, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 25, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 26, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 27, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 28, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 29, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 30, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 31, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 32, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 33, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 34, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 35, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 36, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 37, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 38, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 39, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 40, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 41, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 42, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 43, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 44, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 45, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 46, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 47, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 48, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 49, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 50, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 51, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 52, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 53, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 54, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 55, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 56, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 57, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 58, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 59, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 60, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 61, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 62, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 63, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 64, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 65, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 66, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 67, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 68, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 69, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 70, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 71, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 72, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 73, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 74, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 75, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 76, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 77, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 78, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 79, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 80, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 81, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 82, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 83, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 84, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 85, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 86, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 87, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 88, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 89, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 90, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 91, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 92, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 93, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 94, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 95, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 96, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 97, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 98, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 99, (byte) 0, (byte) 0,
                (byte) 2,
                (byte) 65, (byte) 100, (byte) 109, (byte) 105, (byte) 110, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 1,
                (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 1, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 2, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 3, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 4, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 5, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 6, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 7, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 8, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 9, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 10, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 11, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 12, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 13, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 14, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 15, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 16, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 17, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 18, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 19, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 20, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 21, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 22, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 23, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 24, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 25, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 26, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 27, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 28, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 29, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 30, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 31, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 32, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 33, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 34, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 35, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 36, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 37, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 38, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 39, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 40, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 41, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 42, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 43, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 44, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 45, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 46, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 47, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 48, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 49, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 50, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 51, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 52, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 53, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 54, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 55, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 56, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 57, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 58, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 59, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 60, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 61, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 62, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 63, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 64, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 65, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 66, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 67, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 68, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 69, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 70, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 71, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 72, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 73, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 74, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 75, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 76, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 77, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 78, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 79, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 80, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 81, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 82, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 83, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 84, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 85, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 86, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 87, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 88, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 89, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 90, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 91, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 92, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 93, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 94, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 95, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 96, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 97, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 98, (byte) 0, (byte) 0,
                (byte) 3,
                (byte) 99, (byte) 0, (byte) 0,
                (byte) 3
            };

    /**
     * Writes the three-group table in the layout readObjectGroups parses: Guest with read-only
     * parameters and no transfer, Admin with read and write plus transfer, and Developer with
     * transfer and a permission byte taken from each parameter number.
     */
    public static void writeObjectGroups(OutputStream output) throws IOException {

        // A count of 1 still makes readObjectGroups read three records, since it loops up to count
        // + 2.
        short groupsLength = 0x01;
        short parametersLength = 100;

        // 4 header bytes + 3 groups × (12 name + 4 permission + 100 × 4 entry bytes) = 4 + 3 × 416
        // = 1252, exactly what is written.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 3 * (16 + 4 * parametersLength));
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(groupsLength);
        buffer.putShort(parametersLength);

        // Names are zero-padded to 12 bytes, which readObjectGroups trims away.
        byte[] group = new byte[12];
        byte[] groupName = "Guest".getBytes();
        System.arraycopy(groupName, 0, group, 0, groupName.length);
        buffer.put(group);

        // 0 clears bit 0, so the Guest group has no transfer right and its exchange-mode requests
        // are refused.
        int groupPermission = 0x00;
        buffer.putInt(groupPermission);

        for (short i = 0; i < parametersLength; i++) {
            buffer.put((byte) 0);

            buffer.putShort(i);

            // 0x02 sets only the read bit.
            buffer.put((byte) 0x02);
        }

        group = new byte[12];
        groupName = "Admin".getBytes();
        System.arraycopy(groupName, 0, group, 0, groupName.length);
        buffer.put(group);

        groupPermission = 0x01;
        buffer.putInt(groupPermission);

        for (short i = 0; i < parametersLength; i++) {
            buffer.put((byte) 0);

            buffer.putShort(i);

            // 0x03 grants read and write.
            buffer.put((byte) 0x03);
        }

        group = new byte[12];
        groupName = "Developer".getBytes();
        System.arraycopy(groupName, 0, group, 0, groupName.length);
        buffer.put(group);

        groupPermission = 0x01;
        buffer.putInt(groupPermission);

        for (short i = 0; i < parametersLength; i++) {
            buffer.put((byte) 0);

            buffer.putShort(i);

            // The low byte of i is the permission, so the low two bits cycle: parameter 4 gets
            // none, 5 write-only, 6 read-only and 7 read and write; READWRITEBYTES refuses
            // write-only parameters because it requires read first.
            buffer.put((byte) i);
        }

        // array() returns the whole backing array whatever the position, and the buffer is exactly
        // full, so all 1252 bytes are written.
        buffer.rewind();

        output.write(buffer.array());

    }

}

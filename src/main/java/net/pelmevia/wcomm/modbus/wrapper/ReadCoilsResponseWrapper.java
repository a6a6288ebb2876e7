package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.util.Util;

public class ReadCoilsResponseWrapper extends ModbusPDU {

    /**
     * Creates a Read Coils response PDU.
     * <br><br>
     * This function code is used to read from 1 to 2000 contiguous status of
     * coils in a remote device. The Request PDU specifies the starting address, ie. the
     * address of the first coil specified, and the number of coils. In the PDU
     * Coils are addressed starting at zero. Therefore coils numbered 1-16 are
     * addresses as 0-15.
     * <br><br>
     * The coils in the response message are packed as one coil per bit of the
     * data field. Status is indicated as 1= ON and 0= OFF. The LSB of the
     * first data byte contains the output addressed in the query. The other coils follow
     * toward the high order end of this byte, and from low order to high order
     * in subsequent bytes.  If the returned output quantity is not a multiple of
     * eight, the remaining bits in the final data byte will be padded
     * with zeros (toward the high order end of the byte).
     * The Byte Count field specifies the quantity of complete bytes of data.
     *
     * @param startingAddress the address of the first coil to be read.
     * @param quantityOfCoils the total number of coils requested.
     * @param coils the list of coils
     */
    public ReadCoilsResponseWrapper(short startingAddress, short quantityOfCoils, boolean[] coils){
        // Each short is split into its two-byte form so that both constructors share a single
        // validation and packing path.
        this(Util.splitWord(startingAddress),Util.splitWord(quantityOfCoils),coils);
    }

    /**
     * Creates a Read Coils response PDU.
     * <br><br>
     * This function code is used to read from 1 to 2000 contiguous status of
     * coils in a remote device. The Request PDU specifies the starting address, ie. the
     * address of the first coil specified, and the number of coils. In the PDU
     * Coils are addressed starting at zero. Therefore coils numbered 1-16 are
     * addresses as 0-15.
     * <br><br>
     * The coils in the response message are packed as one coil per bit of the
     * data field. Status is indicated as 1= ON and 0= OFF. The LSB of the
     * first data byte contains the output addressed in the query. The other coils follow
     * toward the high order end of this byte, and from low order to high order
     * in subsequent bytes.  If the returned output quantity is not a multiple of
     * eight, the remaining bits in the final data byte will be padded
     * with zeros (toward the high order end of the byte).
     * The Byte Count field specifies the quantity of complete bytes of data.
     *
     * @param startingAddress the address of the first coil to be read.
     * @param quantityOfCoils the total number of coils requested.
     * @param coils the list of coils
     */
    public ReadCoilsResponseWrapper(byte[] startingAddress, byte[] quantityOfCoils, boolean[] coils) {
        // function code 1: Read Coils
        super(Modbus.READ_COILS_FUNCTION_CODE);

        // The address and quantity are decoded from their byte form before any range check is made
        // against the coil table.
        int intStartingAddress = (new Register(startingAddress)).intValue();
        int intQuantityOfCoils = (new Register(quantityOfCoils)).intValue();
        // A quantity of 0 or above 2000 yields only an exception PDU with code 3, and no coil data
        // is packed.
        if ((intQuantityOfCoils < 1) || (intQuantityOfCoils > 2000)) {
            // exception code 3: illegal data value
            m_pdu = new ModbusExceptionResponsePDU(Modbus.READ_COILS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE).getBytes();
            return;
        }
        // The requested window must lie fully inside the coil array. For example, start 10 with
        // quantity 5 needs at least 15 coils.
        if (intStartingAddress + intQuantityOfCoils > coils.length) {
            // exception code 2: illegal data address
            m_pdu = new ModbusExceptionResponsePDU(Modbus.READ_COILS_FUNCTION_CODE, Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE).getBytes();
            return;
        }

        // The requested window is copied out, so that index 0 here is the coil at the starting
        // address.
        boolean coilStatusBits[] = new boolean[intQuantityOfCoils];
        int intCoilIndex = intStartingAddress;
        for (int i = 0; i < coilStatusBits.length; i++, intCoilIndex++) {
            coilStatusBits[i] = coils[intCoilIndex];
        }

        int intByteCount;
        // This is a ceiling division of coils into bytes. For example, 10 coils need 2 bytes and
        // 16 coils also need 2 bytes.
        if (intQuantityOfCoils % 8 != 0) {
            intByteCount = intQuantityOfCoils / 8 + 1;
        } else {
            intByteCount = intQuantityOfCoils / 8;
        }
        byte[] coilStatus = new byte[intByteCount];
        // Bits beyond the quantity must stay zero, because the final byte is padded with zeros
        // toward its high end.
        Arrays.fill(coilStatus, (byte) 0);
        for (int i = 0; i < coilStatusBits.length; i++) {
            int intCoilStatus = (coilStatusBits[i])?0x01:0x00;
            // Coil i goes to bit i%8 of byte i/8, counting from the LSB. For example, coil 9 sets
            // bit 1 of byte 1.
            int intByteCoilIndex = i % 8;
            int intByteIndex = i / 8;
            byte byteStatus = coilStatus[intByteIndex];
            byteStatus |= (0xff & (intCoilStatus << intByteCoilIndex));
            coilStatus[intByteIndex] = byteStatus;
        }
        createResponsePDU(coilStatus);
    }

    /**
     * The caller supplies coil bytes that are already packed, and this constructor does no range
     * validation on them.
     */
    public ReadCoilsResponseWrapper(byte[] coilStatus){
        super(Modbus.READ_COILS_FUNCTION_CODE);
        createResponsePDU(coilStatus);
    }

    /**
     * The layout is function code, byte count, then the packed coil bytes. The count is cast to a
     * byte, so it is exact only up to 255 data bytes.
     */
    private void createResponsePDU(byte[] coilStatus) {
        m_pdu = new byte[2 + coilStatus.length];
        m_pdu[0] = Modbus.READ_COILS_FUNCTION_CODE;
        m_pdu[1] = (byte) coilStatus.length;
        System.arraycopy(coilStatus, 0, m_pdu, 2, coilStatus.length);
    }
}

package net.pelmevia.wcomm.modbus;

import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Modbus register. Each register has two bytes.
 */
public class Register {

    /**
     * A char is used as an unsigned 16-bit holder, so values run from 0 to 65535 and never go
     * negative.
     */
    char charRegister = 0;

    /**
     * Constructs a new Register object from an int data.
     *
     * @param intRegister The int register data (two bytes).
     */
    public Register(int intRegister) {
        // Only the low 16 bits are kept; for example 65536 gives 0 and -1 gives 65535.
        this(Util.splitWord((short) intRegister));
    }

    /**
     * Constructs a new Register object from an byte array data.
     *
     * @param register The byte array register data.
     */
    public Register(byte[] register) {
        // Reads the first two bytes, high byte first; a shorter array throws.
        this(register[0], register[1]);
    }

    /**
     * Constructs a new Register object from two bytes.
     *
     * @param hiByte The high byte data.
     * @param lowByte The low byte data.
     */
    public Register(byte hiByte, byte lowByte) {
        // Masking with 0xFF stops sign extension, so byte 0x80 gives 128 rather than -128.
        final int firstByte = (0xFF & hiByte);
        final int secondByte = (0xFF & lowByte);
        // Big-endian: hi 0x12 and low 0x34 give 0x1234 (4660).
        charRegister = (char) ((firstByte << 8) | secondByte);
    }

    @Override
    public String toString() {
        // Prints the unsigned value, e.g. 65535 rather than -1.
        return Integer.toString(charRegister);
    }

    /**
     * Converts the object to a two bytes array data.
     *
     * @return The register converted to a two bytes array.
     */
    public byte[] toByteArray() {
        final byte[] register = new byte[2];
        // High byte first, matching the order the two-byte constructor reads.
        register[0] = (byte) ((charRegister & 0xFF00) >> 8);
        register[1] = (byte) (charRegister & 0xFF);
        return register;
    }

    /**
     * Converts the data from the register to int.
     *
     * @return The data from the register.
     */
    public int intValue() {
        // Widening a char is unsigned, so the result is always between 0 and 65535.
        return charRegister;
    }

    /**
     * Converts a short array do Register array.
     *
     * @param shortRegistersValue short data.
     * @return The short data data converted to Register array.
     */
    public static Register[] convertShortsToRegisters(short[] shortRegistersValue) {
        final Register[] registersValue = new Register[shortRegistersValue.length];
        for (int intRegisterIndex = 0; intRegisterIndex < shortRegistersValue.length; intRegisterIndex++) {
            // Negative shorts map to their unsigned value, e.g. -1 becomes 65535.
            registersValue[intRegisterIndex] = new Register(Util.splitWord(shortRegistersValue[intRegisterIndex]));
        }
        return registersValue;
    }

    /**
     * Converts an int array to Register array.
     *
     * @param intRegistersValue int data.
     * @return The int data converted to Register array.
     */
    public static Register[] convertIntsToRegisters(int[] intRegistersValue) {
        final Register[] registersValue = new Register[intRegistersValue.length];
        for (int intRegisterIndex = 0; intRegisterIndex < intRegistersValue.length; intRegisterIndex++) {
            registersValue[intRegisterIndex] = new Register(intRegistersValue[intRegisterIndex]);
        }
        return registersValue;
    }

    /**
     * Converts an array of bytes array to Register array.
     *
     * @param byteRegistersValue Bytes registers array.
     * @return The bytes registers data array converted to Register array.
     */
    public static Register[] convertByteArraysToRegisters(byte[][] byteRegistersValue) {
        final Register[] registersValue = new Register[byteRegistersValue.length];
        for (int intRegisterIndex = 0; intRegisterIndex < byteRegistersValue.length; intRegisterIndex++) {
            // Each inner array needs at least two bytes, or the constructor throws.
            registersValue[intRegisterIndex] = new Register(byteRegistersValue[intRegisterIndex]);
        }
        return registersValue;
    }

    /**
     * Converts an Register array data to int array.
     *
     * @param registersValue Register array.
     * @return The Register data array converted to int.
     */
    public static int[] convertRegistersToInts(Register[] registersValue) {
        final int[] intRegistersValue = new int[registersValue.length];
        for (int intRegisterIndex = 0; intRegisterIndex < registersValue.length; intRegisterIndex++) {
            // A null element throws a NullPointerException.
            intRegistersValue[intRegisterIndex] = registersValue[intRegisterIndex].intValue();
        }
        return intRegistersValue;
    }

    /**
     * Converts an Register array data to array of bytes array.
     *
     * @param registersValue Register array.
     * @return The bytes arrays of each register data.
     */
    public static byte[][] convertRegistersToByteArrays(Register[] registersValue) {
        // Each inner array is a new two-byte array, high byte first.
        final byte[][] byteRegistersValue = new byte[registersValue.length][];
        for (int intRegisterIndex = 0; intRegisterIndex < registersValue.length; intRegisterIndex++) {
            byteRegistersValue[intRegisterIndex] = registersValue[intRegisterIndex].toByteArray();
        }
        return byteRegistersValue;
    }

}

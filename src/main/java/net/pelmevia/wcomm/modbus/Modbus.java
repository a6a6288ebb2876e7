/*
 * Byte constants for the Modbus function and exception codes, covering the standard set and custom
 * codes above it. Interface fields are implicitly public, static and final. An exception response
 * sets bit 0x80 on the function code, so every function code here stays below 0x80. ModbusMaster
 * strips that bit and resends when the function is EXCHANGE_MODE, EXCHANGE_FILE or RUN_MODE and
 * the exception is SLAVE_DEVICE_BUSY.
 */
package net.pelmevia.wcomm.modbus;

/**
 * Modbus Protocol.
 */
public interface Modbus {
    // Function codes
    byte READ_COILS_FUNCTION_CODE = 0x01; // 1
    byte READ_DISCRETE_INPUTS_FUNCTION_CODE = 0x02; // 2
    byte READ_HOLDING_REGISTERS_FUNCTION_CODE = 0x03; // 3
    byte READ_INPUT_REGISTERS_FUNCTION_CODE = 0x04; // 4
    byte WRITE_SINGLE_COIL_FUNCTION_CODE = 0x05; // 5
    byte WRITE_SINGLE_REGISTER_FUNCTION_CODE = 0x06; // 6
    byte READ_EXCEPTION_STATUS_FUNCTION_CODE = 0x07; // 7
    byte DIAGNOSTICS_FUNCTION_CODE = 0x08; // 8
    byte GET_COMM_EVENT_COUNTER_FUNCTION_CODE = 0x0B; // 11
    byte GET_COMM_EVENT_LOG_FUNCTION_CODE = 0x0C; // 12
    byte WRITE_MULTIPLE_COILS_FUNCTION_CODE = 0x0F; // 15
    byte WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE = 0x10; // 16
    byte REPORT_SLAVE_ID_FUNCTION_CODE = 0x11; // 17
    byte READ_FILE_RECORD_FUNCTION_CODE = 0x14; // 20
    byte WRITE_FILE_RECORD_FUNCTION_CODE = 0x15; // 21
    byte MASK_WRITE_REGISTER_FUNCTION_CODE = 0x16; // 22
    byte READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE = 0x17; // 23
    byte READ_FIFO_QUEUE_FUNCTION_CODE = 0x18; // 24
    byte ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE = 0x2B; // 43
    // Function codes - custom
    byte EXCHANGE_FILE_FUNCTION_CODE = 0x42; // 66
    byte RUN_MODE_FUNCTION_CODE = 0x43; // 67
    byte PASSWORD_FUNCTION_CODE = 0x45; // 69
    byte EXCHANGE_MODE_FUNCTION_CODE = 0x47; // 71
    byte READWRITEBYTES_FUNCTION_CODE = 0x48; // 72
    byte SDCARDACCESS_FUNCTION_CODE = 0x49; // 73
    byte READ_DEVICE_LIST_FUNCTION_CODE = 0x64; // 100
    byte SUBSCRIBE_CLIENT_FUNCTION_CODE = 0x65; // 101
    byte READ_COMM_PORTS_FUNCTION_CODE = 0x66; // 102
    byte EXCHANGE_FILE_2_FUNCTION_CODE = 0x68; // 104
    byte UPDATE_CREDENTIAL_FUNCTION_CODE = 0x69; // 105
    byte READ_DEVICE_DISCOVERY_FUNCTION_CODE = 0x6A; // 106
    byte READ_JSON_OBJECT_FUNCTION_CODE = 0x6E; // 110
    // Exception codes
    byte ILLEGAL_FUNCTION_EXCEPTION_CODE = 0x01; // 1
    byte ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE = 0x02; // 2
    byte ILLEGAL_DATA_VALUE_EXCEPTION_CODE = 0x03; // 3
    byte SLAVE_DEVICE_FAILURE_EXCEPTION_CODE = 0x04; // 4
    /**
     * Same value as SLAVE_DEVICE_FAILURE_EXCEPTION_CODE, so either name matches the byte, but both
     * cannot be labels in one switch.
     */
    byte SERVER_FAILURE_EXCEPTION_CODE = 0x04; // 4
    byte ACKNOWLEDGE_EXCEPTION_CODE = 0x05; // 5
    byte SLAVE_DEVICE_BUSY_EXCEPTION_CODE = 0x06; // 6
    /**
     * Alias of SLAVE_DEVICE_BUSY_EXCEPTION_CODE, the value ModbusMaster checks before retrying;
     * either name matches the same byte.
     */
    byte SERVER_BUSY_EXCEPTION_CODE = 0x06; // 6
    byte MEMORY_PARITY_ERROR_EXCEPTION_CODE = 0x08; // 8
    byte GATEWAY_PATH_UNAVAILABLE_EXCEPTION_CODE = 0x0A; // 10
    byte GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE = 0x0B; // 11
    /**
     * MEI types carried inside ENCAPSULATED_INTERFACE_TRANSPORT requests, not exception codes, so
     * sharing values with exception codes causes no conflict.
     */
    byte CANOPEN_GENERAL_REFERENCE_MEI_TYPE = 0x0D; // 13
    byte READ_DEVICE_IDENTIFICATION_MEI_TYPE = 0x0E; // 14
    // Exception codes - custom
    byte NOT_IN_PROG_MODE_EXCEPTION_CODE = 0x20;
    byte FILE_CRC_FAILURE_EXCEPTION_CODE = 0x30;
    byte ILLEGAL_PASSWORD = 0x40;
    byte END_OF_SDCARD_READ_LIST_EXCEPTION_CODE = 0x50;
    /**
     * Values above 0x7F need the cast and are stored as negative bytes (-1 here, -2 below), so
     * compare them with bytes, not with a byte masked to an int.
     */
    byte NOT_ENOUGH_MEMORY_EXCEPTION_CODE = (byte) 0xFF;
    byte MOTOR_RUNNING_EXCEPTION_CODE = (byte) 0xFE;
    byte FLASH_MEMORY_ERROR_EXPECTION_CODE = 0x10;

}

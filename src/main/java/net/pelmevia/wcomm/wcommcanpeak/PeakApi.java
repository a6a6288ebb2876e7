package net.pelmevia.wcomm.wcommcanpeak;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA mapping of the PCANBasic library; constant values must match what the native library
 * expects.
 */
public interface PeakApi extends Library {

    /**
     * Each bit rate value is a packed register setting passed unchanged to CAN_Initialize, not a
     * speed in bits per second.
     */
    short PCAN_BAUD_1M = (short) 0x14;
    /* 1 MBit/sec */

    short PCAN_BAUD_800K = (short) 0x16;
    /* 800 kBit/sec */

    short PCAN_BAUD_500K = (short) 0x1C;
    /* 500 kBit/sec */

    short PCAN_BAUD_250K = (short) 0x011C;
    /* 250 kBit/sec */

    short PCAN_BAUD_125K = (short) 0x031C;
    /* 125 kBit/sec */

    short PCAN_BAUD_100K = (short) 0x432F;
    /* 100 kBit/sec */

    short PCAN_BAUD_95K = (short) 0xC34E;
    /* 95,238 kBit/sec */

    short PCAN_BAUD_83K = (short) 0x852B;
    /* 83,333 kBit/sec */

    short PCAN_BAUD_50K = (short) 0x472F;
    /* 50 kBit/sec */

    short PCAN_BAUD_47K = (short) 0x1414;
    /* 47,619 kBit/sec */

    short PCAN_BAUD_33K = (short) 0x8B2F;
    /* 33,333 kBit/sec */

    short PCAN_BAUD_20K = (short) 0x532F;
    /* 20 kBit/sec */

    short PCAN_BAUD_10K = (short) 0x672F;
    /* 10 kBit/sec */

    short PCAN_BAUD_5K = (short) 0x7F7F;
    /* 5 kBit/sec */

    byte PCAN_MESSAGE_STANDARD = (byte) 0x00;
    /* The PCAN message is a CAN Standard Frame (11-bit identifier) */
    byte PCAN_MESSAGE_RTR = (byte) 0x01;
    /* The PCAN message is a CAN Remote-Transfer-Request Frame */
    byte PCAN_MESSAGE_EXTENDED = (byte) 0x02;
    /* The PCAN message is a CAN Extended Frame (29-bit identifier) */
    byte PCAN_MESSAGE_FD = (byte) 0x04;
    /* The PCAN message represents a FD frame in terms of CiA Specs */
    byte PCAN_MESSAGE_BRS = (byte) 0x08;
    /* The PCAN message represents a FD bit rate switch (CAN data at a higher bit rate) */
    byte PCAN_MESSAGE_ESI = (byte) 0x10;
    /* The PCAN message represents a FD error state indicator(CAN FD transmitter was error active) */
    byte PCAN_MESSAGE_ECHO = (byte) 0x20;
    /* The PCAN message represents a PCAN Echo CAN Frame */
    byte PCAN_MESSAGE_ERRFRAME = (byte) 0x40;
    /* The PCAN message represents an error frame */
    byte PCAN_MESSAGE_STATUS = (byte) 0x80;
    /* The PCAN message represents a PCAN status message */

    byte PCAN_DEVICE_ID = (byte) 0x01;
    /* Device identifier parameter */
    byte PCAN_5VOLTS_POWER = (byte) 0x02;
    /* Power on External 5V on D-Sub pins 9 or 4, depending on the hardware revision */
    byte PCAN_RECEIVE_EVENT = (byte) 0x03;
    /* Use of an Event to minimize CAN Read calls */
    byte PCAN_MESSAGE_FILTER = (byte) 0x04;
    /* Filter CAN messages on PCAN-USB */
    byte PCAN_API_VERSION = (byte) 0x05;
    /**
     * PCAN_API_VERSION and PCAN_CHANNEL_VERSION share the comment that follows.
     */
    byte PCAN_CHANNEL_VERSION = (byte) 0x06;
    /* API version, API driver version and API channel version (Read only) */
    byte PCAN_BUSOFF_AUTORESET = (byte) 0x07;
    /* Automatic Bus-Off-End management */
    byte PCAN_LISTEN_ONLY = (byte) 0x08;
    /* Listen-only mode activation */
    byte PCAN_LOG_LOCATION = (byte) 0x09;
    /**
     * PCAN_LOG_LOCATION through PCAN_LOG_TEXT share the comment that follows.
     */
    byte PCAN_LOG_STATUS = (byte) 0x0A;
    byte PCAN_LOG_CONFIGURE = (byte) 0x0B;
    byte PCAN_LOG_TEXT = (byte) 0x0C;
    /* Log configuration parameters (Log path, file size, etc.); Log status (ON/OFF), Log Info */
    byte PCAN_CHANNEL_CONDITION = (byte) 0x0D;
    /* Availability status of a PCAN channel */
    byte PCAN_HARDWARE_NAME = (byte) 0x0E;
    /* PCAN hardware name */
    byte PCAN_RECEIVE_STATUS = (byte) 0x0F;
    /* Message reception status of a PCAN-Channel */
    byte PCAN_CONTROLLER_NUMBER = (byte) 0x10;
    /* CAN-Controller number of a PCAN-Channel */
    byte PCAN_TRACE_LOCATION = (byte) 0x11;
    /**
     * PCAN_TRACE_LOCATION through PCAN_TRACE_CONFIGURE share the comment that follows.
     */
    byte PCAN_TRACE_STATUS = (byte) 0x12;
    byte PCAN_TRACE_SIZE = (byte) 0x13;
    byte PCAN_TRACE_CONFIGURE = (byte) 0x14;
    /* Configuration settings of traced data (File path, size, etc.); Trace status (ON/OFF); Configure filter; Trace file size; Trace file location */
    byte PCAN_CHANNEL_IDENTIFYING = (byte) 0x15;
    /* Visual identification of a PCAN-USB hardware by blinking LEDs */
    byte PCAN_CHANNEL_FEATURES = (byte) 0x16;
    /* Gets the features available on the channel (Flexible Data Rate, etc.) */
    byte PCAN_BITRATE_ADAPTING = (byte) 0x17;
    /* Represents whether another bit rate has been found in listen-only mode */
    byte PCAN_BITRATE_INFO = (byte) 0x18;
    /* Represents the bit rate as a string */
    byte PCAN_BITRATE_INFO_FD = (byte) 0x19;
    /* Represents a Flexible Data Rate bit rate as a string */
    byte PCAN_BUSSPEED_NOMINAL = (byte) 0x1A;
    /* Represents the nominal bit rate as a literal */
    byte PCAN_BUSSPEED_DATA = (byte) 0x1B;
    /* Represents the data bit rate as a literal */
    byte PCAN_IP_ADDRESS = (byte) 0x1C;
    /* Represents the IP address as a string */
    byte PCAN_LAN_SERVICE_STATUS = (byte) 0x1D;
    /* Represents the LAN service status as a string */
    byte PCAN_ALLOW_STATUS_FRAMES = (byte) 0x1E;
    /**
     * PCAN_ALLOW_STATUS_FRAMES through PCAN_ALLOW_ERROR_FRAMES share the comment that follows.
     */
    byte PCAN_ALLOW_RTR_FRAMES = (byte) 0x1F;
    byte PCAN_ALLOW_ERROR_FRAMES = (byte) 0x20;
    /* Enable or disable reception of Status/RTR/Error frames */
    byte PCAN_INTERFRAME_DELAY = (byte) 0x21;
    /* Delay between two CAN frames */
    byte PCAN_ACCEPTANCE_FILTER_11BIT = (byte) 0x22;
    /**
     * Both acceptance filter parameters share the comment that follows.
     */
    byte PCAN_ACCEPTANCE_FILTER_29BIT = (byte) 0x23;
    /* Adds a new Acceptance Filter (or a range) for 11/29-bit CAN IDs */
    byte PCAN_IO_DIGITAL_CONFIGURATION = (byte) 0x24;
    /* Input/Output digital configuration of a PCAN-USB Pro */
    byte PCAN_IO_DIGITAL_VALUE = (byte) 0x25;
    /* Digital Input/Output value of a PCAN-USB Pro */
    byte PCAN_IO_DIGITAL_SET = (byte) 0x26;
    /* Digital Input/Output set values of a PCAN-USB Pro */
    byte PCAN_IO_DIGITAL_CLEAR = (byte) 0x27;
    /* Digital Input/Output clear values of a PCAN-USB Pro */
    byte PCAN_IO_ANALOG_VALUE = (byte) 0x28;
    /* Analog Input values of a PCAN-USB Pro */
    byte PCAN_FIRMWARE_VERSION = (byte) 0x29;
    /* Version of the firmware */
    byte PCAN_ATTACHED_CHANNELS_COUNT = (byte) 0x2A;
    /* Number of Attached PCAN-USB hardware */
    byte PCAN_ATTACHED_CHANNELS = (byte) 0x2B;
    /* Information on all attached PCAN-USB hardware */
    byte PCAN_ALLOW_ECHO_FRAMES = (byte) 0x2C;
    /* Enable or disable reception of echo frames */
    byte PCAN_DEVICE_PART_NUMBER = (byte) 0x2D;
    /* Represents the device/module part number */

    @Structure.FieldOrder({"ID", "MSGTYPE", "LEN", "DATA"})
    public class TPCANMsg extends Structure {

        public static class ByReference extends TPCANMsg implements Structure.ByReference {

        }

        public TPCANMsg() {
            super();
            // Packing is disabled so the structure is 4 + 1 + 1 + 8 = 14 bytes with no padding;
            // field order and sizes must match the native message layout.
            setAlignType(ALIGN_NONE);
        }

        public int ID;
        public byte MSGTYPE;
        public byte LEN;
        // DATA must stay exactly 8 bytes, since the native side writes and reads a fixed 8-byte
        // array.
        public byte[] DATA = new byte[8];
    }

    int PCAN_ERROR_OK = 0;

    /**
     * Any status other than PCAN_ERROR_OK counts as failure in CanPeak, which uses this value for
     * errors it detects itself.
     */
    int PCAN_ERROR_UNKNOWN = 0x10000;

    /**
     * The hardware name buffer is allocated at this size and the same length is passed to
     * CAN_GetValue.
     */
    int MAX_LENGTH_HARDWARE_NAME = 33;

    int CAN_Initialize(short channel, short baudRate);

    /**
     * Methods declaring LastErrorException make JNA check the thread's last error and throw when
     * it is set.
     */
    int CAN_Write(short channel, TPCANMsg message) throws LastErrorException;

    int CAN_Read(short channel, TPCANMsg message, long timestamp) throws LastErrorException;

    int CAN_Uninitialize(short channel) throws LastErrorException;

    int CAN_GetValue(short channel, byte parameter, Pointer value, int length);

    /**
     * index is the 1-based bus number used by callers; address is the channel handle given to the
     * library, and addresses jump after BUS8 so the two cannot be derived from each other.
     */
    enum PCAN_USB {
        BUS1(1, (short) 0x51), // PCAN_USBBUS1 81
        BUS2(2, (short) 0x52), // PCAN_USBBUS2 82
        BUS3(3, (short) 0x53), // PCAN_USBBUS3 83
        BUS4(4, (short) 0x54), // PCAN_USBBUS4 84
        BUS5(5, (short) 0x55), // PCAN_USBBUS5 85
        BUS6(6, (short) 0x56), // PCAN_USBBUS6 86
        BUS7(7, (short) 0x57), // PCAN_USBBUS7 87
        BUS8(8, (short) 0x58), // PCAN_USBBUS8 88
        /**
         * From here on the address is no longer index plus 0x50, so lookups must go through the
         * enum.
         */
        BUS9(9, (short) 0x509), // PCAN_USBBUS9 1289
        BUS10(10, (short) 0x50A), // PCAN_USBBUS10 1290
        BUS11(11, (short) 0x50B), // PCAN_USBBUS11 1291
        BUS12(12, (short) 0x50C), // PCAN_USBBUS12 1292
        BUS13(13, (short) 0x50D), // PCAN_USBBUS13 1293
        BUS14(14, (short) 0x50E), // PCAN_USBBUS14 1294
        BUS15(15, (short) 0x50F), // PCAN_USBBUS15 1295
        BUS16(16, (short) 0x510); // PCAN_USBBUS16 1296

        private final int index;
        private final short address;

        private PCAN_USB(int index, short address) {
            this.index = index;
            this.address = address;
        }

        public int getIndex() {
            return index;
        }

        public short getAddress() {
            return address;
        }
    }
}

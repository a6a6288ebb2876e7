package net.pelmevia.wcomm.wcommcankorlan;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Structure;

/**
 * JNA mapping of the usb2can native library; method names and argument types must match its
 * exports exactly. Declaring LastErrorException makes JNA check the native last-error value after
 * each call.
 */
public interface KorlanApi extends Library {

    /**
     * Every Canal call returns one of these codes; only CANAL_ERROR_SUCCESS means the call worked.
     */
    int CANAL_ERROR_SUCCESS = 0x00000000;   // All is OK
    int CANAL_ERROR_BAUDRATE = 0x00000001;   // Baudrate error
    int CANAL_ERROR_BUS_OFF = 0x00000002;   // Bus off error
    int CANAL_ERROR_BUS_PASSIVE = 0x00000003;   // Bus Passive error
    int CANAL_ERROR_BUS_WARNING = 0x00000004;   // Bus warning error
    int CANAL_ERROR_CAN_ID = 0x00000005;   // Invalid can id
    int CANAL_ERROR_CAN_MESSAGE = 0x00000006;   // Invalid can message
    int CANAL_ERROR_CHANNEL = 0x00000007;   // Invalid channel number
    int CANAL_ERROR_FIFO_EMPTY = 0x00000008;   // FIFO is empty
    int CANAL_ERROR_FIFO_FULL = 0x00000009;   // FIFO is full
    int CANAL_ERROR_FIFO_SIZE = 0x0000000A;   // FIFO size error
    int CANAL_ERROR_FIFO_WAIT = 0x0000000B;   // FIFO wait error
    int CANAL_ERROR_GENERIC = 0x0000000C;   // Generic error
    int CANAL_ERROR_HARDWARE = 0x0000000D;   // Chip hardware error
    int CANAL_ERROR_INIT_FAIL = 0x0000000E;   // Init() Failed
    int CANAL_ERROR_INIT_MISSING = 0x0000000F;   // Init() was not called
    int CANAL_ERROR_INIT_READY = 0x00000010;   // Init() called twice
    int CANAL_ERROR_NOT_SUPPORTED = 0x00000011;   // Not supported
    int CANAL_ERROR_OVERRUN = 0x00000012;   // Message overrun error
    int CANAL_ERROR_RCV_EMPTY = 0x00000013;   // Message read when input queue is empty
    int CANAL_ERROR_REGISTER = 0x00000014;   // Can not set register
    int CANAL_ERROR_TRM_FULL = 0x00000015;   // Message write when output queue is full
    int CANAL_ERROR_ERRFRM_STUFF = 0x00000016;   // Error frame - stuff
    int CANAL_ERROR_ERRFRM_FORM = 0x00000017;   // Error frame - form
    int CANAL_ERROR_ERRFRM_ACK = 0x00000018;   // Error frame - Ack
    int CANAL_ERROR_ERRFRM_BIT1 = 0x00000019;   // Error frame - Bit recessive
    int CANAL_ERROR_ERRFRM_BIT0 = 0x0000001A;   // Error frame - Bit dominant
    int CANAL_ERROR_ERRFRM_CRC = 0x0000001B;   // Error frame - CRC
    int CANAL_ERROR_LIBRARY = 0x0000001C;   // Unable to load library
    int CANAL_ERROR_PROCADDRESS = 0x0000001D;   // Unable get library proc address
    int CANAL_ERROR_ONLY_ONE_INSTANCE = 0x0000001E;   // Only one instance allowed
    int CANAL_ERROR_SUB_DRIVER = 0x0000001F;   // Problem with sub driver call
    int CANAL_ERROR_TIMEOUT = 0x00000020;   // Blocking call timeout

    int CANAL_ERROR_NOT_OPEN = 0x00000021;    // Device not open
    int CANAL_ERROR_PARAMETER = 0x00000022;    // One or more parameters is invalid
    int CANAL_ERROR_MEMORY = 0x00000023;    // Memory problem
    int CANAL_ERROR_INTERNAL = 0x00000024;    // Some kind of internal program error
    int CANAL_ERROR_COMMUNICATION = 0x00000025;    // Some kind of communication error

    /**
     * These are bit masks for CANALMSG.flags and can be combined, e.g. SEND with EXTENDED gives
     * 0x80000001.
     */
    int CANAL_IDFLAG_STANDARD = 0x00000000; // Standard frame
    int CANAL_IDFLAG_EXTENDED = 0x00000001; // Extended frame
    int CANAL_IDFLAG_RTR = 0x00000002;
    int CANAL_IDFLAG_STATUS = 0x00000004;
    /**
     * This value is Integer.MIN_VALUE in Java, so negating it leaves it unchanged.
     */
    int CANAL_IDFLAG_SEND = 0x80000000;


    /*!
       CANAL message structure (used both for receive and send)
    */
    @Structure.FieldOrder({"flags", "obid", "id", "count", "data", "timestamp"})
    class CANALMSG extends Structure {


        public int flags; // Frame flags
        public int obid; // Internal (os spec) ID for driver layer
        public int id; // An identifier

        // The driver expects a single byte here, so count must stay between 0 and 8.
        public byte count; // Number of data bytes
        // JNA sizes the struct from this array, so it must stay exactly 8 bytes long and must not
        // be replaced with an array of another length.
        public byte[] data = new byte[8];    // Data bytes
        public int timestamp; // Relative time-stamp in microseconds
        // can be 0 if not used

        public CANALMSG() {
            super();
            // Packed layout with no padding between fields; removing this shifts data and
            // timestamp after the one-byte count.
            setAlignType(ALIGN_NONE);
        }

        public static class ByReference extends CANALMSG implements Structure.ByReference {
        }

    }

    /**
     * Seven packed 32-bit counters filled by CanalGetStatistics; the field order must follow the
     * native layout.
     */
    @Structure.FieldOrder({"cntReceiveFrames", "cntTransmittFrames", "cntReceiveData", "cntTransmittData", "cntOverruns", "cntBusWarnings", "cntBusOff"})
    class CANALSTATISTICS extends Structure {

        public int cntReceiveFrames;   // # of receive frames
        public int cntTransmittFrames; // # of transmitted frames
        public int cntReceiveData;         // # of received data bytes
        public int cntTransmittData;   // # of transmitted data bytes
        public int cntOverruns;            // # of overruns
        public int cntBusWarnings;     // # of bus warnings
        public int cntBusOff;          // # of bus off's

        public CANALSTATISTICS() {
            super();
            setAlignType(ALIGN_NONE);
        }

        public static class ByReference extends CANALSTATISTICS implements Structure.ByReference {
        }

    }

    /**
     * A single 32-bit status word filled by CanalGetStatus.
     */
    @Structure.FieldOrder("channel_status")
    class CANALSTATUS extends Structure {

        public int channel_status; // Current Status register

        public CANALSTATUS() {
            super();
            setAlignType(ALIGN_NONE);
        }

        public static class ByReference extends CANALSTATUS implements Structure.ByReference {
        }

    }

    /*!
       Opens the CAN channel with the given configuration string and flags.

       @return     Handle of the opened channel. Zero is returned on error.
    */
    int CanalOpen(String configString, int flags) throws LastErrorException;

    /*!
       Closes the channel belonging to the given handle.
    */
    int CanalClose(int handle) throws LastErrorException;

    /*!
       Sets the acceptance mask of the channel.

       @return    CANAL_ERROR_SUCCESS on success, an error code otherwise
    */
    int CanalSetMask(int handle, int mask) throws LastErrorException;

    /*!
       Sends a CAN message.

       @return    CANAL_ERROR_SUCCESS on success, an error code otherwise
    */
    int CanalSend(int handle, CANALMSG.ByReference pMsg) throws LastErrorException;

    /**
     * Like CanalSend, but waits up to timeout for room in the output queue.
     */
    int CanalBlockingSend(int handle, CANALMSG.ByReference pMsg, int timeout) throws LastErrorException;

    /*!
       Reads a message from the receive buffer, if any is available.

       @return    CANAL_ERROR_SUCCESS on success, an error code otherwise
    */
    int CanalReceive(int handle, CANALMSG.ByReference pMsg) throws LastErrorException;

    /**
     * Like CanalReceive, but waits up to timeout for a frame instead of returning at once.
     */
    int CanalBlockingReceive(int handle, CANALMSG.ByReference pMsg, int timeout) throws LastErrorException;

    /*!
       Checks if any message is available in the input FIFO.
    */
    int CanalDataAvailable(int handle) throws LastErrorException;

    /*!
       Fills in the CANAL channel status.
    */
    int CanalGetStatus(int handle, CANALSTATUS.ByReference pCanalStatus) throws LastErrorException;

    /*!
       Fills in the CANAL statistics.
    */
    int CanalGetStatistics(int handle, CANALSTATISTICS.ByReference pCanalStatistics) throws LastErrorException;

    /*!
       Returns the version of the CANAL implementation.
     */
    int CanalGetVersion() throws LastErrorException;

    /*!
       Returns the version of the driver library.
    */
    int CanalGetDllVersion() throws LastErrorException;

    /*!
       Returns the vendor string of the driver.
    */
    String CanalGetVendorString() throws LastErrorException;

    /*!
       Returns the driver information string.
    */
    String CanalGetDriverInfo() throws LastErrorException;

}

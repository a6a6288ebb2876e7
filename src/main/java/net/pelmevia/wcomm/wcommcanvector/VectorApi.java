/*
 * Declares a JNA binding to a native CAN driver library: status, flag and tag constants, the
 * driver functions, and Structure classes that mirror the native event, transmit,
 * channel-configuration and CAN FD layouts. Each Structure subclass sets ALIGN_NONE, so its fields
 * lie back to back with no padding and each array field's length fixes the native size. The
 * per-port functions take the NativeLong handle that xlOpenPort writes into its
 * NativeLongByReference, so a port has to be opened before they are called. Every function returns
 * a short status to compare against constants such as XL_SUCCESS.
 */
package net.pelmevia.wcomm.wcommcanvector;

import com.sun.jna.IntegerType;
import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;

public interface VectorApi extends Library {


    /**
     * Status values returned as short by the native functions; compare a result against these
     * rather than testing for nonzero alone.
     */
    int XL_SUCCESS = 0;
    int XL_PENDING = 1;

    int PORT_OPEN = 1;

    int XL_INVALID_PORTHANDLE = -1;
    int XL_ERROR = 255;
    int XL_ERR_QUEUE_IS_EMPTY = 10;
    /**
     * Sizes the 8-byte data array of s_xl_can_msg, while XL_CAN_MAX_DATA_LEN sizes the 64-byte
     * array of XL_CAN_TX_MSG.
     */
    int MAX_MSG_LEN = 8;
    int XL_CAN_MAX_DATA_LEN = 64;
    int XL_CANFD_RX_EVENT_HEADER_SIZE = 32;
    int XL_CANFD_MAX_EVENT_SIZE = 128;
    int CANFD_CONFOPT_NO_ISO = 0x08;
    /**
     * XL_MAX_LENGTH + 1 gives the 32-byte name and transceiverName buffers in XLchannelConfig, and
     * XL_CONFIG_MAX_CHANNELS gives the 64-entry channel array of XL_DRIVER_CONFIG.
     */
    int XL_MAX_LENGTH = 31;
    int XL_CONFIG_MAX_CHANNELS = 64;
    int XL_MAX_NAME_LENGTH = 48;
    int XL_INTERFACE_VERSION_V2 = 2;
    int XL_INTERFACE_VERSION_V3 = 3;
    int XL_INTERFACE_VERSION_V4 = 4;
    /**
     * Single-bit masks for s_xl_can_msg.flags; test one with (flags.intValue() & mask) != 0.
     */
    int XL_CAN_MSG_FLAG_ERROR_FRAME = 0x0001;
    int XL_CAN_MSG_FLAG_OVERRUN = 0x0002;
    int XL_CAN_MSG_FLAG_NERR = 0x0004;
    int XL_CAN_MSG_FLAG_WAKEUP = 0x0008;
    int XL_CAN_MSG_FLAG_REMOTE_FRAME = 0x0010;
    int XL_CAN_MSG_FLAG_RESERVED_1 = 0x0020;
    int XL_CAN_MSG_FLAG_TX_COMPLETED = 0x0040;
    int XL_CAN_MSG_FLAG_TX_REQUEST = 0x0080;
    int XL_CAN_MSG_FLAG_SRR_BIT_DOM = 0x0200;

    int XL_EVENT_FLAG_OVERRUN = 0x0001;

    /**
     * getValue() gives the number to compare with XLchannelConfig.hwType. The largest code, 113,
     * is below 128, so a signed byte hwType equals getValue() without masking.
     */
    enum XL_HWTYPE {
        NONE(0),
        CANCARDX(2),
        CANAC2PCI(6),
        CANCARDY(12),
        CANCARDXL(15),
        CANCASEXL(21),
        CANCASEXL_LOG_OBSOLETE(23),
        CANBOARDXL(25),
        CANBOARDXL_PXI(27),
        VN2600(29),
        VN2610(29),
        VN3300(37),
        VN3600(39),
        VN7600(41),
        CANCARDXLE(43),
        VN8900(45),
        VN8950(47),
        VN2640(53),
        VN1610(55),
        VN1630(57),
        VN1640(59),
        VN8970(61),
        VN1611(63),
        VN5610(65),
        VN5620(66),
        VN7570(67),
        IPCLIENT(69),
        IPSERVER(71),
        VX1121(73),
        VX1131(75),
        VT6204(77),
        VN1630_LOG(79),
        VN7610(81),
        VN7572(83),
        VN8972(85),
        VN0601(87),
        VN5640(89),
        VX0312(91),
        VH6501(94),
        VN8800(95),
        IPCL8800(96),
        IPSRV8800(97),
        CSMCAN(98),
        VN5610A(101),
        VN7640(102),
        VX1135(104),
        VN4610(105),
        VT6306(107),
        VT6104A(108),
        VN5430(109),
        VN1530(112),
        VN1531(113);

        private final int value;

        private XL_HWTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }

    /**
     * One bit per bus, so several can be ORed together; passed as UnsignedInt to xlOpenPort and
     * xlActivateChannel.
     */
    int XL_BUS_TYPE_NONE = 0x00000000;
    int XL_BUS_TYPE_CAN = 0x00000001;
    int XL_BUS_TYPE_LIN = 0x00000002;
    int XL_BUS_TYPE_FLEXRAY = 0x00000004;
    int XL_BUS_TYPE_AFDX = 0x00000008;
    int XL_BUS_TYPE_MOST = 0x00000010;
    int XL_BUS_TYPE_DAIO = 0x00000040;
    int XL_BUS_TYPE_J1708 = 0x00000100;
    int XL_BUS_TYPE_KLINE = 0x00000800;
    int XL_BUS_TYPE_ETHERNET = 0x00001000;
    int XL_BUS_TYPE_A429 = 0x00002000;

    /**
     * Values in the UnsignedInt form that the flags argument of xlActivateChannel takes.
     */
    int XL_ACTIVATE_NONE = 0;
    int XL_ACTIVATE_RESET_CLOCK = 8;

    /**
     * Shifting a bus bit into the upper 16 bits gives CAN 1 << 16 = 0x10000 and LIN 2 << 16 =
     * 0x20000, clear of the bus type bits in the lower half.
     */
    int XL_BUS_ACTIVE_CAP_CAN = (XL_BUS_TYPE_CAN << 16);
    int XL_BUS_ACTIVE_CAP_LIN = (XL_BUS_TYPE_LIN << 16);

    /**
     * Bits for XL_CAN_TX_MSG.msgFlags; setting both EDL (0x1) and BRS (0x2) gives 0x3.
     */
    int XL_CAN_TXMSG_FLAG_EDL = 0x0001;
    int XL_CAN_TXMSG_FLAG_BRS = 0x0002;
    int XL_CAN_TXMSG_FLAG_RTR = 0x0010;
    int XL_CAN_TXMSG_FLAG_HIGHPRIO = 0x0080;
    int XL_CAN_TXMSG_FLAG_WAKEUP = 0x0200;

    int XL_A429_MSG_CHANNEL_DIR_TX = 1;
    int XL_A429_MSG_CHANNEL_DIR_RX = 2;

    int XL_DAIO_DATA_GET = 0x00008000;
    int XL_DAIO_DATA_VALUE_DIGITAL = 0x00000001;
    int XL_DAIO_DATA_VALUE_ANALOG = 0x00000002;
    int XL_DAIO_DATA_PWM = 0x00000010;
    /**
     * Typed as UnsignedShort to match XLcanTxEvent.tag, so it can be assigned to that field
     * directly.
     */
    UnsignedShort XL_CAN_EV_TAG_TX_MSG = new UnsignedShort (0x0440);

    /**
     * Event tags wrapped as 2-byte unsigned values. XL_TRANSCEIVER and XL_TIMER refer to the same
     * objects as XL_TRANSCEIVER_INFO and XL_TIMER_EVENT. XLevent.tag is a byte, so comparisons go
     * through intValue().
     */
    UnsignedShort XL_RECEIVE_MSG = new UnsignedShort (0x0001);
    UnsignedShort XL_CHIP_STATE = new UnsignedShort (0x0004);
    UnsignedShort XL_TRANSCEIVER_INFO = new UnsignedShort (0x0006);
    UnsignedShort XL_TRANSCEIVER = XL_TRANSCEIVER_INFO;
    UnsignedShort XL_TIMER_EVENT = new UnsignedShort (0x0008);
    UnsignedShort XL_TIMER = XL_TIMER_EVENT;
    UnsignedShort XL_TRANSMIT_MSG = new UnsignedShort (0x000A);
    UnsignedShort XL_SYNC_PULSE = new UnsignedShort (0x000B);
    UnsignedShort XL_APPLICATION_NOTIFICATION = new UnsignedShort (0x000F);
    /**
     * K-Line event and error-type codes, kept as plain ints.
     */
    int XL_KLINE_EVT_RX_DATA = 0x01;
    int XL_KLINE_EVT_TX_DATA = 0x02;
    int XL_KLINE_EVT_TESTER_5BD = 0x03;
    int XL_KLINE_EVT_ECU_5BD = 0x05;
    int XL_KLINE_EVT_TESTER_FI_WU_PATTERN = 0x07;
    int XL_KLINE_EVT_ECU_FI_WU_PATTERN = 0x08;
    int XL_KLINE_EVT_ERROR = 0x09;
    int XL_KLINE_EVT_CONFIRMATION = 0x0A;
    int XL_KLINE_ERROR_TYPE_RXTX_ERROR = 0x01;
    int XL_KLINE_ERROR_TYPE_5BD_TESTER = 0x02;
    int XL_KLINE_ERROR_TYPE_5BD_ECU = 0x03;
    int XL_KLINE_ERROR_TYPE_IBS = 0x04;
    int XL_KLINE_ERROR_TYPE_FI = 0x05;

    /**
     * JNA passes messages as a pointer, so sending messagesToSend events needs them contiguous in
     * native memory, as Structure.toArray provides; the count actually sent comes back through
     * messagesSent.
     */
    short xlCanTransmitEx(NativeLong portHandle, long accessMask, int messagesToSend, IntByReference messagesSent, XLcanTxEvent messages)
                throws LastErrorException;

    /**
     * messageCount is passed by reference and messages points at the first XLevent of the batch.
     */
    short xlCanTransmit(NativeLong portHandle, long accessMask, IntByReference messageCount, XLevent.ByReference messages)
                throws LastErrorException;

    /**
     * For methods that declare LastErrorException, JNA throws it when the native call leaves a
     * nonzero last-error value. The returned status is then unavailable.
     */
    short xlActivateChannel(NativeLong portHandle, long accessMask, UnsignedInt busType, UnsignedInt flags)
                throws LastErrorException;

    short xlDeactivateChannel(NativeLong portHandle, long accessMask)
                throws LastErrorException;

    /**
     * JNA writes the Java fields to native memory before the call and reads them back afterwards,
     * so channelCount and channel[] hold the driver's values once it returns.
     */
    short xlGetDriverConfig(XL_DRIVER_CONFIG driverConfig);

    short xlOpenDriver();

    /**
     * The handle written into portHandle is the one the per-port functions expect. rxQueueSize,
     * interface version and bus type go as 4-byte unsigned values, and the XL_INTERFACE_VERSION_
     * constants supply the version.
     */
    short xlOpenPort(NativeLongByReference portHandle, String userName, long accessMask, Pointer permissionMask, UnsignedInt rxQueueSize, UnsignedInt xlInterfaceVersion, UnsignedInt busType)
                throws LastErrorException;

    /**
     * canFdConf is filled in Java and its 40-byte packed layout is written to native memory before
     * the call.
     */
    short xlCanFdSetConfiguration(NativeLong portHandle, long accessMask, XLcanFdConf canFdConf)
                throws LastErrorException;

    short xlCanSetChannelBitrate(NativeLong portHandle, long accessMask, NativeLong bitrate)
                throws LastErrorException;

    short xlClosePort(NativeLong portHandle)
                throws LastErrorException;

    short xlSetNotification(NativeLong portHandle, IntByReference handle, int queueLevel)
                throws LastErrorException;

    short xlCloseDriver();

    /**
     * xlEvent is passed as a pointer, and JNA reads its fields back after the call. eventCount
     * travels by reference.
     */
    short xlReceive(NativeLong portHandle, IntByReference eventCount, XLevent xlEvent)
                throws LastErrorException;

    short xlFlushReceiveQueue(NativeLong portHandle)
                throws LastErrorException;

    /**
     * 16 header bytes (1+1+2+2+1+1+8) followed by CanTagData, 48 bytes in all when NativeLong is 4
     * bytes. The initializer creating tagData runs right after super(), before either
     * constructor's setAlignType and allocateMemory, so the nested struct exists when the layout
     * is sized.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"tag", "chanIndex", "transId", "portHandle", "flags", "reserved", "timeStamp", "tagData"})
    class XLevent extends Structure {
        public byte tag;
        public byte chanIndex;
        public UnsignedShort transId;
        public UnsignedShort portHandle;
        public byte flags;
        public byte reserved;
        public long timeStamp;
        public static class ByReference extends XLevent implements Structure.ByReference {}

        // Overlays existing native memory, such as one element of an event buffer. Alignment is
        // set before allocateMemory so the size and offsets follow the packed layout.
        public XLevent (Pointer p) {
            super (p);
            setAlignType(Structure.ALIGN_NONE);
            allocateMemory();
        }

        // Java-created event whose memory is sized after switching to packed alignment.
        public XLevent () {
            super();
            setAlignType(Structure.ALIGN_NONE);
            allocateMemory();
        }

        public CanTagData tagData;

        {
            tagData = new CanTagData();
        }

    }

    /**
     * Holds s_xl_can_msg as its only member, so its size equals that message's size.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"msg"})
    class CanTagData extends Structure {
        public static class ByReference extends CanTagData implements Structure.ByReference {}

        public CanTagData () {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public s_xl_can_msg msg;

        {
            msg = new s_xl_can_msg();
        }

    }

    /**
     * id takes the platform C long size, flags and dlc are 2-byte unsigned values, and then come
     * an 8-byte res1, 8 data bytes and an 8-byte res2. With a 4-byte NativeLong that is
     * 4+2+2+8+8+8 = 32 bytes.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"id", "flags", "dlc", "res1", "data", "res2"})
    class s_xl_can_msg extends Structure {
        public s_xl_can_msg () {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public NativeLong id;
        public UnsignedShort flags;
        public UnsignedShort dlc;

        public long res1;
        public byte[] data = new byte[MAX_MSG_LEN];
        public long res2;

        public static class ByReference extends s_xl_can_msg implements Structure.ByReference {}

    }

    /**
     * Header of 2+2+1 bytes plus 3 reserved bytes puts the TagData union at offset 8, giving 8 +
     * 80 = 88 bytes.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"tag", "transId", "channelIndex", "reserved", "tagData"})
    class XLcanTxEvent extends Structure {
        public XLcanTxEvent () {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public UnsignedShort tag;
        public UnsignedShort transId;
        public byte channelIndex;

        public byte[] reserved = new byte[3];

        public TagData tagData;

        {
            tagData = new TagData();
        }

        public static class ByReference extends XLcanTxEvent implements Structure.ByReference {}

        // JNA reads a Union member only once its active type is set. So after the header is read,
        // the union is pointed at XL_CAN_TX_MSG for any tag value and read again, leaving canMsg
        // holding the native bytes.
        @Override
        public void read() {
           super.read();
           switch (this.tag.intValue()) {
              default:
                 this.tagData.setType(XL_CAN_TX_MSG.class);
                 break;
           }
           this.tagData.read();
        }

    }

    /**
     * canMsg is the only member, so the union's size is that of XL_CAN_TX_MSG: 16 + 64 = 80 bytes.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"canMsg"})
    class TagData extends Union {
        public static class ByReference extends TagData implements Structure.ByReference {}

        public XL_CAN_TX_MSG canMsg;

    }

    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"canId", "msgFlags", "dlc", "reserved", "data"})
    class XL_CAN_TX_MSG extends Structure {
        public XL_CAN_TX_MSG() {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public UnsignedInt canId;
        public UnsignedInt msgFlags;
        public byte dlc;

        // The seven reserved bytes keep data at its native offset after the 4+4+1 bytes of header
        // fields, for 16 bytes in total.
        public byte[] reserved = new byte[7];

        // JNA sizes the field from the array length, so write into this array rather than
        // replacing it with a shorter one; bytes beyond dlc keep whatever they hold.
        public byte[] data = new byte[XL_CAN_MAX_DATA_LEN];

        public static class ByReference extends XL_CAN_TX_MSG implements Structure.ByReference {}

    }

    /**
     * Two 4-byte fields and 40 reserved bytes come first, then 64 packed XLchannelConfig entries
     * of 227 bytes each, for 48 + 14528 = 14576 bytes.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"dllVersion", "channelCount", "reserved", "channel"})
    class XL_DRIVER_CONFIG extends Structure {
        public XL_DRIVER_CONFIG () {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public UnsignedInt dllVersion;
        public UnsignedInt channelCount;

        public UnsignedInt[] reserved = new UnsignedInt[10];
        // The array length fixes the native layout, so it has to stay XL_CONFIG_MAX_CHANNELS long.
        public XLchannelConfig[] channel = new XLchannelConfig[XL_CONFIG_MAX_CHANNELS];

        public static class ByReference extends XL_DRIVER_CONFIG implements Structure.ByReference {}

    }

    /**
     * Packed, the fields sum to 227 bytes. The 32-byte name plus later fields reach offset 63,
     * then the 32-byte busParams ends at 95, raw_data ends at 147, transceiverName ends at 187,
     * and the 12 reserved bytes close at 227.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"name", "hwType", "hwIndex", "hwChannel", "transceiverType", "transceiverState", "configError", "channelIndex", "channelMask", "channelCapabilities", "channelBusCapabilities", "isOnBus", "connectedBusType", "busParams", "_doNotUse", "driverVersion", "interfaceVersion", "raw_data", "serialNumber", "articleNumber", "transceiverName", "specialCabFlags", "dominantTimeout", "dominantRecessiveDelay", "recessiveDominantDelay", "connectionInfo", "currentlyAvailableTimestamps", "minimalSupplyVoltage", "maximalSupplyVoltage", "maximalBaudrate", "fpgaCoreCapabilities", "specialDeviceStatus", "channelBusActiveCapabilities", "breakOffset", "delimiterOffset", "reserved"})
    class XLchannelConfig extends Structure {
        public XLchannelConfig () {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        // Fixed 32-byte character buffer; Native.toString(name) stops at the first zero byte when
        // turning it into a String.
        public byte[] name = new byte[XL_MAX_LENGTH + 1];
        public byte hwType;
        public byte hwIndex;
        public byte hwChannel;
        public UnsignedShort transceiverType;
        public UnsignedShort transceiverState;
        public UnsignedShort configError;
        public byte channelIndex;
        // Eight bytes wide like the long accessMask parameters, so a channel's mask can be passed
        // or ORed into accessMask unchanged.
        public long channelMask;
        public UnsignedInt channelCapabilities;
        public UnsignedInt channelBusCapabilities;
        public byte isOnBus;
        public UnsignedInt connectedBusType;
        // Embedded by value, taking 32 bytes inline.
        public XLbusParams busParams;
        public UnsignedInt _doNotUse;
        public UnsignedInt driverVersion;
        public UnsignedInt interfaceVersion;

        public UnsignedInt[] raw_data = new UnsignedInt[10];
        public UnsignedInt serialNumber;
        public UnsignedInt articleNumber;

        public byte[] transceiverName = new byte[XL_MAX_LENGTH + 1];
        public UnsignedInt specialCabFlags;
        public UnsignedInt dominantTimeout;
        public byte dominantRecessiveDelay;
        public byte recessiveDominantDelay;
        public byte connectionInfo;
        public byte currentlyAvailableTimestamps;
        public UnsignedShort minimalSupplyVoltage;
        public UnsignedShort maximalSupplyVoltage;
        public UnsignedInt maximalBaudrate;
        public byte fpgaCoreCapabilities;
        public byte specialDeviceStatus;
        public UnsignedShort channelBusActiveCapabilities;
        public UnsignedShort breakOffset;
        public UnsignedShort delimiterOffset;

        public UnsignedInt[] reserved = new UnsignedInt[3];

        public static class ByReference extends XLchannelConfig implements Structure.ByReference {}

    }

    /**
     * 4-byte busType, 17-byte StructCan and 11 reserved bytes: 32 bytes in total.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"busType", "can", "reserved"})
    class XLbusParams extends Structure {
        public XLbusParams () {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public UnsignedInt busType;
        public StructCan can;

        public byte[] reserved = new byte[11];

        public static class ByReference extends XLbusParams implements Structure.ByReference {}

    }

    /**
     * 4-byte bitRate, five single-byte fields, 7 reserved bytes and canOpMode: 4+5+7+1 = 17 bytes.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"bitRate", "sjw", "tseg1", "tseg2", "sam", "outputMode", "reserved1", "canOpMode"})
    class StructCan extends Structure {
        public StructCan() {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public UnsignedInt bitRate;
        public byte sjw;
        public byte tseg1;
        public byte tseg2;
        public byte sam;
        public byte outputMode;

        public byte[] reserved1 = new byte[7];
        public byte canOpMode;

        public static class ByReference extends StructCan implements Structure.ByReference {}

    }

    /**
     * Eight 4-byte unsigned fields fill 32 bytes. The reserved and options bytes, 2 reserved bytes
     * and the 4-byte reserved2 follow, for 40 bytes. Abr fields describe the arbitration phase and
     * Dbr fields the data phase.
     */
    @SuppressWarnings ("PublicInnerClass")
    @FieldOrder ({"arbitrationBitRate", "sjwAbr", "tseg1Abr", "tseg2Abr", "dataBitRate", "sjwDbr", "tseg1Dbr", "tseg2Dbr", "reserved", "options", "reserved1", "reserved2"})
    class XLcanFdConf extends Structure {
        public XLcanFdConf() {
            super();
            setAlignType(Structure.ALIGN_NONE);
        }

        public UnsignedInt arbitrationBitRate;
        public UnsignedInt sjwAbr;
        public UnsignedInt tseg1Abr;
        public UnsignedInt tseg2Abr;
        public UnsignedInt dataBitRate;
        public UnsignedInt sjwDbr;
        public UnsignedInt tseg1Dbr;
        public UnsignedInt tseg2Dbr;
        public byte reserved;
        public byte options;

        public byte[] reserved1 = new byte[2];
        public UnsignedInt reserved2;

        public static class ByReference extends XLcanFdConf implements Structure.ByReference {}
    }

    /**
     * A 2-byte JNA integer; the true argument marks it unsigned, so a native 0xFFFF reads as 65535
     * rather than -1.
     */
    @SuppressWarnings ("PublicInnerClass")
    class UnsignedShort extends IntegerType {
        public static class ByReference extends IntByReference {}

        public UnsignedShort() {
            this(0);
        }

        public UnsignedShort(int value) {
            super(2, value, true);
        }
    }

    /**
     * A 4-byte unsigned JNA integer. new UnsignedInt(-1) stores 0xFFFFFFFF, which longValue()
     * returns as 4294967295 while intValue() gives -1.
     */
    @SuppressWarnings ("PublicInnerClass")
    class UnsignedInt extends IntegerType {
        public UnsignedInt() {
            this(0);
        }

        public UnsignedInt(int value) {
            super(4, value, true);
        }
    }

}

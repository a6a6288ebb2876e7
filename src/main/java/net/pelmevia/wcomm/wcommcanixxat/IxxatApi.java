package net.pelmevia.wcomm.wcommcanixxat;

import com.sun.jna.IntegerType;
import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA mapping of the VCI native API. Constants mirror the driver's values, and every structure is
 * packed without alignment padding to match the C layout.
 */
public interface IxxatApi extends Library {

  /**
   * A 32-bit unsigned integer, so values such as 0xFFFFFFFF pass to native code as a DWORD.
   */
  class UnsignedInt extends IntegerType {
    public UnsignedInt() {
      this(0);
    }

    public UnsignedInt(int value) {
      super(Integer.BYTES, value, true);
    }
  }

  /**
   * infinite wait time for object state changes
   */
  UnsignedInt INFINITE = new UnsignedInt(0xFFFFFFFF);
  /**
   * maximum number of data bytes in a CAN message
   */
  int MAX_MSG_LEN = 8;

  /**
   * successfully completed
   */
  int VCI_SUCCESS = 0;
  /**
   * successfully completed
   */
  int VCI_OK = 0;
  /**
   * general failure
   */
  int VCI_ERROR = 1;

  /**
   * data telegram
   */
  int CAN_MSGTYPE_DATA = 0x00;
  /**
   * information telegram
   */
  int CAN_MSGTYPE_INFO = 0x01;
  /**
   * error telegram
   */
  int CAN_MSGTYPE_ERROR = 0x02;
  /**
   * status telegram
   */
  int CAN_MSGTYPE_STATUS = 0x03;
  /**
   * wake-up telegram
   */
  int CAN_MSGTYPE_WAKEUP = 0x04;
  /**
   * time-over telegram
   */
  int CAN_MSGTYPE_TIMEOVR = 0x05;
  /**
   * timer reset telegram
   */
  int CAN_MSGTYPE_TIMERST = 0x06;


  /**
   * undefined operation mode. This makes it easier in \ref canControlInitialize() to specify that some parameter should
   * not be changed.
   */
  byte CAN_OPMODE_UNDEFINED = 0x00;
  /**
   * standard mode (11-bit identifier)
   */
  byte CAN_OPMODE_STANDARD = 0x01;
  /**
   * extended mode (29-bit identifier)
   */
  byte CAN_OPMODE_EXTENDED = 0x02;
  /**
   * reception of error frames is enabled
   */
  byte CAN_OPMODE_ERRFRAME = 0x04;
  /**
   * this controller only listens to the CAN bus but does not actively acknowledges received objects
   */
  byte CAN_OPMODE_LISTONLY = 0x08;
  /**
   * low speed mode (only used for physical layer CAN_ISO_HS like for instance ISO 11898-3)
   */
  byte CAN_OPMODE_LOWSPEED = 0x10;

  /**
   * Bus Timing Register 0 (10 kbps)
   */
  byte CAN_BT0_10KB = 0x31;
  /**
   * Bus Timing Register 1 (10 kbps)
   */
  byte CAN_BT1_10KB = 0x1C;
  /**
   * Bus Timing Register 0 (20 kbps)
   */
  byte CAN_BT0_20KB = 0x18;
  /**
   * Bus Timing Register 1 (20 kbps)
   */
  byte CAN_BT1_20KB = 0x1C;
  /**
   * Bus Timing Register 0 (50 kbps)
   */
  byte CAN_BT0_50KB = 0x09;
  /**
   * Bus Timing Register 1 (50 kbps)
   */
  byte CAN_BT1_50KB = 0x1C;

  /**
   * Bus Timing Register 0 (100 kbps)
   */
  byte CAN_BT0_100KB = 0x04;
  /**
   * Bus Timing Register 1 (100 kbps)
   */
  byte CAN_BT1_100KB = 0x1C;
  /**
   * Bus Timing Register 0 (125 kbps)
   */
  byte CAN_BT0_125KB = 0x03;
  /**
   * Bus Timing Register 1 (125 kbps)
   */
  byte CAN_BT1_125KB = 0x1C;
  /**
   * Bus Timing Register 0 (250 kbps)
   */
  byte CAN_BT0_250KB = 0x01;
  /**
   * Bus Timing Register 1 (250 kbps)
   */
  byte CAN_BT1_250KB = 0x1C;
  /**
   * Bus Timing Register 0 (500 kbps)
   */
  byte CAN_BT0_500KB = 0x00;
  /**
   * Bus Timing Register 1 (500 kbps)
   */
  byte CAN_BT1_500KB = 0x1C;
  /**
   * Bus Timing Register 0 (800 kbps)
   */
  byte CAN_BT0_800KB = 0x00;
  /**
   * Bus Timing Register 1 (800 kbps)
   */
  byte CAN_BT1_800KB = 0x16;
  /**
   * Bus Timing Register 0 (1 Mbps)
   */
  byte CAN_BT0_1000KB = 0x00;
  /**
   * Bus Timing Register 1 (1 Mbps)
   */
  byte CAN_BT1_1000KB = 0x14;

  /**
   * bus timing register array (10 kbps)
   */
  byte[] CAN_BT01_10KB = {CAN_BT0_10KB, CAN_BT1_10KB};
  /**
   * bus timing register array (20 kbps)
   */
  byte[] CAN_BT01_20KB = {CAN_BT0_20KB, CAN_BT1_20KB};
  /**
   * bus timing register array (50 kbps)
   */
  byte[] CAN_BT01_50KB = {CAN_BT0_50KB, CAN_BT1_50KB};
  /**
   * bus timing register array (100 kbps)
   */
  byte[] CAN_BT01_100KB = {CAN_BT0_100KB, CAN_BT1_100KB};
  /**
   * bus timing register array (125 kbps)
   */
  byte[] CAN_BT01_125KB = {CAN_BT0_125KB, CAN_BT1_125KB};
  /**
   * bus timing register array (250 kbps)
   */
  byte[] CAN_BT01_250KB = {CAN_BT0_250KB, CAN_BT1_250KB};
  /**
   * bus timing register array (500 kbps)
   */
  byte[] CAN_BT01_500KB = {CAN_BT0_500KB, CAN_BT1_500KB};
  /**
   * bus timing register array (800 kbps)
   */
  byte[] CAN_BT01_800KB = {CAN_BT0_800KB, CAN_BT1_800KB};
  /**
   * bus timing register array (1 Mbps)
   */
  byte[] CAN_BT01_1000KB = {CAN_BT0_1000KB, CAN_BT1_1000KB};

  /**
   * id-mask of acceptance-filter all message will passed
   */
  int CAN_ACC_MASK_ALL = 0x00000000;
  /**
   * code of acceptance-filter all message will passed
   */
  int CAN_ACC_CODE_ALL = 0x00000000;
  /**
   * id-mask of acceptance-filter nothing message will passed
   */
  int CAN_ACC_MASK_NONE = 0xFFFFFFFF;
  /**
   * code of acceptance-filter nothing message will passed
   */
  int CAN_ACC_CODE_NONE = 0x80000000;

  /**
   * A 64-bit device object ID, split into low and high 32-bit halves.
   */
  @Structure.FieldOrder({"LowPart", "HighPart"})
  class VCIID extends Structure {

    public int LowPart;
    public int HighPart;

    // ctor must be called implicitly
    public VCIID() {
      // Without ALIGN_NONE, JNA could insert padding and shift the fields away from the packed C
      // layout.
      setAlignType(ALIGN_NONE);
    }

    // embed a driver structure
    public static class ByReference extends VCIID implements Structure.ByReference {
    }
  }

  /**
   * The type GUID (Globally Unique Identifier/ UUID Universally Unique Identifier) is defined to define a certain data
   * structure surely. For example to name device connected through USB-Port
   */
  @Structure.FieldOrder({"data"})
  class GUID extends Structure {

    // The fixed 16-byte array sets the native size of the structure. Replacing it with an array of
    // a different length changes the layout.
    public byte[] data = new byte[16];

    // ctor must be called implicitly
    public GUID() {
      setAlignType(ALIGN_NONE);
    }

    // embed a driver structure
    public static class ByReference extends GUID implements Structure.ByReference {
    }
  }

  /**
   * The field order and the sizes must match the native device info record exactly, because
   * vciEnumDeviceNext fills it in place.
   */
  @Structure.FieldOrder({"VciObjectId", "DeviceClass", "DriverMajorVersion", "DriverMinorVersion", "DriverBuildVersion",
               "HardwareBranchVersion", "HardwareMajorVersion", "HardwareMinorVersion", "HardwareBuildVersion",
               "UniqueHardwareId", "Description", "Manufacturer", "DriverReleaseVersion"})
  class VCIDEVICEINFO extends Structure {

    // object ID of the a device
    public VCIID VciObjectId;
    // class of the device
    public GUID DeviceClass;
    // major version number of the driver
    public byte DriverMajorVersion;
    // minor version number of the driver
    public byte DriverMinorVersion;
    // build version number of the driver
    public short DriverBuildVersion;
    // branch version number of the device
    public byte HardwareBranchVersion;
    // major version number of the device
    public byte HardwareMajorVersion;
    // minor version number of the device
    public byte HardwareMinorVersion;
    // build version number of the device
    public byte HardwareBuildVersion;
    // the unique hardware ID
    public GUID UniqueHardwareId;
    // manufacturer's description of the device
    public byte[] Description = new byte[IxxatApi.MAX_MSG_LEN * 16];
    // name of the device manufacturer
    public byte[] Manufacturer = new byte[126];
    // the high part of the release version (build) number of the driver in the form <year><weeknumber> (e.g. 0x1003 is week 3 of 2010)
    public short DriverReleaseVersion;

    // ctor must be called implicitly
    public VCIDEVICEINFO() {
      // The structure is packed, so the 16-bit DriverBuildVersion follows the two version bytes
      // directly, with no gap.
      setAlignType(ALIGN_NONE);
    }

    // embed a driver structure
    public static class ByReference extends VCIDEVICEINFO implements Structure.ByReference {
    }
  }

  /**
   * Byte view of the message info
   */
  @Structure.FieldOrder({"bType", "bAddFlags", "bFlags", "bAccept"})
  class StructBytes extends Structure {

    //type of data If RTR flag is set, the message don't contain data
    public byte bType;
    //to give some message information
    public byte bAddFlags;
    //(RTR status = 4, else. Data) Flag to gives transmit and receive message type
    public byte bFlags;
    //to gives a status from received message
    public byte bAccept;

    // ctor must be called implicitly
    public StructBytes() {
      setAlignType(ALIGN_NONE);
    }

    // embed a driver structure
    public static class ByReference extends StructBytes implements Structure.ByReference {
    }
  }

  /**
   * The 32-bit bit view of the message info. Each setter masks its value to the field width and
   * shifts it into place, replacing the field's old bits, and each getter reverses this.
   */
  @Structure.FieldOrder({ "data" })
  class StructBits extends Structure {

    public int data;

    public void setType(int value) {
      // The type field occupies bits 0 to 7. For example, CAN_MSGTYPE_DATA leaves them at 0.
      data = (data & ~0xFF) | (value & 0xFF);
    }

    public int getType() {
      return (data & 0xFF);
    }

    public void setSsm(int value) {
      data = (data & ~(0x01 << 8)) | ((value & 0x01) << 8);
    }

    public int getSsm() {
      return (data >> 8) & 0x01;
    }

    public void setHi(int value) {
      data = (data & ~(0x03 << 9)) | ((value & 0x03) << 9);
    }

    public int getHi() {
      return (data >> 9) & 0x03;
    }

    public void setRes(int value) {
      data = (data & ~(0x1F << 11)) | ((value & 0x1F) << 11);
    }

    public int getRes() {
      return (data >> 11) & 0x1F;
    }

    public void setDlc(int value) {
      // DLC occupies bits 16 to 19, so values above 15 wrap. For example, 17 is stored as 1.
      data = (data & ~(0x0F << 16)) | ((value & 0x0F) << 16);
    }

    public int getDlc() {
      return (data >> 16) & 0x0F;
    }

    public void setOvr(int value) {
      data = (data & ~(0x01 << 20)) | ((value & 0x01) << 20);
    }

    public int getOvr() {
      return (data >> 20) & 0x01;
    }

    public void setSrr(int value) {
      // The single-bit flags sit at bits 20 (ovr), 21 (srr), 22 (rtr) and 23 (ext).
      data = (data & ~(0x01 << 21)) | ((value & 0x01) << 21);
    }

    public int getSrr() {
      return (data >> 21) & 0x01;
    }

    public void setRtr(int value) {
      data = (data & ~(0x01 << 22)) | ((value & 0x01) << 22);
    }

    public int getRtr() {
      return (data >> 22) & 0x01;
    }

    public void setExt(int value) {
      data = (data & ~(0x01 << 23)) | ((value & 0x01) << 23);
    }

    public int getExt() {
      return (data >> 23) & 0x01;
    }

    public void setAfc(int value) {
      // The acceptance code fills the top byte, bits 24 to 31.
      data = (data & ~(0xFF << 24)) | ((value & 0xFF) << 24);
    }

    public int getAfc() {
      return (data >> 24) & 0xFF;
    }

    // ctor must be called implicitly
    public StructBits() {
      setAlignType(ALIGN_NONE);
    }

    // embed a driver structure
    public static class ByReference extends StructBits implements Structure.ByReference {
    }
  }


  /**
   * Only the bit view of the native union is mapped. Both views occupy the same 4 bytes.
   */
  @Structure.FieldOrder({ "Bits" })
  class CANMSGINFO extends Structure {

    /*
     union
     {
      struct
      {
        uint8_t         bType;               // type of CAN message
        uint8_t         bAddFlags;           // additional flags
        uint8_t         bFlags;              // CAN message flags
        uint8_t         bAccept;             // acceptance code
      } Bytes;                               // Byte view

      struct
      {
        uint32_t        type  :8;            // message type
        uint32_t        ssm   :1;            // single shot mode
        uint32_t        hi    :2;            // high priority
        uint32_t        res   :5;            // reserved (must be 0)
        uint32_t        dlc   :4;            // data length code (0...8)
        uint32_t        ovr   :1;            // overrun indication
        uint32_t        srr   :1;            // single receive buffer
        uint32_t        rtr   :1;            // remote frame flag
        uint32_t        ext   :1;            // extended frame flag
        uint32_t        afc   :8;            // acceptance code
      } Bits;                                // Bit view
    } uMsgInfo;
     */
    public StructBits Bits;

    // ctor must be called implicitly
    public CANMSGINFO() {
      setAlignType(ALIGN_NONE);
    }

    // embed a driver structure
    public static class ByReference extends CANMSGINFO implements Structure.ByReference {
    }
  }

  /**
   * This struct should be used by the application to describe the message type and the allocated amount of data
   */
  @Structure.FieldOrder({"dwTime", "dwMsgId", "uMsgInfo", "abData"})
  class CANMSG extends Structure {

    // hardware timer value (typ. 1 microsecond resolution)
    public int dwTime;
    // CAN message identifier
    public int dwMsgId;
    // The message info defines the content and the flags for the message
    public CANMSGINFO uMsgInfo;
    // CAN message data bytes
    public byte[] abData = new byte[IxxatApi.MAX_MSG_LEN];

    // ctor must be called implicitly
    public CANMSG() {
      setAlignType(ALIGN_NONE);
      // Allocating here gives every CANMSG its own native memory, which CanIxxat relies on for
      // toArray and for reads.
      allocateMemory();
    }

    // embed a driver structure
    public static class ByReference extends CANMSG implements Structure.ByReference {
    }
  }

  /**
   * Every native call returns VCI_OK (0) on success. LastErrorException is raised when the native
   * side sets a last-error code.
   */
  int canControlStart(final Pointer hCanCtl, boolean fStart) throws LastErrorException;

  int canControlReset(final Pointer hCanCtl) throws LastErrorException;

  int canControlClose(final Pointer hCanCtl) throws LastErrorException;

  int canChannelSendMessage(final Pointer hCanChn, int dwMilliseconds, CANMSG.ByReference pCanMsg) throws LastErrorException;

  /**
   * lpdwCount passes the number of messages in pCanMsg, and pCanMsg points to that many contiguous
   * CANMSG structures.
   */
  int canChannelSendMultipleMessages(final Pointer hCanChn, int dwMilliseconds, IntByReference lpdwCount, CANMSG.ByReference pCanMsg) throws LastErrorException;

  int canControlSetAccFilter(final Pointer hCanCtl, boolean fExtend, int dwCode, int dwMask) throws LastErrorException;

  int canControlInitialize(final Pointer hCanCtl, byte bMode, byte bBtr0, byte bBtr1) throws LastErrorException;

  int canChannelReadMessage(final Pointer hCanChn, int dwMilliseconds, CANMSG pCanMsg) throws LastErrorException;

  int canChannelClose(final Pointer hCanChn) throws LastErrorException;

  int vciDeviceClose(final Pointer hDevice) throws LastErrorException;

  /**
   * vciEnumDeviceOpen get a device enumerator object; hEnum    Variable to take the handle of the device enumerator.
   */
  int vciEnumDeviceOpen(PointerByReference hEnum) throws LastErrorException;

  /**
   * this function gives the information about the installed driver sInfo Variable to take driver information.
   */
  int vciEnumDeviceNext(final Pointer hEnum, VCIDEVICEINFO sInfo);

  /**
   * Closes an opened device enumerator object hEnum
   */
  int vciEnumDeviceClose(final Pointer hEnum) throws LastErrorException;

  /**
   * Open a device specified through its device ID pDeviceId Variable that holds the Device-ID phDevice Variable to take
   * a device handle.
   */
  int vciDeviceOpen(VCIID pDeviceId, PointerByReference phDevice) throws LastErrorException;

  /**
   * Open a full duplex message channel to receive and transmit messages dwIndex Number of the message channel
   * (corresponds with the number of the CAN port on the device). fExclusive Set this value to true to open the channel
   * exclusively hDevice Device handle for which the message channel is to be opened. phChannel Variable to take the
   * message channel handle
   */
  int canChannelOpen(final Pointer hDevice, int dwIndex, boolean fExclusive, PointerByReference phChannel) throws LastErrorException;

  /**
   * Initializes the queues of a message channel.
   *
   * @param hChannel Handle of the message channel
   * @param wRxFifoSize Size of the receive queue
   * @param wRxThreshold Releasing threshold for the receive queue
   * @param wTxFifoSize Size of the transmit queue
   * @param wTxThreshold Releasing threshold for the transmit queue
   */
  int canChannelInitialize(final Pointer hChannel, short wRxFifoSize, short wRxThreshold, short wTxFifoSize, short wTxThreshold) throws LastErrorException;

  /**
   * Start message transmission on a CAN message channel fEnable True=Activate channel False=Deactivate channel hChannel
   * Handle of a CAN message channel that is to be activated
   */
  int canChannelActivate(final Pointer hChannel, boolean fEnable) throws LastErrorException;

  /**
   * Open the CAN line controller for the specified connection Access the data to define the properties of the CAN line
   * controller like for instance the baud rate or the operation mode. dwIndex Number of the CAN line controller to be
   * opened (corresponds with the number of the CAN port on the device). hDevice Handle to the device, on which the line
   * controller is to be opened. phCanCtl Pointer to the variable in which the handle of the opened line controller is
   * to be stored
   */
  int canControlOpen(Pointer hDevice, int dwIndex, PointerByReference phCanCtl) throws LastErrorException;

  /**
   * Access the string that described the collected error defined with *errorCode
   */
  void vciFormatError(int hrError, byte[] szText, int dwSize) throws LastErrorException;

  /**
   * Gets a pointer to sUniqueHardwareId with a reference for Data and pVciid with VciObjectId.LowPart and
   * VciObjectId.HighPart, and in cases of a successfully operation *pVciid is filled.
   */
  int vciFindDeviceByHwid(GUID sUniqueHardwareId, VCIID.ByReference pVciid) throws LastErrorException;

}

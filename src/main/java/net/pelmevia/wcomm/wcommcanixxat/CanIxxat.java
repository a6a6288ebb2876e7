package net.pelmevia.wcomm.wcommcanixxat;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.can.CanProvider;
import net.pelmevia.wcomm.can.CanUtilities;
import net.pelmevia.wcomm.wcommcanixxat.IxxatApi.CANMSG;
import net.pelmevia.wcomm.wcommcanixxat.IxxatApi.GUID;
import net.pelmevia.wcomm.wcommcanixxat.IxxatApi.VCIDEVICEINFO;
import net.pelmevia.wcomm.wcommcanixxat.IxxatApi.VCIID;
import org.openide.util.lookup.ServiceProvider;

/**
 * CAN provider for IXXAT adapters, reached through the native VCI library loaded at construction.
 * Call initDriver before configureChannel, and configureChannel before startStop(true).
 */
@ServiceProvider(service = CanProvider.class)
public class CanIxxat extends CanProvider {

  private static final String DRIVE_NAME = "IXXAT";

  // queue size for receiving
  private static final short RX_FIFO_SIZE = 4096;
  // releasing threshold for the receive queue
  private static final short RX_THRESHOLD = 1;
  // queue size for transmitting
  private static final short TX_FIFO_SIZE = 128;
  // releasing threshold for the transmit queue
  private static final short TX_THRESHOLD = 1;
  // use first free controller
  private static final int CONTROL_NUMBER = 0;

  /**
   * The library is loaded from the working directory, so every instance fails to construct if that
   * file is not there.
   */
  private final IxxatApi IXXAT_API = Native.load(System.getProperty("user.dir") + "\\vcinpl",
                                                            IxxatApi.class);

  // the hardware name
  private String hardware;
  // handle of the message channel
  private final PointerByReference hCanChn;
  // handle of the device [IN]
  private final PointerByReference hDevice;
  // handle to control for baudrate and mode settings
  private final PointerByReference hCanCtl;
  // flag to signal abort
  static int lMustQuit = 0;
  // checker for open port
  private boolean g_isOpenPort = false;

  public CanIxxat() {
    this.hCanChn = new PointerByReference();
    this.hDevice = new PointerByReference();
    this.hCanCtl = new PointerByReference();
  }

  /**
   * Transmit data to bus
   *
   * @param txID frame ID
   * @param msgData array of data bytes
   * @param msgLenght frame length
   * @return true if successfully
   */
  @Override
  public boolean transmit(int txID, byte[] msgData, int msgLenght) {

    // This starts as an error so that an exception thrown before the native call leads to a false
    // return.
    int xStatus = IxxatApi.VCI_ERROR;
    try {
      // get the number of messages that will be sent
      int eventCount = (msgLenght + IxxatApi.MAX_MSG_LEN - 1) / IxxatApi.MAX_MSG_LEN;

      // get the last message dimension
      int leftOver = msgLenght % IxxatApi.MAX_MSG_LEN;

      // create a objects to save the message information
      final CANMSG.ByReference p_sCanMsg = new CANMSG.ByReference();
      // This gives eventCount structures that share the native memory of p_sCanMsg, so the whole
      // array is sent as one contiguous block.
      final CANMSG[] sCanMsg = (CANMSG[]) p_sCanMsg.toArray(eventCount);

      // create the message-buffer
      createMessageBuffer(sCanMsg, txID, msgData, eventCount, leftOver);

      // transmit the CAN message
      xStatus = IXXAT_API.canChannelSendMultipleMessages(hCanChn.getValue(), IxxatApi.INFINITE.intValue(), new IntByReference(
          eventCount),
                                                         p_sCanMsg);
      // Only the first message's data bytes are logged.
      Logger.getLogger(CanIxxat.class.getName()).log(Level.FINE, "SENT DATA: {0}", CanUtilities.printBytesToHex(p_sCanMsg.abData));

      if (xStatus != IxxatApi.VCI_OK) {
        printErrorDescription(xStatus);
      }
    } catch (LastErrorException err) {
      Logger.getLogger(CanIxxat.class.getName()).log(Level.SEVERE, err.getMessage());
    }
    return xStatus == IxxatApi.VCI_OK;
  }

  /**
   * Fills one CANMSG per 8-byte chunk. Every message gets the same identifier and is flagged
   * extended, which matches the extended mode set in configureChannel.
   */
  void createMessageBuffer(CANMSG[] sCanMsg, int txID, byte[] msgData, int eventCount, int leftOver) {
    // Fill the information for sent messages
    int count;
    int dataPosition;
    for (int i = 0; i < eventCount; i++) {
      //Copy buffer content to the message data;
      if (i == (eventCount - 1)) {
        //Copy message with leftOver
        count = IxxatApi.MAX_MSG_LEN * i;
        count += (leftOver == 0) ? IxxatApi.MAX_MSG_LEN : leftOver;
      } else {
        //Copy data until the end of the array
        count = IxxatApi.MAX_MSG_LEN * (i + 1);
      }

      // fill the information of the message object
      sCanMsg[i].dwMsgId = txID;
      sCanMsg[i].uMsgInfo.Bits.setType(IxxatApi.CAN_MSGTYPE_DATA);
      // The DLC field is 4 bits wide. For example, a length of 8 sets data bits 16 to 19 to 0x00080000.
      sCanMsg[i].uMsgInfo.Bits.setDlc(count - IxxatApi.MAX_MSG_LEN * i);
      sCanMsg[i].uMsgInfo.Bits.setSrr(1);
      sCanMsg[i].uMsgInfo.Bits.setExt(1);

      //Set new position for buffer
      dataPosition = 0;

      // position for data
      for (int j = (IxxatApi.MAX_MSG_LEN * i); j < count; j++) {
        // The source index runs from 8*i while dataPosition restarts at 0, so chunk i is copied to
        // the front of its own abData.
        sCanMsg[i].abData[dataPosition] = msgData[j];
        dataPosition++;
      }
    }
  }

  /**
   * Configure channel baudrate, initializing control pointer
   *
   * @param xlChannelNumber 1-based number of the CAN line controller
   * @param baudRate bit rate in bit/s
   * @return true if configured successfully
   */
  @Override
  public boolean configureChannel(int xlChannelNumber, int baudRate) {
    // This stays an error unless every step succeeds. The first failing step stops all later
    // steps.
    int xStatus = IxxatApi.VCI_ERROR;
    try {
      // open a message channel
      xStatus = IXXAT_API.canChannelOpen(hDevice.getValue(), 0, false, hCanChn);
      if (xStatus == IxxatApi.VCI_OK) {
        // initialize the message channel
        xStatus = IXXAT_API.canChannelInitialize(
            hCanChn.getValue(),
            RX_FIFO_SIZE, RX_THRESHOLD,
            TX_FIFO_SIZE, TX_THRESHOLD);
      }
      if (xStatus == IxxatApi.VCI_OK) {
        // activate the message channel
        xStatus = IXXAT_API.canChannelActivate(hCanChn.getValue(), true);
      }
      if (xStatus == IxxatApi.VCI_OK) {
        // open a controller channel
        xStatus = IXXAT_API.canControlOpen(hDevice.getValue(), xlChannelNumber - 1, hCanCtl);
      }
      // Unknown bit rates fall back to the 10 kbps timing in getBaudrate.
      if (xStatus == IxxatApi.VCI_OK) {
        byte[] bBtr = getBaudrate(baudRate);
        // initialize the controller channel
        xStatus = IXXAT_API.canControlInitialize(hCanCtl.getValue(),
                                                 (byte) (IxxatApi.CAN_OPMODE_EXTENDED | IxxatApi.CAN_OPMODE_ERRFRAME),
                                                 bBtr[0],
                                                 bBtr[1]);
      }
      if (xStatus == IxxatApi.VCI_OK) {
        // set acceptance filter
        xStatus = IXXAT_API.canControlSetAccFilter(hCanCtl.getValue(), true, IxxatApi.CAN_ACC_CODE_ALL,
                                                   IxxatApi.CAN_ACC_MASK_ALL);
      }
    } catch (LastErrorException err) {
      Logger.getLogger(CanIxxat.class.getName()).log(Level.SEVERE, err.getMessage());
    }
    if (xStatus != IxxatApi.VCI_OK) {
      printErrorDescription(xStatus);
    }
    return (xStatus == IxxatApi.VCI_OK);
  }

  /**
   * Waits up to 100 ms for one message. The return value is the number of data bytes copied, and
   * it is 0 on timeout, error or any message that is not a data message.
   */
  @Override
  public int readMessageBuffer(byte[] receiveData, IntByReference pRxId) {

    int xStatus = IxxatApi.VCI_ERROR;
    int count = 0;
    try {
      CANMSG sCanMsg = new CANMSG();
      xStatus = IXXAT_API.canChannelReadMessage(hCanChn.getValue(), 100, sCanMsg);
      //Receive data packet
      if (xStatus == IxxatApi.VCI_OK && sCanMsg.uMsgInfo.Bits.getType() == IxxatApi.CAN_MSGTYPE_DATA) {
        Logger.getLogger(CanIxxat.class.getName()).log(Level.FINE, "DATA: {0}", CanUtilities.printBytesToHex(sCanMsg.abData));
        // The DLC field can reach 15 but abData holds 8 bytes, so receiveData needs room for at
        // least 8 bytes.
        count = sCanMsg.uMsgInfo.Bits.getDlc();
        //put Received data in the buffer
        System.arraycopy(sCanMsg.abData, 0, receiveData, 0, count);
        // pRxId is written only when data was received. Otherwise it keeps its old value.
        pRxId.setValue(sCanMsg.dwMsgId);
      }
    } catch (LastErrorException err) {
      Logger.getLogger(CanIxxat.class.getName()).log(Level.SEVERE, err.getMessage());
    }
    if (xStatus != IxxatApi.VCI_OK) {
      printErrorDescription(xStatus);
    }
    return count;
  }

  @Override
  public boolean startStop(boolean activate) {
    int xStatus = IxxatApi.VCI_ERROR;
    try {
      if (activate) {
        // activate the CAN channel
        xStatus = IXXAT_API.canControlStart(hCanCtl.getValue(), true);
        // The open flag is set only after the controller has actually started.
        if (xStatus == IxxatApi.VCI_OK) {
          // set port open flag
          g_isOpenPort = true;
        }
      } else {
        // set port open flag
        g_isOpenPort = false;
        // deactivate the CAN channel
        xStatus = IXXAT_API.canControlReset(hCanCtl.getValue());
        // close the controller channel
        xStatus = IXXAT_API.canControlClose(hCanCtl.getValue());
      }
    } catch (LastErrorException err) {
      Logger.getLogger(CanIxxat.class.getName()).log(Level.SEVERE, err.getMessage());
    }
    if (xStatus != IxxatApi.VCI_OK) {
      printErrorDescription(xStatus);
    }
    return (xStatus == IxxatApi.VCI_OK);
  }

  @Override
  public boolean isOpenPort() {
    return g_isOpenPort;
  }

  @Override
  public boolean initDriver(String hardwareName) {
    int xStatus = IxxatApi.VCI_ERROR;
    VCIID.ByReference pVciidDevice = new VCIID.ByReference();
    GUID rHardwareId = new GUID();

    // set the hardware name and convert it from java string to c string
    hardware = hardwareName;
    // ISO-8859-1, as getDrivers decodes the ids. More than 16 bytes make arraycopy throw an
    // exception that is not caught here.
    byte[] hardwareId = hardware.getBytes(StandardCharsets.ISO_8859_1);

    try {
      // open device matching the selected hardware entry
      System.arraycopy(hardwareId, 0, rHardwareId.data, 0, hardwareId.length);
      // The GUID is zero-padded past the name, so the lookup matches on the raw bytes of the
      // hardware name.
      xStatus = IXXAT_API.vciFindDeviceByHwid(rHardwareId, pVciidDevice);

      if (xStatus == IxxatApi.VCI_OK) {
        // open device and check its capabilities
        xStatus = IXXAT_API.vciDeviceOpen(pVciidDevice, hDevice);
      }
    } catch (LastErrorException err) {
      Logger.getLogger(CanIxxat.class.getName()).log(Level.SEVERE, err.getMessage());
    }
    if (xStatus != IxxatApi.VCI_OK) {
      printErrorDescription(xStatus);
    }
    return xStatus == IxxatApi.VCI_OK;
  }

  @Override
  public boolean cleanUp() {
    // The native close results are ignored, so this always returns true.
    finalizeApp();
    g_isOpenPort = false;
    return true;
  }

  @Override
  public boolean flushQueue() {
    // We need to implement this function, but there is nothing required here
    return true;
  }

  /**
   * The controller is reset before anything is closed, and the device is closed last because the
   * channel and controller handles belong to it.
   */
  private void finalizeApp() {
    IXXAT_API.canControlReset(hCanCtl.getValue());
    IXXAT_API.canChannelClose(hCanChn.getValue());
    IXXAT_API.canControlClose(hCanCtl.getValue());
    IXXAT_API.vciDeviceClose(hDevice.getValue());
  }

  private void printErrorDescription(int errorCode) {
    // Any text past the driver's terminator stays as zero bytes in the decoded string.
    final byte[] description = new byte[256];
    IXXAT_API.vciFormatError(errorCode, description, description.length);
    final String message = new String(description, StandardCharsets.UTF_8);
    Logger.getLogger(CanIxxat.class.getName()).log(Level.SEVERE, message);
  }

  /**
   * Maps a bit rate in bit/s to the two bus timing register bytes. Any rate not listed gets the 10
   * kbps timing.
   */
  private static byte[] getBaudrate(int baudrate) {
    byte[] btrs = new byte[2];
    switch (baudrate) {
      case 20000:
        btrs[0] = IxxatApi.CAN_BT0_20KB;
        btrs[1] = IxxatApi.CAN_BT1_20KB;
        break;
      case 50000:
        btrs[0] = IxxatApi.CAN_BT0_50KB;
        btrs[1] = IxxatApi.CAN_BT1_50KB;
        break;
      case 100000:
        btrs[0] = IxxatApi.CAN_BT0_100KB;
        btrs[1] = IxxatApi.CAN_BT1_100KB;
        break;
      case 125000:
        btrs[0] = IxxatApi.CAN_BT0_125KB;
        btrs[1] = IxxatApi.CAN_BT1_125KB;
        break;
      case 250000:
        btrs[0] = IxxatApi.CAN_BT0_250KB;
        btrs[1] = IxxatApi.CAN_BT1_250KB;
        break;
      case 500000:
        btrs[0] = IxxatApi.CAN_BT0_500KB;
        btrs[1] = IxxatApi.CAN_BT1_500KB;
        break;
      case 800000:
        btrs[0] = IxxatApi.CAN_BT0_800KB;
        btrs[1] = IxxatApi.CAN_BT1_800KB;
        break;
      case 1000000:
        btrs[0] = IxxatApi.CAN_BT0_1000KB;
        btrs[1] = IxxatApi.CAN_BT1_1000KB;
        break;
      default:
        btrs[0] = IxxatApi.CAN_BT0_10KB;
        btrs[1] = IxxatApi.CAN_BT1_10KB;
        break;
    }
    return btrs;
  }

  /**
   * Lists the unique hardware ids of the IXXAT devices found on the system.
   *
   * @return String array of hardware names
   */
  @Override
  public String[] getDrivers() {
    List<String> hardwares = new ArrayList<>();
    int xStatus = IxxatApi.VCI_ERROR;
    try {
      //Information
      VCIDEVICEINFO sInfo = new VCIDEVICEINFO();

      // get the number of hardware entries
      PointerByReference hEnum = new PointerByReference();
      xStatus = IXXAT_API.vciEnumDeviceOpen(hEnum);
      if (xStatus == IxxatApi.VCI_OK) {
        // This is reset so that finding no devices is not reported as success. The close result
        // below then overwrites it.
        xStatus = IxxatApi.VCI_ERROR;
        // read information about hardware
        for (int i = 0; i < 5; i++) {
          int nextStatus = IXXAT_API.vciEnumDeviceNext(hEnum.getValue(), sInfo);
          if (nextStatus != IxxatApi.VCI_OK) {
            break;
          }
          // Each entry keeps all 16 GUID bytes, so it can be fed back to initDriver byte for byte.
          // ISO-8859-1 maps every byte to one character.
          hardwares.add(new String(sInfo.UniqueHardwareId.data, StandardCharsets.ISO_8859_1));
          xStatus = nextStatus;
        }
        xStatus = IXXAT_API.vciEnumDeviceClose(hEnum.getValue());
      }
    } catch (LastErrorException err) {
      Logger.getLogger(CanIxxat.class.getName()).log(Level.SEVERE, err.getMessage());
    }
    if (xStatus != IxxatApi.VCI_OK) {
      printErrorDescription(xStatus);
    }
    return hardwares.toArray(new String[0]);
  }

  @Override
  public boolean isLinuxSupported() {
    return false;
  }

  @Override
  public boolean isWindowsSupported() {
    return true;
  }

  @Override
  public boolean isX86Supported() {
    return false;
  }

  @Override
  public String name() {
    return DRIVE_NAME;
  }

}

/*
 * Drives CAN hardware through the Vector XL driver library, which is loaded with JNA from the
 * working directory. getDrivers opens the driver on its own and lists the hardware as names of the
 * form TYPE-serial. A caller then passes one of those names to initDriver, which splits it and
 * opens the driver, and next calls configureChannel, which resolves the channel mask, opens the
 * port and sets the bitrate. startStop, transmit, readMessageBuffer and flushQueue all work on the
 * shared port handle and channel mask. cleanUp closes the port and the driver, so initDriver must
 * run again before the next configureChannel.
 */
package net.pelmevia.wcomm.wcommcanvector;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.can.CanProvider;
import net.pelmevia.wcomm.can.CanUtilities;
import org.openide.util.lookup.ServiceProvider;

/**
 * Registered with the Lookup service provider mechanism so that it can be found as a CanProvider
 * implementation.
 */
@ServiceProvider(service = CanProvider.class)
public class CanVector extends CanProvider {

    private static final String DRIVE_NAME = "Vector";
    private static final int RECEIVE_EVENT_SIZE = 1;
    private static final int RX_QUEUE_SIZE = 4096;        // internal driver receive queue size
    private static final String APP_NAME = "xlCAN_WEG";
    private final VectorApi vectorApi;
    private final IntByReference g_hMsgEvent;
    private final NativeLongByReference p_xlPortHandle;
    /**
     * This holds a separate value from p_xlPortHandle, which is why it must be updated by hand.
     * configureChannel copies the opened handle into it, and initDriver and cleanUp reset it to
     * XL_INVALID_PORTHANDLE.
     */
    private final NativeLong g_xlPortHandle;
    private boolean g_isOpenPort;
    /**
     * Stays 0 until configureChannel runs. It is set to -1 when no matching channel is found.
     */
    private long g_xlChannelMask = 0;
    private Pointer g_xlPermissionMask;
    /**
     * hardware and serialNumber are parsed by initDriver and read by getDeviceChannelMask to pick
     * the channel.
     */
    private String hardware;
    private long serialNumber;

    public CanVector() {
        // Protected mode lets JNA turn native memory faults into Java Errors where the platform
        // supports it. transmit catches such Errors.
        Native.setProtected(true);
        // The backslash path and the 64-bit library name fit the platform flags at the end of the
        // class, which allow only 64-bit Windows.
        vectorApi = Native.load(System.getProperty("user.dir") + "\\vxlapi64", VectorApi.class);
        g_isOpenPort = false;
        p_xlPortHandle = new NativeLongByReference();
        g_xlPortHandle = p_xlPortHandle.getValue();
        g_hMsgEvent = new IntByReference();
    }

    @Override
    public boolean transmit(int txID, byte[] msgData, int msgLenght) {
        // Every frame of the message is sent with the top bit of the ID set.
        int txMsgID = txID | 0x80000000;
        short xlStatus = -1;
        // The payload is split into 8-byte frames. For example, msgLenght 20 gives eventCount 3
        // and leftOver 4.
        int eventCount = (msgLenght + VectorApi.MAX_MSG_LEN - 1) / VectorApi.MAX_MSG_LEN;
        // When leftOver is 0 the last frame is full. For example, msgLenght 16 gives eventCount 2
        // and leftOver 0, so frame 1 carries 8 bytes.
        int leftOver = msgLenght % VectorApi.MAX_MSG_LEN;
        VectorApi.XLevent.ByReference p_xlEventList = new VectorApi.XLevent.ByReference();
        // toArray makes p_xlEventList element 0 of a contiguous native array, so passing
        // p_xlEventList hands all eventCount events to the driver.
        VectorApi.XLevent[] xlEventList = (VectorApi.XLevent[]) p_xlEventList.toArray(eventCount);

        createMessageBuffer(xlEventList, new VectorApi.UnsignedInt(txMsgID), msgData, eventCount, leftOver);

        try {
            xlStatus = vectorApi.xlCanTransmit(g_xlPortHandle, g_xlChannelMask, new IntByReference(eventCount), p_xlEventList);

            // Only the data of the first frame is logged, because p_xlEventList is element 0.
            Logger.getLogger(CanVector.class.getName()).log(Level.FINE, "SENT DATA: " + CanUtilities.printBytesToHex(p_xlEventList.tagData.msg.data));
        } catch (Error err) {
            Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
        }

        return xlStatus == VectorApi.XL_SUCCESS;
    }

    /**
     * Frame i takes msgData bytes from 8*i onward, and msgData must hold at least all the bytes
     * covered by the frames. For msgLenght 20, frames 0 and 1 get bytes 0–7 and 8–15, and frame 2
     * gets bytes 16–19 with a DLC of 4.
     */
    void createMessageBuffer(VectorApi.XLevent[] eventList, VectorApi.UnsignedInt txMsgID, byte[] msgData, int eventCount, int leftOver) {
        for (int i = 0; i < eventCount; i++) {
            int count;
            if (i == (eventCount - 1)) {
                count = (leftOver == 0) ? VectorApi.MAX_MSG_LEN : leftOver;
            } else {
                count = VectorApi.MAX_MSG_LEN;
            }

            eventList[i].tag = VectorApi.XL_TRANSMIT_MSG.byteValue(); /* event type            */
            eventList[i].tagData.msg.id.setValue(txMsgID.intValue()); /* message id            */
            eventList[i].tagData.msg.dlc.setValue((short) count); /* data length code     */
            eventList[i].tagData.msg.flags.setValue(0); /* flags                 */
            int dataPosition = 0;
            for (int j = (VectorApi.MAX_MSG_LEN * i); j < VectorApi.MAX_MSG_LEN * i + count; j++) {
                eventList[i].tagData.msg.data[dataPosition] = msgData[j];
                dataPosition++;
            }
        }
    }

    @Override
    public boolean configureChannel(int xlChannelNumber, int baudRate) {
        // initDriver must have run first, because it allocates g_xlPermissionMask and sets the
        // hardware and serial used for the lookup.
        g_xlChannelMask = getDeviceChannelMask(xlChannelNumber);
        // Permission is requested for exactly the channel being opened.
        g_xlPermissionMask.setLong(0, g_xlChannelMask);

        // The -1 "not found" value from getDeviceChannelMask fails this test, and so does 0, so no
        // port is opened in either case.
        int xlStatus = (g_xlChannelMask > 0) ? VectorApi.XL_SUCCESS : VectorApi.XL_ERROR;

        try {
            if (VectorApi.XL_SUCCESS == xlStatus) {
                /* open ONE port including all specified channels */
                xlStatus = vectorApi.xlOpenPort(p_xlPortHandle,
                        APP_NAME,
                        g_xlChannelMask,
                        g_xlPermissionMask,
                        new VectorApi.UnsignedInt(RX_QUEUE_SIZE),
                        new VectorApi.UnsignedInt(3),
                        new VectorApi.UnsignedInt(1));
                // the driver writes the opened handle into p_xlPortHandle only
                g_xlPortHandle.setValue(p_xlPortHandle.getValue().longValue());
            }

            // The handle check catches a call that reports success but leaves the handle invalid.
            if (xlStatus == VectorApi.XL_SUCCESS && g_xlPortHandle.intValue() != VectorApi.XL_INVALID_PORTHANDLE) {
                // The port is marked open before the bitrate is set. If a later step fails,
                // cleanUp clears the flag again.
                g_isOpenPort = true;
                /* if port successfully opened, set some parameters */
                xlStatus = vectorApi.xlCanSetChannelBitrate(g_xlPortHandle, g_xlChannelMask, new NativeLong(baudRate));

                if (xlStatus == VectorApi.XL_SUCCESS) {
                    xlStatus = vectorApi.xlSetNotification(g_xlPortHandle, g_hMsgEvent, RECEIVE_EVENT_SIZE);
                }
            }
        } catch (LastErrorException err) {
            Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
            xlStatus = VectorApi.XL_ERROR;
        }

        // Any failure closes both the port and the driver, so the caller has to call initDriver
        // again before retrying.
        if (xlStatus != VectorApi.XL_SUCCESS) {
            cleanUp();
        }

        return xlStatus == VectorApi.XL_SUCCESS;
    }

    /**
     * Returns the driver's mask for the channel that matches the parsed hardware type, the serial
     * number and the channel number. It returns -1 if the driver config call fails, if the type
     * name is unknown, or if no channel matches.
     */
    private long getDeviceChannelMask(int channelNumber) {
        long channelMask = -1;

        VectorApi.XL_HWTYPE[] hwTypes = VectorApi.XL_HWTYPE.values();

        VectorApi.XL_DRIVER_CONFIG.ByReference g_xlDrvConfig = new VectorApi.XL_DRIVER_CONFIG.ByReference();
        int xlStatus = vectorApi.xlGetDriverConfig(g_xlDrvConfig);
        if (VectorApi.XL_SUCCESS == xlStatus) {
            // NONE is the default, so a hardware name that matches no enum constant skips the
            // channel search.
            int hardwareType = VectorApi.XL_HWTYPE.NONE.getValue();
            for (VectorApi.XL_HWTYPE hwType : hwTypes) {
                if (hwType.name().equals(hardware)) {
                    hardwareType = hwType.getValue();
                    break;
                }
            }
            if (hardwareType != VectorApi.XL_HWTYPE.NONE.getValue()) {
                for (int i = 0; i < g_xlDrvConfig.channelCount.intValue(); i++) {
                    // Channel numbers are 1-based here but the driver's hwChannel is 0-based, so
                    // channelNumber 1 matches hwChannel 0.
                    if (g_xlDrvConfig.channel[i].hwChannel == (channelNumber - 1)
                            && (g_xlDrvConfig.channel[i].hwType == hardwareType)
                            && (g_xlDrvConfig.channel[i].serialNumber.longValue() == serialNumber)) {
                        channelMask = g_xlDrvConfig.channel[i].channelMask;
                        return channelMask;
                    }
                }
            }
        }
        return channelMask;
    }

    @Override
    public int readMessageBuffer(byte[] receiveData, IntByReference pRxId) {
        // Returns the number of data bytes copied, taken from the DLC. It returns 0 when the queue
        // is empty, when the event is not a received message, or when its flags equal 64.
        int count = 0;
        short xlStatus = 0;

        IntByReference msgsrx = new IntByReference();
        // Asks the driver for at most one event per call.
        msgsrx.setValue(1);

        VectorApi.XLevent xlEvent = new VectorApi.XLevent();

        try {
            xlStatus = vectorApi.xlReceive(g_xlPortHandle, msgsrx, xlEvent);
        } catch (LastErrorException err) {
            Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
        }

        if ((xlStatus != VectorApi.XL_ERR_QUEUE_IS_EMPTY) && (xlEvent.tag == VectorApi.XL_RECEIVE_MSG.intValue())) {
            if (xlEvent.flags != 64) {
                Logger.getLogger(CanVector.class.getName()).log(Level.FINE, "RECEIVED DATA: " + CanUtilities.printBytesToHex(xlEvent.tagData.msg.data));

                count = xlEvent.tagData.msg.dlc.shortValue();
                // receiveData must have room for at least the DLC bytes of the frame.
                System.arraycopy(xlEvent.tagData.msg.data, 0, receiveData, 0, count);
                pRxId.setValue(xlEvent.tagData.msg.id.intValue());
            }
        }
        return count;
    }

    @Override
    public boolean startStop(boolean activate) {
        int xlStatus = VectorApi.XL_ERROR;
        if (activate) {
            try {
                xlStatus = vectorApi.xlActivateChannel(g_xlPortHandle, g_xlChannelMask, new VectorApi.UnsignedInt(1), new VectorApi.UnsignedInt(8));
            } catch (LastErrorException err) {
                Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
            }
        } else {
            try {
                xlStatus = vectorApi.xlDeactivateChannel(g_xlPortHandle, g_xlChannelMask);
            } catch (LastErrorException err) {
                Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
            }
            // The open flag is cleared even when deactivation fails.
            g_isOpenPort = false;
        }
        return xlStatus == VectorApi.XL_SUCCESS;
    }

    @Override
    public boolean isOpenPort() {
        return g_isOpenPort;
    }

    @Override
    public boolean initDriver(String hardwareName) {
        int xlStatus = VectorApi.XL_ERROR;
        // Native 8-byte buffer that configureChannel fills with the channel mask before it opens
        // the port.
        g_xlPermissionMask = new Memory(8); /* set the port permissions later   */
        g_xlPortHandle.setValue(VectorApi.XL_INVALID_PORTHANDLE);

        //SEPARATES THE HARDWARE IDENTIFIER AND THE SERIAL
        String hardwareSplitted[] = hardwareName.split("-");
        // A name without a dash, or with a non-numeric serial, throws here, before the driver is
        // opened. For example, "TYPE-123" gives hardware "TYPE" and serial 123.
        serialNumber = Long.parseLong(hardwareSplitted[1]);
        hardware = hardwareSplitted[0];

        try {
            xlStatus = vectorApi.xlOpenDriver();
        } catch (LastErrorException err) {
            Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
        }
        return xlStatus == VectorApi.XL_SUCCESS;
    }

    @Override
    public boolean cleanUp() {
        int xlStatus = VectorApi.XL_ERROR;
        // A port handle that is still invalid means configureChannel never opened a port. In that
        // case no port is closed and the result stays false.
        if (g_xlPortHandle.intValue() == VectorApi.XL_INVALID_PORTHANDLE) {
            // no port open, nothing to close
        } else {
            try {
                xlStatus = vectorApi.xlClosePort(g_xlPortHandle);
            } catch (LastErrorException err) {
                Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
            }
        }

        g_xlPortHandle.setValue(VectorApi.XL_INVALID_PORTHANDLE);

        // The driver is closed even when no port was open.
        vectorApi.xlCloseDriver();

        g_isOpenPort = false;

        return xlStatus == VectorApi.XL_SUCCESS;
    }

    @Override
    public boolean flushQueue() {
        int xlStatus = VectorApi.XL_ERROR;
        try {
            xlStatus = vectorApi.xlFlushReceiveQueue(g_xlPortHandle);
        } catch (LastErrorException err) {
            Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
        }

        return xlStatus == VectorApi.XL_SUCCESS;
    }

    @Override
    public String[] getDrivers() {
        List<String> hardwares = new ArrayList<>();

        try {
            VectorApi.XL_HWTYPE[] hwTypes = VectorApi.XL_HWTYPE.values();

            // Opens the driver independently of initDriver and closes it again at the end, so this
            // method can run before any channel has been configured.
            int xlStatus = vectorApi.xlOpenDriver();
            if (xlStatus == VectorApi.XL_SUCCESS) {
                VectorApi.XL_DRIVER_CONFIG.ByReference g_xlDrvConfig = new VectorApi.XL_DRIVER_CONFIG.ByReference();
                vectorApi.xlGetDriverConfig(g_xlDrvConfig);

                for (int i = 0; i < g_xlDrvConfig.channelCount.intValue(); i++) {
                    for (VectorApi.XL_HWTYPE hwType : hwTypes) {
                        if (hwType.getValue() == g_xlDrvConfig.channel[i].hwType) {
                            // Only channels with bus capability bit 0x10000 set are listed.
                            if ((g_xlDrvConfig.channel[i].channelBusCapabilities.intValue() & 0x10000) != 0) {
                                // Every channel of one device produces the same name, so the loop
                                // below skips names that are already in the list.
                                String hardwareName = hwType.name() + "-" + g_xlDrvConfig.channel[i].serialNumber.longValue();
                                boolean listed = false;
                                for (String hard : hardwares) {
                                    if (hard.equals(hardwareName)) {
                                        listed = true;
                                        break;
                                    }
                                }
                                if (!listed) {
                                    hardwares.add(hardwareName);
                                }
                                // Stops scanning hardware types after the first type that matches
                                // this channel.
                                break;
                            }
                        }
                    }
                }
                vectorApi.xlCloseDriver();
            }
        } catch (LastErrorException err) {
            Logger.getLogger(CanVector.class.getName()).log(Level.SEVERE, err.getMessage());
        }
        // The array is empty when the driver cannot be opened or no channel qualifies.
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
        // Only the 64-bit library is loaded, so x86 is reported as unsupported.
        return false;
    }

    @Override
    public String name() {
        return DRIVE_NAME;
    }
}

/*
 * Adapts a native PCAN-Basic library, loaded through JNA, to the CanProvider service, which is
 * registered for lookup with @ServiceProvider. configureChannel stores a bit-rate code and a bus
 * address. startStop(true) then initializes that address and holds it in handleChannel, and
 * transmit, readMessageBuffer and cleanUp all pass that handle to the native calls.
 * startStop(false) releases the handle, so configureChannel and then startStop(true) must come
 * before any transmit or read. Where a LastErrorException is caught, it is logged and turned into
 * a false result or a zero count.
 */
package net.pelmevia.wcomm.wcommcanpeak;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.can.CanProvider;
import net.pelmevia.wcomm.can.CanUtilities;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = CanProvider.class)
public class CanPeak extends CanProvider {

    private static final String DRIVE_NAME = "PEAK";
    private final PeakApi peakApi;

    /**
     * Native channel handle; 0 means no channel is held.
     */
    private short handleChannel;
    private boolean isPortOpenned = false;
    /**
     * Defaults used until configureChannel runs; a canChannel of 0 matches no PCAN_USB address.
     */
    private short canSpeed = PeakApi.PCAN_BAUD_1M;
    private short canChannel = 0x00;
    private String hardware;

    public CanPeak() {
        // The path is built from the working directory with a backslash separator, which suits
        // only Windows, the one platform this provider reports as supported.
        peakApi = Native.load(System.getProperty("user.dir") + "\\PCANBasic", PeakApi.class);
    }

    @Override
    public String name() {
        return DRIVE_NAME;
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
    public boolean transmit(int txID, byte[] msgData, int msgLenght) {
        int xStatus = PeakApi.PCAN_ERROR_OK;

        try {
            // A frame carries up to 8 bytes, so a length of 13 gives eventCount 1 and leftOver 5.
            // Only one CAN_Write is made per call, so with 13 bytes only the first 8 are placed in
            // the frame.
            int eventCount = msgLenght / 8;
            int leftOver = msgLenght % 8;
            
            PeakApi.TPCANMsg.ByReference pCanMsg = new PeakApi.TPCANMsg.ByReference();
            createMessageBuffer(pCanMsg, txID, msgData, eventCount, leftOver);

            // Any status other than PCAN_ERROR_OK makes transmit return false.
            xStatus = peakApi.CAN_Write(handleChannel, pCanMsg);
            Logger.getLogger(CanPeak.class.getName()).log(Level.FINE, "SENT DATA: {0}",
                    CanUtilities.printBytesToHex(pCanMsg.DATA));

        } catch (LastErrorException err) {
            Logger.getLogger(CanPeak.class.getName()).log(Level.SEVERE, err.getMessage());
            xStatus = PeakApi.PCAN_ERROR_UNKNOWN;
        }

        return xStatus == PeakApi.PCAN_ERROR_OK;
    }

    /**
     * Sets the ID, the frame type and LEN, then copies count bytes from the start of msgData.
     * msgData must hold at least count bytes, or the copy throws ArrayIndexOutOfBoundsException.
     */
    void createMessageBuffer(PeakApi.TPCANMsg.ByReference pCanMsg, int txID, byte[] msgData, int eventCount, int leftOver) {
        int count;
        // Only a message shorter than a frame shrinks the length: msgLenght 5 gives eventCount 0
        // and a count of 5; msgLenght 8 or more gives a count of 8.
        if (0 == eventCount) {
            count = leftOver;
        } else {
            count = 8;
        }

        pCanMsg.ID = txID;
        // Every frame is sent with a 29-bit extended identifier, whatever the size of txID.
        pCanMsg.MSGTYPE = PeakApi.PCAN_MESSAGE_EXTENDED;
        pCanMsg.LEN = (byte) count;
        int dataPosition = 0;
        for (int j = 0; j < count; j++) {
            pCanMsg.DATA[dataPosition] = msgData[j];
            dataPosition++;
        }
    }

    @Override
    public boolean configureChannel(int xlChannelNumber, int baudRate) {
        // This always returns true. An unknown rate falls back to 10K and an unknown index gives
        // address 0, so a bad setting only shows up when startStop fails.
        canSpeed = getBaudrate(baudRate);
        canChannel = getChannel(xlChannelNumber);

        return true;
    }

    @Override
    public int readMessageBuffer(byte[] receiveData, IntByReference pRxId) {
        int count = 0;

        try {
            PeakApi.TPCANMsg.ByReference pCanMsg = new PeakApi.TPCANMsg.ByReference();
            long timestamp = 0;
            int xStatus = peakApi.CAN_Read(handleChannel, pCanMsg, timestamp);

            // Status frames are dropped and reported as 0 bytes, the same as an empty queue.
            // receiveData must have room for LEN bytes, which is at most 8.
            if ((xStatus == PeakApi.PCAN_ERROR_OK) && (pCanMsg.MSGTYPE != PeakApi.PCAN_MESSAGE_STATUS)) {
                Logger.getLogger(CanPeak.class.getName()).log(Level.FINE, "RECEIVE2: {0}",
                        CanUtilities.printBytesToHex(pCanMsg.DATA));
                count = pCanMsg.LEN;
                System.arraycopy(pCanMsg.DATA, 0, receiveData, 0, count);
                pRxId.setValue(pCanMsg.ID);
            }
        } catch (LastErrorException err) {
            Logger.getLogger(CanPeak.class.getName()).log(Level.SEVERE, err.getMessage());
        }

        return count;
    }

    @Override
    public boolean startStop(boolean activate) {
        int xStatus;
        try {
            // A handle above zero means a channel is already open, so activating again keeps it.
            if (activate && (handleChannel <= 0)) {
                handleChannel = canChannel;
                xStatus = peakApi.CAN_Initialize(handleChannel, canSpeed);
                // A channel of 0 means configureChannel found no matching bus index, so
                // initialization is treated as failed even if the driver accepted it. A failed
                // channel is not held, so the next activate call tries to initialize again.
                if (handleChannel <= 0 || xStatus != PeakApi.PCAN_ERROR_OK) {
                    xStatus = PeakApi.PCAN_ERROR_UNKNOWN;
                    handleChannel = 0;
                } else {
                    isPortOpenned = true;
                }
            } else if (activate && isPortOpenned) {
                xStatus = PeakApi.PCAN_ERROR_OK;
            } else {
                isPortOpenned = false;
                xStatus = peakApi.CAN_Uninitialize(handleChannel);
                handleChannel = 0;
            }
        } catch (LastErrorException err) {
            // Dropping the handle after a native exception lets the next activate try a fresh
            // initialize.
            handleChannel = 0;
            Logger.getLogger(CanPeak.class.getName()).log(Level.SEVERE, err.getMessage());
            xStatus = PeakApi.PCAN_ERROR_UNKNOWN;
        }
        return xStatus == PeakApi.PCAN_ERROR_OK;
    }

    @Override
    public boolean isOpenPort() {
        return isPortOpenned;
    }

    @Override
    public boolean initDriver(String hardwareName) {
        hardware = hardwareName;
        return true;
    }

    @Override
    public boolean cleanUp() {
        // cleanUp releases the channel but leaves handleChannel set, which changes how the next
        // startStop(true) behaves.
        finalizeApp();
        isPortOpenned = false;
        return true;
    }

    private void finalizeApp() {
        peakApi.CAN_Uninitialize(handleChannel);
    }

    @Override
    public boolean flushQueue() {
        return true;
    }

    @Override
    public String[] getDrivers() {
        List<String> hardwares = new ArrayList<>();
        // Buses are probed in enum order from BUS1 and the loop stops at the first failed name
        // query. For example, if BUS1 and BUS2 answer and BUS3 fails, two names are returned and
        // BUS4 is never asked.
        for (PeakApi.PCAN_USB channel : PeakApi.PCAN_USB.values()) {
            // A fresh 33-byte buffer is used for each probe. The name is read as an ISO-8859-1
            // string up to its first NUL byte.
            Pointer hardwareName = new Memory(PeakApi.MAX_LENGTH_HARDWARE_NAME);
            int result = peakApi.CAN_GetValue(channel.getAddress(), PeakApi.PCAN_HARDWARE_NAME,
                    hardwareName, PeakApi.MAX_LENGTH_HARDWARE_NAME);
            if (result != PeakApi.PCAN_ERROR_OK) {
                break;
            }
            hardwares.add(hardwareName.getString(0, "ISO-8859-1"));
        }
        return hardwares.toArray(new String[0]);
    }

    /**
     * Only the listed bit rates map exactly; any other value falls back to 10 kBit/s.
     */
    private static short getBaudrate(int baudrate) {
        return switch (baudrate) {
            case 20000 ->
                PeakApi.PCAN_BAUD_20K;
            case 50000 ->
                PeakApi.PCAN_BAUD_50K;
            case 100000 ->
                PeakApi.PCAN_BAUD_100K;
            case 125000 ->
                PeakApi.PCAN_BAUD_125K;
            case 250000 ->
                PeakApi.PCAN_BAUD_250K;
            case 500000 ->
                PeakApi.PCAN_BAUD_500K;
            case 800000 ->
                PeakApi.PCAN_BAUD_800K;
            case 1000000 ->
                PeakApi.PCAN_BAUD_1M;
            default ->
                PeakApi.PCAN_BAUD_10K;
        };
    }

    /**
     * Maps a 1-based bus index to its PCAN address; for example, 9 gives 0x509. Indexes outside 1
     * to 16 give 0, which startStop treats as a failed initialization.
     */
    private static short getChannel(int index) {
        short address = 0;
        for (PeakApi.PCAN_USB channel : PeakApi.PCAN_USB.values()) {
            if (channel.getIndex() == index) {
                address = channel.getAddress();
                break;
            }
        }
        return address;
    }
}

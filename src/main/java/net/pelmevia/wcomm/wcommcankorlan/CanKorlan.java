/*
 * Adapts a CANAL-style native library, loaded through JNA, to the CanProvider contract and
 * registers it as a lookup service. Callers first store the hardware name with initDriver and the
 * speed and mask with configureChannel. Then startStop(true) opens a channel and keeps its handle,
 * which transmit and readMessageBuffer use. startStop(false) closes the channel and clears the
 * handle. Native LastErrorException is logged and turned into a false or zero result.
 */
package net.pelmevia.wcomm.wcommcankorlan;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.can.CanProvider;
import net.pelmevia.wcomm.can.CanUtilities;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = CanProvider.class)
public class CanKorlan extends CanProvider {

    private static final String DRIVE_NAME = "Korlan";

    private static final String KORLAN_SERIAL_NUMBER_REGISTRY_PATH = "SYSTEM\\CurrentControlSet\\Enum\\USB\\VID_0483&PID_1234";

    /**
     * The library is loaded as soon as the object is constructed, from "usb2can" in the working
     * directory, using a Windows path separator.
     */
    private final KorlanApi korlanApi = Native.load(System.getProperty("user.dir") + "\\usb2can", KorlanApi.class);

    /**
     * Zero means no channel is held; startStop opens a new channel only while this is zero or
     * negative.
     */
    private int handle;

    private boolean isPortOpenned = false;

    /**
     * Goes into the open string after the ';', so it only takes effect at the next open.
     */
    private int canSpeed = 1000; // Em kbit/s
    private int canMask = 0;

    /**
     * Stays null until initDriver runs, in which case the open string becomes "null;1000".
     */
    private String hardware;

    @Override
    public boolean transmit(int txID, byte[] msgData, int msgLenght) {

        int xStatus = 0;

        try {

            // 20 bytes give 2 full frames and 4 left over, yet only one message is sent, holding
            // the first 8 bytes.
            int eventCount = msgLenght / 8;
            int leftOver = msgLenght % 8;

            KorlanApi.CANALMSG.ByReference pCanMsg = new KorlanApi.CANALMSG.ByReference();

            createMessageBuffer(pCanMsg, txID, msgData, eventCount, leftOver);

            xStatus = korlanApi.CanalSend(handle, pCanMsg);

            Logger.getLogger(CanKorlan.class.getName()).log(Level.FINE,
                    "SENT DATA: {0}", CanUtilities.printBytesToHex(pCanMsg.data));

        } catch (LastErrorException e) {
            Logger.getLogger(CanKorlan.class.getName()).log(Level.SEVERE, e.getMessage());
        }

        return xStatus == KorlanApi.CANAL_ERROR_SUCCESS;
    }

    /**
     * msgData must hold at least count bytes. count is the remainder when no whole frame exists
     * (3 bytes give 3); every other case gives 8, the first frame's worth.
     */
    void createMessageBuffer(KorlanApi.CANALMSG.ByReference pCanMsg, int txID, byte[] msgData, int eventCount, int leftOver) {

        int count;
        if (0 == eventCount) {
            count = leftOver;
        } else {
            count = 8;
        }

        pCanMsg.id = txID;
        // Resulta em 0x80000001: flag de envio com frame estendido
        pCanMsg.flags = -(KorlanApi.CANAL_IDFLAG_SEND) + 1;
        // The count is 0 to 8, so it fits the byte; a zero length sends an empty frame.
        pCanMsg.count = (byte) count;

        int dataPosition = 0;

        for (int j = 0; j < count; j++) {
            pCanMsg.data[dataPosition] = msgData[j];
            dataPosition++;
        }

    }

    @Override
    public boolean configureChannel(int xlChannelNumber, int baudRate) {
        // The rate comes in bit/s and is stored in kbit/s, truncated: 500000 gives 500.
        canSpeed = baudRate / 1000;
        // Channel numbers are 1-based, so channel 1 gives mask 0.
        canMask = xlChannelNumber - 1;
        return true;
    }

    @Override
    public int readMessageBuffer(byte[] receiveData, IntByReference pRxId) {

        // Stays 0 on a native error, on a status frame, or on an exception, so 0 means "nothing
        // read".
        int count = 0;

        try {

            KorlanApi.CANALMSG.ByReference pCanMsg = new KorlanApi.CANALMSG.ByReference();

            int xStatus = korlanApi.CanalReceive(handle, pCanMsg);

            // Ignora mensagens com a flag de status
            if ((xStatus == KorlanApi.CANAL_ERROR_SUCCESS) && (pCanMsg.flags != KorlanApi.CANAL_IDFLAG_STATUS)) {

                Logger.getLogger(CanKorlan.class.getName()).log(Level.FINE,
                        "RECEIVE2: {0}", CanUtilities.printBytesToHex(pCanMsg.data));

                // receiveData must hold at least this many bytes, up to 8.
                count = pCanMsg.count;

                System.arraycopy(pCanMsg.data, 0, receiveData, 0, count);

                // pRxId is only updated when a frame is returned.
                pRxId.setValue(pCanMsg.id);

            }

        } catch (LastErrorException e) {
            Logger.getLogger(CanKorlan.class.getName()).log(Level.SEVERE, e.getMessage());
        }

        return count;
    }

    @Override
    public boolean startStop(boolean activate) {

        int xStatus;

        try {
            // A channel is opened only when none is held; activating an open one keeps it.
            if (activate && (handle <= 0)) {

                // For example, hardware "ABC" at 500 kbit/s opens with "ABC;500".
                String configStr = hardware + ";" + canSpeed;
                int flags = 0;
                handle = korlanApi.CanalOpen(configStr, flags);

                // The mask is applied before the handle is checked. On failure the handle keeps
                // its value while the port stays unmarked.
                xStatus = korlanApi.CanalSetMask(handle, canMask);

                if (handle > 0 && xStatus == KorlanApi.CANAL_ERROR_SUCCESS) {
                    this.isPortOpenned = true;
                } else {
                    xStatus = KorlanApi.CANAL_ERROR_NOT_OPEN;
                }

            } else if (activate && isPortOpenned) {
                xStatus = KorlanApi.CANAL_ERROR_SUCCESS;
            } else {
                // Also reached when activating with a handle held but the port not marked open,
                // which closes that handle.
                this.isPortOpenned = false;
                xStatus = korlanApi.CanalClose(this.handle);
                this.handle = 0;
            }
        } catch (LastErrorException e) {
            Logger.getLogger(CanKorlan.class.getName()).log(Level.SEVERE, e.getMessage());
            // Any nonzero code makes the method return false.
            xStatus = 2;
        }
        return xStatus == KorlanApi.CANAL_ERROR_SUCCESS;
    }

    @Override
    public boolean isOpenPort() {
        return isPortOpenned;
    }

    @Override
    public boolean initDriver(String hardwareName) {
        this.hardware = hardwareName;
        return true;
    }

    @Override
    public boolean cleanUp() {
        // Nothing is released here; the channel is closed only through startStop(false).
        return true;
    }

    @Override
    public boolean flushQueue() {
        return true;
    }

    @Override
    public String name() {
        return DRIVE_NAME;
    }

    @Override
    public boolean isWindowsSupported() {
        return true;
    }

    @Override
    public boolean isLinuxSupported() {
        return false;
    }

    @Override
    public boolean isX86Supported() {
        return false;
    }

    @Override
    public String[] getDrivers() {
        // Returns the names of the subkeys under a fixed USB device key in HKEY_LOCAL_MACHINE.
        return getSerialNumberOnRegistry(WinReg.HKEY_LOCAL_MACHINE, KORLAN_SERIAL_NUMBER_REGISTRY_PATH);
    }

    private String[] getSerialNumberOnRegistry(WinReg.HKEY hkey, String path) {
        try {
            return Advapi32Util.registryGetKeys(hkey, path);
        } catch (Exception e) {
            return new String[0];
        }
    }

}

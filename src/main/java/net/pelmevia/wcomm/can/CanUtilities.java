package net.pelmevia.wcomm.can;

import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Holds only static helpers. Being abstract, it cannot be instantiated directly.
 */
public abstract class CanUtilities {

    /** Formats the frame bytes for the log, e.g. "01 0a ff". */
    public static String printBytesToHex(byte[] data) {
        return Util.toHexString(data);
    }
}

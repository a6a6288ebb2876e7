package net.pelmevia.wcomm.can;

import com.sun.jna.ptr.IntByReference;

/**
 * A CAN driver: lists its hardware, opens a channel on it and sends and receives frames.
 */
public abstract class CanProvider {

    /** Sends msgData as a frame with the identifier txID. */
    public abstract boolean transmit(int txID, byte[] msgData, int msgLenght);

    /** Opens the 1-based channel at the bit rate. */
    public abstract boolean configureChannel(int channel, int baudRate);

    /** Copies the next received frame into receiveData and its identifier into pRxId; returns its length, 0 when none. */
    public abstract int readMessageBuffer(byte[] receiveData, IntByReference pRxId);

    public abstract boolean startStop(boolean activate);

    public abstract boolean isOpenPort();

    /** Selects the hardware, by a name that {@link #getDrivers()} gives. */
    public abstract boolean initDriver(String hardwareName);

    public abstract boolean cleanUp();

    public abstract boolean flushQueue();

    /**
     * Reported as the "driver" field of the list that CanDrivers builds.
     */
    public abstract String name();

    /**
     * CanDrivers asks this only on Windows, and asks isLinuxSupported only on Linux, so a driver
     * that reports neither is never listed.
     */
    public abstract boolean isWindowsSupported();

    public abstract boolean isLinuxSupported();

    /** Whether the driver runs on 32-bit x86. */
    public abstract boolean isX86Supported();

    /** @return the names of the hardware the driver reaches */
    public abstract String[] getDrivers();
}

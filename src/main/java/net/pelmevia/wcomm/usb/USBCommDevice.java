/*
 * Base class for USB devices that move bytes through a pair of streams. Writes are flushed at
 * once, and every read and the available count go straight to the input stream. Both streams start
 * null, so a subclass must set them before any I/O. The timeout starts at the master's default of
 * 1000 and is only stored here.
 */
package net.pelmevia.wcomm.usb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.pelmevia.wcomm.deviceconnections.CommDevice;
import net.pelmevia.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

@SuppressWarnings("WeakerAccess")
public abstract class USBCommDevice extends CommDevice {

    protected final int deviceNumber;
    protected int m_intTimeout;
    protected InputStream m_inputStream;
    protected OutputStream m_outputStream;
    
    public USBCommDevice(int deviceNumber) {
        this.deviceNumber = deviceNumber;
        this.m_intTimeout = ModbusUsbRTUMaster.DEFAULT_TIMEOUT;
    }

    public void setTimeout(int intTimeout) {
        this.m_intTimeout = intTimeout;
    }

    public int getTimeout() {
        return m_intTimeout;
    }

    @Override
    public void writeBytes(byte[] b, int off, int len) throws IOException {
        this.m_outputStream.write(b, off, len);
        // Flushing pushes the request out before the master waits for its reply.
        this.m_outputStream.flush();
    }

    public int read() throws IOException {
        return this.m_inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Returns whatever count the stream gives; the master treats zero or less as a timeout.
        return this.m_inputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.m_inputStream.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return this.m_inputStream.available();
    }

}

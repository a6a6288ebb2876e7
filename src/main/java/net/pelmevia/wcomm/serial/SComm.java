package net.pelmevia.wcomm.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.deviceconnections.CommDevice;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Serial communication using SerialPort java implementation.
 */
public class SComm extends CommDevice {

    /**
     * Stop bits and parity are stored as jSerialComm codes, not as counts or user values.
     */
    private static final Logger LOG = Logger.getLogger(SComm.class.getName());

    private final String portName;
    private int baudrate;
    private int timeout;
    private int databits;
    private int stopbits;
    private int parity;
    private boolean rts;
    private boolean dtr;

    /**
     * Cached by getPortIdentifier. Once non-null it is never looked up again, so a later rename or
     * unplug is not seen.
     */
    private SerialPort portId;
    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;

    public static class Builder {
        private final String portName;
        private int baudrate;
        private int databits;
        private int stopbits;
        private int parity;
        private int timeout;
        private boolean rts;
        private boolean dtr;

        public Builder(String portName) {
            this.portName = portName;
            this.baudrate = 9600;
            this.databits = 8;
            this.stopbits = 1;
            this.parity = 0;
            this.timeout = 1000;
            this.rts = false;
            this.dtr = false;
        }

        public Builder baudrate(int baudrate) {
            this.baudrate = baudrate;
            return this;
        }

        public Builder databits(int databits) {
            this.databits = databits;
            return this;
        }

        public Builder stopbits(int stopbits) {
            this.stopbits = stopbits;
            return this;
        }

        public Builder parity(int parity) {
            this.parity = parity;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder rts(boolean rts) {
            this.rts = rts;
            return this;
        }

        public Builder dtr(boolean dtr) {
            this.dtr = dtr;
            return this;
        }

        public SComm build() {
            return new SComm(this);
        }
    }

    /**
     * The builder's stop bits and parity are converted here. Every getter and the openPort call
     * therefore use jSerialComm codes: two stop bits are stored as 3.
     */
    private SComm(Builder builder) {
        this.portName = builder.portName;
        this.baudrate = builder.baudrate;
        this.databits = builder.databits;
        this.stopbits = getJSerialStopbits(builder.stopbits);
        this.parity = getJSerialParity(builder.parity);
        this.timeout = builder.timeout;
        this.rts = builder.rts;
        this.dtr = builder.dtr;
    }

    /**
     * Get port identifier for all serial implementations.
     * 
     * @return SerialPort object
     */
    private SerialPort getPortIdentifier() {
        // A failed lookup leaves portId null, so the next call tries again. Only a non-null result
        // is cached.
        if (this.portId == null) {
            try {
                this.portId = SerialPort.getCommPort(this.portName);
                if (this.portId == null) {
                    LOG.log(Level.WARNING, "{0} does not exist!", this.portName);
                }
            } catch (Exception ex) {
                // Any exception from the lookup is logged here and swallowed, so callers just see
                // null.
                LOG.log(Level.SEVERE, "{0} does not exist!", this.portName);
            }
        }
        return this.portId;
    }

    /**
     * Open serial port.
     */
    @Override
    public void openPort() {
        // Does nothing if the port cannot be resolved. The streams stay null and isOpenPort keeps
        // returning false.
        this.serialPort = getPortIdentifier();

        if (this.serialPort != null) {
            this.serialPort.openPort();

            if (this.serialPort.isOpen()) {
                LOG.log(Level.INFO, "Port opened >> {0}", this.portName);

                // Line settings and RTS/DTR are read from the fields only here. Setter calls made
                // after opening need another openPort to reach the hardware.
                this.serialPort.setComPortParameters(this.baudrate, this.databits, this.stopbits, this.parity);

                // enableRts and enableDtr dereference serialPort, so they are only called after a
                // successful open.
                enableRts(this.rts);
                enableDtr(this.dtr);

                this.outputStream = this.serialPort.getOutputStream();
                this.inputStream = this.serialPort.getInputStreamWithSuppressedTimeoutExceptions();

                // Semi-blocking read (mode 1) with the response timeout for read and write
                this.serialPort.setComPortTimeouts(1, this.timeout, this.timeout);

                // Stop bits and parity are logged as their stored jSerialComm codes. For example,
                // two stop bits log as 3.
                String portSettings = "Port " + portName
                        + " Settings >> Baud Rate: " + Integer.toString(baudrate)
                        + " | Data bits: " + Integer.toString(databits)
                        + " | Stop bits: " + Integer.toString(stopbits)
                        + " | Parity: " + Integer.toString(parity)
                        + " | Response timeout: " + Integer.toString(timeout);
                LOG.log(Level.INFO, portSettings);
            } else {
                LOG.log(Level.WARNING, "Fail to open port >> {0}", this.portName);
            }
        }
    }

    /**
     * Set or clear request to send (control bit/flag).
     * @param enable True enabled, false disabled
     */
    private void enableRts(boolean enable) {
        if (enable) {
            this.serialPort.setRTS();
        } else {
            this.serialPort.clearRTS();
        }
    }

    /**
    * Enable data terminal ready (control bit/flag).
     * 
     * @param enable True enabled, false disabled
     */
    private void enableDtr(boolean enable) {
        if (enable) {
            this.serialPort.setDTR();
        } else {
            this.serialPort.clearDTR();
        }
    }

    /**
     * Verify if port is open.
     *
     * @return bool
     */
    public boolean isOpenPort() {
        // All four checks are needed. serialPort alone is set even when opening failed.
        return this.serialPort != null && this.inputStream != null && this.outputStream != null && this.serialPort.isOpen();
    }

    /**
     * Close the port.
     */
    @Override
    public void closePort() {
        // If closing the output stream throws, the port's own closePort is not reached. The stream
        // fields are not reset, so isOpenPort turns false only through serialPort.isOpen().
        try {
            if (this.serialPort != null) {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
                this.serialPort.closePort();

                LOG.log(Level.INFO, "Port closed! >> {0}", this.portName);
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Write bytes to port.
     *
     * @param bytes Array of bytes
     * @param offset Starting point
     * @param len Number of bytes
     * @throws IOException On I/O error
     */
    @Override
    public void writeBytes(byte[] bytes, int offset, int len) throws IOException {
        // The hex dump is built only when the global logger accepts INFO; this logger's own level
        // is not checked.
        if (Logger.getGlobal().isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "Sending: {0} >> {1}", new Object[]{Util.toHexString(bytes, offset, len), this.portName});
        }
        // Requires a successful openPort; before that outputStream is null and this throws
        // NullPointerException.
        outputStream.write(bytes, offset, len);
        outputStream.flush();
    }

    /**
     * Read single byte.
     *
     * @return Returns -1 at end of stream
     * @throws IOException On I/O error
     */
    @Override
    public int read() throws IOException {
        // Requires a successful openPort; before that inputStream is null.
        return inputStream.read();
    }

    /**
     * Read bytes into array.
     *
     * @param bytes Array to fill
     * @return The total number of bytes read into buffer, or -1
     * @throws IOException On I/O error
     */
    @Override
    public int read(byte[] bytes) throws IOException {
        return inputStream.read(bytes);
    }

    /**
     * Reads bytes into array.
     *
     * @param bytes Array
     * @param offset Buffer offset
     * @param len Number of bytes to read
     * @return Number of bytes actually read
     * @throws IOException On I/O error
     */
    @Override
    public int read(byte[] bytes, int offset, int len) throws IOException {
        return inputStream.read(bytes, offset, len);
    }

    /**
     * Number of available bytes to read.
     *
     * @return Number of bytes available
     * @throws IOException On I/O error
     */
    @Override
    public int available() throws IOException {
        // Reads through serialPort rather than the cached stream, so this needs only a resolved
        // port, not the stream fields.
        return this.serialPort.getInputStream().available();
    }

    /**
     * Get active port name.
     *
     * @return Name of port
     */
    public String getPortName() {
        return this.portName;
    }

    /**
     * Get port baudrate.
     *
     * @return port baudrate.
     */
    public int getBaudRate() {
        return this.baudrate;
    }

    /**
     * Get port data bits.
     *
     * @return Databits
     */
    public int getDatabits() {
        return this.databits;
    }

    /**
     * Get port stop bits.
     *
     * @return Stopbits
     */
    public int getStopbits() {
        return this.stopbits;
    }

    /**
     * Get port parity.
     *
     * @return Parity
     */
    public int getParity() {
        return this.parity;
    }

    /**
     * Set port response timeout. This timeout is applied to read/write operations
     * when the port is opened.
     *
     * @param intTimeout Milliseconds
     */
    public void setTimeout(int intTimeout) {
        this.timeout = intTimeout;
    }

    /**
     * Check if port receive timeout is enabled.
     *
     * @return True if the read timeout is greater than zero
     */
    public boolean isReceiveTimeoutEnabled() {
        // Requires that openPort has run with an existing port; otherwise serialPort is null.
        return this.serialPort.getReadTimeout() > 0;
    }

    /**
     * Get port read timeout.
     *
     * @return Receive timeout
     */
    public int getReceiveTimeout() {
        return this.serialPort.getReadTimeout();
    }

    /**
     * Set port baudrate.
     *
     * @param intBaudRate Baudrate
     */
    public void setBaudRate(int intBaudRate) {
        this.baudrate = intBaudRate;
    }

    /**
     * Set port data bits.
     *
     * @param intDataBits Databits
     */
    public void setDataBits(int intDataBits) {
        this.databits = intDataBits;
    }

    /**
     * Set port stop bits.
     *
     * @param intStopBits Stopbits
     */
    public void setStopBits(int intStopBits) {
        // Takes a count, not a code: 2 becomes 3 (two stop bits), any other value becomes 1.
        this.stopbits = getJSerialStopbits(intStopBits);
    }

    /**
     * Set port parity.
     *
     * @param intParity Parity
     */
    public void setParity(int intParity) {
        this.parity = getJSerialParity(intParity);
    }

    /**
     * Enable/disable request to send.
     *
     * @param enable True enable, false disable
     * @throws Exception Exception
     */
    public void setRTS(boolean enable) throws Exception {
        // Only stored; applied on the next openPort.
        this.rts = enable;
    }

    /**
     * Enable/disable data terminal ready.
     *
     * @param enable True enable, false disable
     * @throws Exception Exception
     */
    public void setDTR(boolean enable) throws Exception {
        // Only stored; applied on the next openPort.
        this.dtr = enable;
    }

    /**
     * Check if port exists.
     *
     * @return If exists returns true.
     */
    public boolean portExists() {
        // This also fills the portId cache used by a later openPort.
        return getPortIdentifier() != null;
    }

    /**
     * Convert Stop bits to jSerialComm values.
     * 
     * @param intStopBits Stop bits
     * @return jSerialComm stop bits value
     */
    private int getJSerialStopbits(int intStopBits) {
        return (intStopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT);
    }

    /**
     * Convert parity bits to jSerialComm values.
     * EVEN_PARITY = 2
     * MARK_PARITY = 3
     * NO_PARITY = 0
     * ODD_PARITY = 1
     * SPACE_PARITY = 4
     * 
     * @param intParity Parity
     * @return jSerialComm parity value
     */
    private int getJSerialParity(int intParity) {
        // 1 to 4 pass through unchanged. Anything else, including negatives, falls back to 0
        // (none).
        switch (intParity) {
            case 1:
                return SerialPort.ODD_PARITY;
            case 2:
                return SerialPort.EVEN_PARITY;
            case 3:
                return SerialPort.MARK_PARITY;
            case 4:
                return SerialPort.SPACE_PARITY;
            default:
                return SerialPort.NO_PARITY;
        }
    }

}

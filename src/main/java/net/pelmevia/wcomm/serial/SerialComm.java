package net.pelmevia.wcomm.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.deviceconnections.CommDeviceProvider;

import org.openide.util.lookup.ServiceProvider;

/**
 * Serial port wrapper class.
 */
@ServiceProvider(service = CommDeviceProvider.class)
public class SerialComm implements CommDeviceProvider {

    /**
     * Baudrate list
     */
    public enum BAUDRATE {
        /**
         * Each value is passed directly as the baud rate. baudrate(int) returns empty for any rate
         * not listed here.
         */
        BAUDRATE_2400(2400),
        BAUDRATE_4800(4800),
        BAUDRATE_9600(9600),
        BAUDRATE_19200(19200),
        BAUDRATE_38400(38400),
        BAUDRATE_57600(57600),
        BAUDRATE_115200(115200);

        private final int value;

        private BAUDRATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static public Optional<BAUDRATE> baudrate(int value) {
            return Arrays.asList(values()).stream().filter(b -> b.getValue() == value).findFirst();
        }
    }

    /**
     * Data bits list
     */
    public enum DATABITS {
        DATABITS_5(5),
        DATABITS_6(6),
        DATABITS_7(7),
        DATABITS_8(8),
        DATABITS_9(9);

        private final int value;

        private DATABITS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static public Optional<DATABITS> databits(int value) {
            return Arrays.asList(values()).stream().filter(b -> b.getValue() == value).findFirst();
        }
    }

    /**
     * Stop bits list
     */
    public enum STOPBITS {
        /**
         * These are jSerialComm codes, not counts, and they match SComm.getStopbits.
         * SComm.setStopBits expects a count: passing STOPBITS_2's value 3 there selects one stop
         * bit.
         */
        STOPBITS_1(1),
        STOPBITS_1_5(2),
        STOPBITS_2(3);

        private final int value;

        private STOPBITS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static public Optional<STOPBITS> stopbits(int value) {
            return Arrays.asList(values()).stream().filter(b -> b.getValue() == value).findFirst();
        }
    }

    /**
     * Parity list
     */
    public enum PARITY {
        /**
         * getValue is the ordinal, so this order defines the codes 0 to 4 that SComm's parity
         * conversion expects. Reordering the constants changes the values.
         */
        PARITY_NONE,
        PARITY_ODD,
        PARITY_EVEN,
        PARITY_MARK,
        PARITY_SPACE;

        public int getValue() {
            return ordinal();
        }

        /**
         * Returns empty for values outside 0 to 4.
         */
        static public Optional<PARITY> parity(int value) {
            return Arrays.asList(values()).stream().filter(b -> b.getValue() == value).findFirst();
        }
    }

    /**
     * System serial ports.
     *
     * @return Array
     */
    public static String[] getPorts() {
        return listPorts().toArray(new String[0]);
    }

    /**
     * Get all system available ports.
     *
     * @return Port list
     */
    private static HashSet<String> listPorts() {
        // The set removes duplicate system names and has no defined order.
        HashSet<String> portList = new HashSet<>();
        SerialPort[] enPortList = SerialPort.getCommPorts();
        for (SerialPort serialPort : enPortList) {
            portList.add(serialPort.getSystemPortName());
        }
        return portList;
    }

    /**
     * Search for port by name.
     *
     * @param strPortName Port name
     * @return If exists returns true otherwise false
     */
    public static boolean portExists(String strPortName) {
        SerialPort[] portList = SerialPort.getCommPorts();
        for (SerialPort serialPort : portList) {
            // The match ignores case, so "com1" finds "COM1".
            if (serialPort.getSystemPortName().equalsIgnoreCase(strPortName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create new serial port instance.
     *
     * @param strPortName Port name (e.g 'COM1')
     * @param intBaudRate Baudrate (e.g 9600)
     * @param intDataBits Databits (e.g 8)
     * @param intStopBits Stopbits (e.g 1)
     * @param intParity Parity (e.g 0)
     * @param intTimeout Timeout ms (e.g 1000)
     * @return SComm object
     */
    public static SComm getDeviceInstance(String strPortName, int intBaudRate, int intDataBits, int intStopBits, int intParity, int intTimeout) {
        try {
            // This only builds the object; the port is not opened. intStopBits is a count here, so
            // 2 means two stop bits.
            return new SComm.Builder(strPortName)
                    .baudrate(intBaudRate)
                    .databits(intDataBits)
                    .stopbits(intStopBits)
                    .parity(intParity)
                    .timeout(intTimeout)
                    .build();
        } catch (Exception ex) {
            Logger.getLogger(SerialComm.class.getName()).log(Level.SEVERE, "Could not create/open serial port", ex);
        }

        // Reached only when building throws. Callers such as SerialCommPort.getPort then hold
        // null.
        return null;
    }

    /**
     * Try to open the port and close right away. This is used to check if the port
     * is available (exists in the system).
     *
     * @param strPortName Port name
     * @return If port is available returns true otherwise false
     */
    public static boolean checkPort(String strPortName) {
        try {
            // A port that cannot be opened, e.g. one held by another process, is not available.
            SerialPort serialPort = SerialPort.getCommPort(strPortName);
            if (!serialPort.openPort()) {
                return false;
            }
            Logger.getLogger(SerialComm.class.getName()).log(Level.INFO, "Serial port available: {0}", strPortName );
            serialPort.closePort();
            return true;
        } catch (Exception ex) {
            // Returns false to caller
        }

        return false;
    }

    /**
     * Get system serial ports.
     *
     * @return Set strings
     */
    @Override
    public Set<? extends String> getSerialCommPorts() {
        // Each call enumerates the system ports again and returns a read-only view of a new set.
        return Collections.unmodifiableSet(listPorts());
    }
}

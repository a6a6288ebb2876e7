/*
 * Builds all device connections from the command line and then serves Modbus TCP for ever. Each
 * argument is parsed into a subscribe message, turned into a connection for its physical layer and
 * registered with the connection manager; a bad argument is logged and skipped rather than
 * stopping startup. After that the FTP server starts, remote access starts on its own thread when
 * BROKER_URL is set, and the main thread loops taking TCP clients. Serial connections that name
 * the same port share one opened port.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.ftp.TargetFtpClientProvider;
import net.pelmevia.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnection;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.pelmevia.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.pelmevia.wcomm.modbus.tcp.EthCommPort;
import net.pelmevia.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.pelmevia.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.remoteaccess.EdgeController;
import net.pelmevia.wcomm.serial.SerialCommPort;
import net.pelmevia.wcomm.usb.UsbCommPort;
import net.pelmevia.wcomm.virtual.VirtualDevice;
import net.pelmevia.wcomm.virtual.VirtualDeviceConnection;
import net.pelmevia.wcomm.virtual.client.VirtualMaster;
import net.pelmevia.wcomm.wcommble.BleDeviceConnection;
import net.pelmevia.wcomm.wcommble.client.BleController;
import net.pelmevia.wcomm.wcommble.client.BleMaster;

/**
 * Starts the gateway: the server connection, one target device connection for each key on the
 * command line (as {@link Util#createCommMessage(String)} reads it), the FTP server on the SD card
 * of the device that conf/users.properties names, the remote access (EdgeController) when the
 * setting BROKER_URL is given, and the Modbus TCP server on port 34502 unless the setting
 * MODBUS_TCP_PORT gives another.
 */
public class Gateway
{
    private final static Logger LOG = Logger.getLogger(Gateway.class.getName());
    /** The serial ports opened so far: the units of one RTU line share its port and master. */
    private final static Map<String, SerialCommPort> SERIAL_PORTS = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        TargetDeviceConnectionManager.addServerDeviceConnection(new ModbusTcpServerDeviceConnection());

        for (String key : args)
        {
            try
            {
                // A null or unknown message makes createConnection throw IllegalArgumentException,
                // and a wrong subclass would throw ClassCastException; both are RuntimeExceptions
                // caught below, so only that key is lost.
                TargetDeviceConnectionManager.addTargetDeviceConnection(createConnection(Util.createCommMessage(key)));
                LOG.log(Level.INFO, "Registered {0}", key);
            }
            catch (RuntimeException ex)
            {
                LOG.log(Level.WARNING, "Skipped " + key, ex);
            }
        }

        // Runs after registration, because TargetFtpClientProvider looks its device up by name
        // among the registered connections.
        new TargetFtpClientProvider().startFtpServer();

        if (System.getenv("BROKER_URL") != null)
        {
            // Runs on a separate thread so that EdgeController neither delays nor ends the Modbus
            // TCP server; any exception it throws is only logged.
            new Thread(() ->
            {
                try
                {
                    new EdgeController();
                }
                catch (Exception ex)
                {
                    LOG.log(Level.SEVERE, "Remote access not started", ex);
                }
            }).start();
        }

        String port = System.getenv("MODBUS_TCP_PORT");
        // A non-numeric MODBUS_TCP_PORT throws NumberFormatException here and ends main before any
        // client is served.
        TCPManagement tcpManagement = new TCPManagement(port == null ? TCPManagement.DEFAULT_MODBUS_TCP_PORT : Integer.parseInt(port));
        LOG.log(Level.INFO, "Listening on port {0}", String.valueOf(tcpManagement.getPortNumber()));
        // The loop has no exit, so main only ends by an exception.
        while (true)
        {
            tcpManagement.addTCPClientConnection();
        }
    }

    private static TargetDeviceConnection createConnection(Util.SubscribeMessage message)
    {
        // A null message takes the default branch and fails like an unknown layer; switching on a
        // null String would throw NullPointerException instead.
        switch (message == null ? "" : message.getPhysicalLayer())
        {
            case Util.MESSAGE_VIRTUAL:
            {
                // The cast to byte keeps only the low 8 bits of the unit id, e.g. 300 becomes 44.
                VirtualMaster master = new VirtualMaster((byte) message.getUnitId(), new VirtualDevice(), message.getTimeout(),
                        message.getTransmissionDelay(), message.getResponseDelay(), VirtualMaster.DEFAULT_MAXIMUM_RETRIES);
                master.setDeviceTelegramSize(message.getDeviceTelegramSize());
                return new VirtualDeviceConnection(master, message.getUnitId());
            }
            case Util.MESSAGE_ETHERNET:
            {
                // The casts rely on createCommMessage returning the matching subclass for each
                // physical layer.
                Util.EthernetMessage ethernet = (Util.EthernetMessage) message;
                EthCommPort port = new EthCommPort(ethernet.getHost(), ethernet.getTcpPort());
                port.setProtocolParams(message.getTimeout(), message.getTransmissionDelay(), message.getResponseDelay(), message.getDeviceTelegramSize());
                return new ModbusTCPDeviceConnection(port.getProtocol(), message.getUnitId());
            }
            case Util.MESSAGE_SERIAL:
            {
                Util.SerialMessage serial = (Util.SerialMessage) message;
                // Ports are keyed by name. The first key for a port sets its line and protocol
                // parameters and opens it; later keys for the same port reuse it, and their own
                // line and protocol parameters are ignored.
                SerialCommPort port = SERIAL_PORTS.get(serial.getSerialPort());
                if (port == null)
                {
                    port = new SerialCommPort(serial.getSerialPort());
                    port.setPortParams(serial.getBaudrate(), serial.getDatabits(), serial.getStopbits(), serial.getParity(), message.getTimeout());
                    port.setProtocolParams(message.getTimeout(), message.getTransmissionDelay(), message.getResponseDelay(), message.getDeviceTelegramSize());
                    // If openPort throws, the port is not stored, so a later key for the same name
                    // tries again.
                    port.openPort();
                    SERIAL_PORTS.put(serial.getSerialPort(), port);
                }
                return new ModbusSerialRTUDeviceConnection(port.getProtocol(), message.getUnitId());
            }
            case Util.MESSAGE_USB:
            {
                // Unlike serial ports, USB ports are not shared: each key makes and connects its
                // own.
                UsbCommPort port = new UsbCommPort(message.getUnitId());
                port.getProtocol().connect();
                port.setProtocolParams(message.getTimeout(), message.getTransmissionDelay(), message.getResponseDelay(), message.getDeviceTelegramSize());
                return new ModbusUsbRTUDeviceConnection(port.getProtocol(), message.getUnitId());
            }
            case Util.MESSAGE_BLE:
            {
                String address = ((Util.BleMessage) message).getAddress();
                // The BLE address both builds the controller and names the connection, and the
                // protocol parameters go on the connection itself.
                BleDeviceConnection connection = new BleDeviceConnection(new BleMaster(new BleController(address)), address, message.getUnitId());
                connection.setProtocolParams(message.getTimeout(), message.getTransmissionDelay(), message.getResponseDelay(), message.getDeviceTelegramSize());
                return connection;
            }
            default:
                throw new IllegalArgumentException("unknown or unsupported key");
        }
    }
}

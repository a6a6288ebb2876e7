package net.pelmevia.wcomm.ftp;

import java.net.ConnectException;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnection;

/**
 * Subclasses store the FTP connection string and resolve the target device whose Modbus helper
 * backs the file system.
 */
public abstract class ConnectionProvider {

    public abstract String getFtpConnection();

    public abstract void setFtpConnection(String ftpConnection);

    protected abstract TargetDeviceConnection getTargetConnection() throws ConnectException;

    /**
     * Get a valid modbus helper instance for a target device type.
     * @return the connected modbus helper
     * @throws Exception
     */
    public ModbusHelper getModbusHelper() throws Exception {
        ModbusHelper modbusHelper = getTargetConnection().getModbusHelper();
        // The helper is connected on every call, so each caller gets one ready for Modbus traffic;
        // connection failures propagate as exceptions.
        modbusHelper.connect();
        return modbusHelper;
    }

}

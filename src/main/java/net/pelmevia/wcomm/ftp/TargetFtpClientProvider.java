package net.pelmevia.wcomm.ftp;

import java.net.ConnectException;

import net.pelmevia.wcomm.modbus.management.TargetConnection;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnection;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnectionManager;

/**
 * FTP client provider whose device is the registered target device connection named by the
 * connection string (a device key; its "#" settings are ignored).
 */
public class TargetFtpClientProvider extends ModbusFtpClientProvider {

    /**
     * Copied from the static default when the provider is built.
     */
    private String ftpConnection = FTP_CONNECTION;

    @Override
    public String getFtpConnection() {
        return ftpConnection;
    }

    @Override
    public void setFtpConnection(String ftpConnection) {
        this.ftpConnection = ftpConnection;
    }

    @Override
    protected TargetDeviceConnection getTargetConnection() throws ConnectException {
        // Only the text before the first "#" names the device, so "dev1#x" looks up "dev1".
        TargetDeviceConnection connection = TargetDeviceConnectionManager.getTargetDeviceConnectionByName(ftpConnection.split("#")[0]);
        // An UNAVAILABLE result becomes a ConnectException, so callers never receive that
        // constant.
        if (connection == TargetConnection.UNAVAILABLE) {
            throw new ConnectException("Device unavailable: " + ftpConnection);
        }
        return connection;
    }
}

/*
 * Gives each FTP user a fresh view of the device's SD card, reached through the shared connection
 * provider. The view keeps its own working directory, starting at the root, and builds every file
 * as a DeviceFtpFile whose path is resolved against that directory.
 */
package net.pelmevia.wcomm.ftp;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

/**
 * Creates for each FTP session a view of the SD card of the provider's device.
 */
public class DeviceFileSystemFactory implements FileSystemFactory {

    private final ConnectionProvider connectionProvider;

    public DeviceFileSystemFactory(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    @Override
    public FileSystemView createFileSystemView(User user) {
        return new FileSystemView() {
            // Per-session state: each call of createFileSystemView starts again at "/".
            private DeviceFtpFile workingDirectory = new DeviceFtpFile(connectionProvider, "/");

            @Override
            public FtpFile getHomeDirectory() {
                return new DeviceFtpFile(connectionProvider, "/");
            }

            @Override
            public FtpFile getWorkingDirectory() {
                return workingDirectory;
            }

            @Override
            public boolean changeWorkingDirectory(String dir) {
                DeviceFtpFile directory = getFile(dir);
                // A path whose status does not report a folder leaves the working directory
                // unchanged and returns false.
                if (directory.isDirectory()) {
                    workingDirectory = directory;
                    return true;
                }
                return false;
            }

            @Override
            public DeviceFtpFile getFile(String file) {
                // Absolute names start from the root and relative ones from the working directory,
                // e.g. "../b" from "/a/c" gives "/a/b".
                return new DeviceFtpFile(connectionProvider, workingDirectory.resolve(file));
            }

            @Override
            public boolean isRandomAccessible() {
                // Transfers only start at offset 0, and DeviceFtpFile refuses any other offset.
                return false;
            }

            @Override
            public void dispose() {
            }
        };
    }
}

/*
 * Represents one path on the device's SD card for the FTP server. Metadata comes from a status
 * that is read once through SDCardUtilities and then cached, while mkdir, delete, move and listing
 * each call the device anew. Every operation first gets the Modbus helper from the connection
 * provider and turns any failure there into an IOException; the boolean operations report that as
 * false, and listing reports it as an empty list. Streams go through the helper's transfer factory
 * and only from offset 0.
 */
package net.pelmevia.wcomm.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.util.SDCardUtilities;
import net.pelmevia.wcomm.modbus.util.SDCardUtilities.StatusStruct;

import org.apache.ftpserver.ftplet.FtpFile;

/**
 * A file or folder of the device's SD card; every operation goes through the provider's Modbus
 * helper.
 */
public class DeviceFtpFile implements FtpFile {

    private final ConnectionProvider connectionProvider;
    private final String path;
    /**
     * Read lazily by status() and never refreshed, so an instance keeps the state it saw at its
     * first query, and a new instance is needed to see later changes.
     */
    private StatusStruct status;

    /**
     * @param path absolute path with "/" separators, "/" being the root
     */
    public DeviceFtpFile(ConnectionProvider connectionProvider, String path) {
        this.connectionProvider = connectionProvider;
        this.path = path;
    }

    /**
     * @return the absolute path of name taken from this folder, with "." and ".." resolved
     */
    String resolve(String name) {
        Deque<String> parts = new ArrayDeque<>();
        // An absolute name drops this folder's path. The split leaves empty parts for leading or
        // doubled slashes, and these are skipped below.
        for (String part : ((name.startsWith("/") ? "" : path) + "/" + name).split("/")) {
            if (part.equals("..")) {
                // pollLast on an empty deque does nothing, so ".." above the root stays at the
                // root, e.g. "/../x" gives "/x".
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        // With no parts left the result is "/", so the root resolves to itself.
        return "/" + String.join("/", parts);
    }

    private ModbusHelper helper() throws IOException {
        try {
            return connectionProvider.getModbusHelper();
        } catch (Exception ex) {
            throw new IOException("Device not reachable", ex);
        }
    }

    private StatusStruct status() {
        if (status == null) {
            try {
                status = SDCardUtilities.readFileStatus(helper(), path);
            } catch (IOException ex) {
                // When the device cannot be reached, the file falls back to FAKE_DIR, and that
                // fallback is cached like a real status.
                status = StatusStruct.FAKE_DIR;
            }
        }
        return status;
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public String getName() {
        // Takes the last path segment; the root has none, so it keeps "/".
        return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public boolean isHidden() {
        return status().isHidden();
    }

    @Override
    public boolean isDirectory() {
        return status().isDirectory();
    }

    @Override
    public boolean isFile() {
        return status().isFile();
    }

    @Override
    public boolean doesExist() {
        return status().doesExist();
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return !status().isReadOnly();
    }

    @Override
    public boolean isRemovable() {
        return !status().isReadOnly();
    }

    @Override
    public String getOwnerName() {
        return "user";
    }

    @Override
    public String getGroupName() {
        return "group";
    }

    @Override
    public int getLinkCount() {
        return isDirectory() ? 3 : 1;
    }

    /**
     * The SD card keeps FAT dates and times: year since 1980, month and day; hours, minutes and
     * seconds / 2.
     */
    @Override
    public long getLastModified() {
        // Masking to 16 bits treats the stored values as unsigned, whatever their Java type.
        int date = status().getDate() & 0xFFFF, time = status().getTime() & 0xFFFF;
        // A zero date means no date here, and its month 0 would make LocalDateTime throw.
        if (date == 0) {
            return 0;
        }
        // Year is in bits 15-9, month in 8-5 and day in 4-0; hour is in 15-11, minute in 10-5 and
        // two-second units in 4-0. For example, date 0x5021 gives 1980+40 = 2020, month 1, day 1,
        // and time 0x6000 gives 12:00:00, taken in the system's time zone.
        return LocalDateTime.of(1980 + (date >> 9), date >> 5 & 0x0F, date & 0x1F, time >> 11, time >> 5 & 0x3F, (time & 0x1F) * 2)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override
    public boolean setLastModified(long time) {
        return false;
    }

    @Override
    public long getSize() {
        return status().getFileSize();
    }

    @Override
    public Object getPhysicalFile() {
        return path;
    }

    @Override
    public boolean mkdir() {
        try {
            return SDCardUtilities.mkdir(helper(), path);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public boolean delete() {
        try {
            return SDCardUtilities.delete(helper(), path);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public boolean move(FtpFile destination) {
        try {
            // Renames on the device to the destination's absolute path, so any FtpFile can serve
            // as the destination.
            return SDCardUtilities.rename(helper(), path, destination.getAbsolutePath());
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public List<DeviceFtpFile> listFiles() {
        try {
            // Entries come back by file name and are resolved under this folder's path.
            return SDCardUtilities.listFiles(helper(), path).stream()
                    .map(file -> new DeviceFtpFile(connectionProvider, resolve(file.getFileName())))
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            return List.of();
        }
    }

    @Override
    public OutputStream createOutputStream(long offset) throws IOException {
        // The transfer streams only run from the start of the file, so resuming at an offset is
        // refused.
        if (offset != 0) {
            throw new IOException("Not random accessible");
        }
        ModbusHelper.TransferFactory transfer = helper().getTransferFactory();
        transfer.openOutputStreamThread(path);
        return transfer.getOutputStream();
    }

    @Override
    public InputStream createInputStream(long offset) throws IOException {
        if (offset != 0) {
            throw new IOException("Not random accessible");
        }
        ModbusHelper.TransferFactory transfer = helper().getTransferFactory();
        // The thread is opened before its stream is fetched, and the download passes the size from
        // the cached status.
        transfer.openInputStreamThread(path, getSize());
        return transfer.getInputStream();
    }
}

package net.pelmevia.wcomm.modbus.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.exception.ModbusUnexpectedResponseException;

/**
 * This class provides utility methods for handling the device file system
 * through a {@link ModbusHelper}.
 *
 */
public class SDCardUtilities
{
    /**
     * Turns slashes into backslashes and drops one trailing backslash, e.g. "/a/b/" becomes
     * "\a\b". Empty or "/" gives "", which stands for the root; a null name throws.
     */
    public static String normalizeFileName(String name)
    {
        if (name.isEmpty() || name.equals("/"))
            return "";
            
        String remoteName = name.replace('/', '\\');
        
        if (remoteName.endsWith("\\"))
            remoteName = remoteName.substring(0, remoteName.length() - 1);
            
        return remoteName;
    }

    /**
     * Renames an existing file or Folder.
     *
     * @param client the helper used for the communication
     * @param oldPath path of the file or folder to change.
     * @param newPath new path and name for the file or folder.
     * @return true if succeeded, otherwise false
     */
    public static final boolean rename(ModbusHelper client, String oldPath, String newPath)
    {

        String oldFileName = normalizeFileName(oldPath);

        try
        {
            String newFileName = normalizeFileName(newPath);
            // The new name is sent before the old one; both calls use the same function code, so
            // the order is the only thing that tells them apart.
            client.sendFileNameOrDirName(newFileName, (byte) SDCardFunction.RENAME);
            client.sendFileNameOrDirName(oldFileName, (byte) SDCardFunction.RENAME);
            return true;
        }
        catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex)
        {
            Logger.getLogger(SDCardUtilities.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Returns all files and folders of the passed directory
     *
     * @param client the helper used for the communication
     * @param filePath path to Folder
     * @return list of files and folders in the passed directory, may be empty
     */
    public static List<SDCardFileObject> listFiles(ModbusHelper client, String filePath)
    {
        try
        {
            String folderName = normalizeFileName(filePath);
            client.sendFileNameOrDirName(folderName, (byte) SDCardFunction.OPEN_DIR);
            ArrayList<SDCardFileObject> fileArray = new ArrayList<>();
            boolean hasMoreFiles = false;
            // READ_DIR is repeated until the helper returns null, which marks the end of the
            // listing.
            do
            {
                SDCardFileObject file = client.receiveFileNameOrDirName((byte) SDCardFunction.READ_DIR);
                if (hasMoreFiles = (file != null))
                {
                    fileArray.add(file);
                }
            }
            while (hasMoreFiles);
            return fileArray;
        }
        catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex)
        {
            // Any communication failure is logged and yields an empty list.
            Logger.getLogger(SDCardUtilities.class.getName()).log(Level.SEVERE, null, ex);
            return new ArrayList<>();
        }
    }

    /**
     * read the status of a file
     *
     * @param client the helper used for the communication
     * @param filePath path of the file
     * @return a StatusStruct of the file, even when it doesn't exist. If it exists
     * doesExist returns true.
     */
    public static final StatusStruct readFileStatus(ModbusHelper client, String filePath)
    {
        StatusStruct status;
        
        String fileName = normalizeFileName(filePath);
        // The root is answered locally, without asking the device.
        if (fileName.isEmpty())
             status = StatusStruct.ROOT_DIR;
        else
        {
            try
            {
                status = new StatusStruct(client.readFileStatus(fileName, (byte) SDCardFunction.STATUS));
            }
            catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException | IOException ex)
            {
                // On failure an all-zero status is returned, whose doesExist is false.
                status = StatusStruct.FAKE_DIR;
            }
            
        }
        return status;
    }

    /**
     * create a new folder
     *
     * @param client the helper used for the communication
     * @param pathName path of the new folder
     * @return true if succeeded, otherwise false
     */
    public static boolean mkdir(ModbusHelper client, String pathName)
    {
        try
        {
            String folderName = normalizeFileName(pathName);
            client.sendFileNameOrDirName(folderName, (byte) SDCardFunction.MK_DIR);
            return true;
        }
        catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex)
        {
            return false;
        }
    }

    /**
     * delete a file or empty directory
     *
     * @param client the helper used for the communication
     * @param pathName path of the file or directory
     * @return true if succeeded, otherwise false
     */
    public static boolean delete(ModbusHelper client, String pathName)
    {
        try
        {
            String folderName = normalizeFileName(pathName);
            client.sendFileNameOrDirName(folderName, (byte) SDCardFunction.DELETE);
            return true;
        }
        catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex)
        {
            return false;
        }
    }

    public final static class StatusStruct
    {
        private final int fileSize;
        private final short date;
        private final short time;
        private final byte attribute;

        public StatusStruct(byte[] statusData)
        {
            // The 9 bytes are a 4-byte size, a 2-byte date, a 2-byte time and a 1-byte attribute,
            // all little-endian. More than 9 input bytes overflow the buffer; fewer leave zeros.
            ByteBuffer buffer = ByteBuffer.allocate(9);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(statusData);
            buffer.rewind();
            fileSize = buffer.getInt();
            date = buffer.getShort();
            time = buffer.getShort();
            attribute = buffer.get();
        }

        public int getFileSize()
        {
            return fileSize;
        }

        public short getDate()
        {
            return date;
        }

        public short getTime()
        {
            return time;
        }

        public byte getAttribute()
        {
            return attribute;
        }
        
        public boolean isDirectory()
        {
            return (attribute & SDCardFileObject.AM_DIR) != 0;
        }
        
        public boolean isReadOnly()
        {
            return (attribute & SDCardFileObject.AM_RDO) != 0;
        }
        
        /**
         * A file is recognized here only by the archive bit.
         */
        public boolean isFile()
        {
            return (attribute & SDCardFileObject.AM_ARC) != 0;
        }
        
        public boolean isHidden()
        {
            return (attribute & SDCardFileObject.AM_HID) != 0;
        }
        
        public boolean doesExist()
        {
            // An all-zero attribute counts as not existing, which is how FAKE_DIR is marked.
            return attribute != 0x00;
        }
        
        /**
         * The root reports directory and read-only, with zero size, date and time.
         */
        public static StatusStruct ROOT_DIR = new StatusStruct(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, SDCardFileObject.AM_DIR | SDCardFileObject.AM_RDO});
        public static StatusStruct FAKE_DIR = new StatusStruct(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

}

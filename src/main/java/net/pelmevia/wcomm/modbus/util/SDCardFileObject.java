/*
 * Holds one directory entry's name and attribute byte; the constants are bit flags that callers
 * test against that byte with a bitwise AND.
 */
package net.pelmevia.wcomm.modbus.util;

public class SDCardFileObject
{
    public static final byte AM_RDO = 0x01; //read only
    public static final byte AM_HID = 0x02; //hidden
    public static final byte AM_SYS = 0x04; //system
    public static final byte AM_VOL = 0x08; //volume label
    /**
     * This equals the four flags above combined (0x01|0x02|0x04|0x08).
     */
    public static final byte AM_LFN = 0x0F; //long file name
    public static final byte AM_DIR = 0x10; //file is a directory
    public static final byte AM_ARC = 0x20; //archive
    public static final byte AM_MASK = 0x3F; //all bits

    private String fileName = null;

    /**
     * Boxed, so it stays null until set; unboxing it before then throws.
     */
    private Byte fileAttrib = null;

    public Byte getFileAttrib()
    {
        return fileAttrib;
    }

    public void setFileAttrib(Byte fileAttrib)
    {
        this.fileAttrib = fileAttrib;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}

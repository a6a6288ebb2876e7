/*
 * Numbers each file-system operation; callers cast one to a byte and pass it to the helper's send,
 * receive or status calls.
 */
package net.pelmevia.wcomm.modbus.util;

public class SDCardFunction
{
    public static final int OPEN_DIR = 0x01;
    public static final int READ_DIR = 0x02;
    public static final int MK_DIR = 0x03;
    public static final int CH_DIR = 0x04;
    public static final int OPEN_FILE = 0x05;
    public static final int READ_FILE = 0x06;
    public static final int WRITE_FILE = 0x07;
    public static final int CLOSE_FILE = 0x08;
    public static final int DELETE = 0x09;
    /**
     * Rename sends this code twice: first with the new name, then with the old.
     */
    public static final int RENAME = 0x0A;
    public static final int STATUS = 0x0B;
    public static final int CREATE_FILE = 0x0C;
}

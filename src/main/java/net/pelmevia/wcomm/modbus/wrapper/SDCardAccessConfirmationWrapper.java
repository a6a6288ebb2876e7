package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.SDCardFunction;

public class SDCardAccessConfirmationWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>SDCardAccessConfirmationWrapper</code> with the specified Modbus PDU
	 * @param pdu Protocol Data Unit.
	 */
	public SDCardAccessConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	}
	
	/**
	 * Gets the command inserted in the request.
	 * @return A byte with the command
	 */
	public byte getCommand()
	{
		return m_pdu[1];
	}

	/**
	 * Gets the file attributes of an incomplete name found in a confirmation.
	 * @return A byte with the file attributes
	 */
	public byte getFile_Attrib()
	{
		byte command = getCommand();
		
		// -1 is returned for any command other than 2.
		byte fileAttrib = -1;
		
		switch(command)
		{
			case SDCardFunction.READ_DIR:
				fileAttrib = m_pdu[2];
				break;
		}
		
		return fileAttrib;
	}

	/**
	 * Gets the incomplete name length found in a confirmation.
	 * @return A byte with the incomplete name length
	 */
	public byte getIncomplete_Name()
	{
		byte command = getCommand();
		
		byte incompleteNameLen = -1;
		
		switch(command)
		{
			case SDCardFunction.READ_DIR:
				incompleteNameLen = m_pdu[3];
				break;
		}
		
		return incompleteNameLen;
	}
	
	/**
	 * Gets the number of bytes read from the card
	 * @return a number of bytes to be read or written
	 */
	public byte getNumBytes()
	{
		byte command = getCommand();
		byte numBytes = -1;
		
		switch(command)
		{
			case SDCardFunction.STATUS:
				// Command 11 always returns nine bytes.
				numBytes = 9;
				break;
			
			case SDCardFunction.READ_FILE:
				// For command 6 the count is the byte at offset 2, and the data follows at offset
				// 3.
				numBytes = m_pdu[2];
				break;
		}
		
		return numBytes;
	}
	
	/**
	 * Gets the bytes read from the device.
	 * @return The bytes read from the device
	 */
	public byte[] getReadBytes()
	{
		byte command = getCommand();
		byte numBytes = 0;
		byte[] readBytes = null;
		
		switch(command)
		{
			case SDCardFunction.STATUS:
				// The length checks stop the copy when the reply carries only the header.
				if(m_pdu.length > 2)
				{
					numBytes = getNumBytes();
					readBytes = Arrays.copyOfRange(m_pdu, 2, 2 + numBytes);
				}
				break;
			
			case SDCardFunction.READ_FILE:
				if(m_pdu.length > 3)
				{
					numBytes = getNumBytes();
					// The count is unsigned, so up to 255 bytes follow.
					readBytes = Arrays.copyOfRange(m_pdu, 3, 3 + (numBytes & 0xFF));
				}
				break;
			
			case SDCardFunction.READ_DIR:
				if(m_pdu.length > 4)
					readBytes = Arrays.copyOfRange(m_pdu, 4, m_pdu.length - 1);
				break;
		}
		
		return readBytes;
	}
}

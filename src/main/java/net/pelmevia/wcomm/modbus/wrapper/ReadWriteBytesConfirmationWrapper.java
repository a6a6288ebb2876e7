package net.pelmevia.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadWriteBytesConfirmationWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadWriteBytesConfirmationWrapper</code> with the specified pdu
	 * @param pdu Protocol Data Unit.
	 */
	public ReadWriteBytesConfirmationWrapper(ModbusPDU pdu)
	{
		super(pdu.getBytes());
	}
	
	/**
	 * Gets the mode inserted in the request.
	 * @return A byte with the mode
	 */
	public byte getMode()
	{
		// Only the lower nibble selects the mode, the same as the request wrapper's masking.
		return (byte) (m_pdu[1] & 0x0F);
	}
	
	/**
	 * Gets the number of bytes to be read or written
	 * @return a number of bytes to be read or written
	 */
	public int getNumBytes()
	{
		byte mode = getMode();
		int numBytes = 0;
		
		switch(mode)
		{
			//return PieceSize
			case ReadWriteBytesRequestWrapper.READ_MODE:
			case ReadWriteBytesRequestWrapper.WRITE_MODE:
				// The piece size is one unsigned byte at offset 8 (0 to 255).
				numBytes = m_pdu[8] & 0xFF;
				break;

			//the ByteMask is always two bytes
			case ReadWriteBytesRequestWrapper.WRITE_BYTE_MASK_MODE:
				numBytes = 2;
				break;

			//return dataSize
			case ReadWriteBytesRequestWrapper.STORE_DATA_MODE:
				// A big-endian 16-bit size taken from offsets 8 and 9; 0x01 and 0x2C give 300.
				numBytes = (m_pdu[8] << 8 & 0xFF00) | (m_pdu[9] & 0xFF);
				break;
			case ReadWriteBytesRequestWrapper.READ_SLICE_MODE:
				// The slice size is read from offsets 4 and 5, since this mode's layout is
				// shorter.
				numBytes = (m_pdu[4] << 8 & 0xFF00) | (m_pdu[5] & 0xFF);
				break;

			default:
				numBytes = 0;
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
		byte mode = getMode();
		int numBytes = getNumBytes();
		byte[] readBytes;
		
		switch(mode)
		{
			//receives bytes read
			case ReadWriteBytesRequestWrapper.READ_MODE:
				// Read data follows the nine-byte header, at offset 9.
				readBytes = Arrays.copyOfRange(m_pdu, 9, 9 + numBytes);
				break;
				
			//receives nothing
			case ReadWriteBytesRequestWrapper.WRITE_MODE:
				readBytes = null;
				break;
			
			//only receives the mask
			case ReadWriteBytesRequestWrapper.WRITE_BYTE_MASK_MODE:
				// The two-byte mask sits at offsets 8 and 9.
				readBytes = Arrays.copyOfRange(m_pdu, 8, 8 + numBytes);
				break;
				
			//receives the slice bytes
			case ReadWriteBytesRequestWrapper.READ_SLICE_MODE:
				readBytes = Arrays.copyOfRange(m_pdu, 6, 6 + numBytes);
				break;
			
			// Any other mode, including store, returns null.
			default:
				readBytes = null;
				break;
		}
		
		return readBytes;
	}
}

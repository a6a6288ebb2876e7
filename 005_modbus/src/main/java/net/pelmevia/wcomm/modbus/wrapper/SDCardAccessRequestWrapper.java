package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

public class SDCardAccessRequestWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>SDCardAccessRequestWrapper</code> with the specified parameters
	 * @param command Wide range of commands to access the SD Card.
	 * @param incomplete_name The length of the incomplete file name.
	 * @param bytes The bytes to Read or Write the information.
	 */
	public SDCardAccessRequestWrapper(byte command, byte incomplete_name, byte[] bytes)
	{
		super((byte) 0x49); //sets function code to 0x49

		// A command not listed leaves m_pdu unset, so the header writes below depend on the parent
		// constructor's array.
		switch(command)
		{
			//commands without payload
			case 2:
			case 6:
				m_pdu = new byte[2];
				break;
				
			//commands carrying the incomplete name followed by the bytes
			case 1:
			case 3:
			case 4:
			case 5:
			case 9:
			case 11:
			case 12:
				m_pdu = new byte[3 + bytes.length];
				
				m_pdu[2] = incomplete_name;
				System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
				break;
				
			//command carrying the byte count followed by the bytes
			case 7:
				m_pdu = new byte[3 + bytes.length];
				
				// The length is cast to a byte, so the payload must stay within 255 bytes.
				m_pdu[2] = (byte) bytes.length;
				System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
				break;
				
			case 8:
				m_pdu = new byte[2];
				break;
				
			case 10:
				m_pdu = new byte[3 + bytes.length];
				
				m_pdu[2] = incomplete_name;
				System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
				break;
		}
		
		//sets the function and command
		m_pdu[0] = (byte) 0x49;
		m_pdu[1] = command;
	}
}

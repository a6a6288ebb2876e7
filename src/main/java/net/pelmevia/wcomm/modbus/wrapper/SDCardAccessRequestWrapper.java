package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.SDCardFunction;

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
		super(Modbus.SDCARDACCESS_FUNCTION_CODE);

		// A command not listed leaves m_pdu unset, so the header writes below depend on the parent
		// constructor's array.
		switch(command)
		{
			//commands without payload
			case SDCardFunction.READ_DIR:
			case SDCardFunction.READ_FILE:
				m_pdu = new byte[2];
				break;
				
			//commands carrying the incomplete name followed by the bytes
			case SDCardFunction.OPEN_DIR:
			case SDCardFunction.MK_DIR:
			case SDCardFunction.CH_DIR:
			case SDCardFunction.OPEN_FILE:
			case SDCardFunction.DELETE:
			case SDCardFunction.STATUS:
			case SDCardFunction.CREATE_FILE:
				m_pdu = new byte[3 + bytes.length];
				
				m_pdu[2] = incomplete_name;
				System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
				break;
				
			//command carrying the byte count followed by the bytes
			case SDCardFunction.WRITE_FILE:
				m_pdu = new byte[3 + bytes.length];
				
				// The length is cast to a byte, so the payload must stay within 255 bytes.
				m_pdu[2] = (byte) bytes.length;
				System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
				break;
				
			case SDCardFunction.CLOSE_FILE:
				m_pdu = new byte[2];
				break;
				
			case SDCardFunction.RENAME:
				m_pdu = new byte[3 + bytes.length];
				
				m_pdu[2] = incomplete_name;
				System.arraycopy(bytes, 0, m_pdu, 3, bytes.length);
				break;
		}
		
		//sets the function and command
		m_pdu[0] = Modbus.SDCARDACCESS_FUNCTION_CODE;
		m_pdu[1] = command;
	}
}

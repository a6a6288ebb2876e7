package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadWriteBytesRequestWrapper extends ModbusPDU
{
	public static final int READ_MODE             = 1;
	public static final int WRITE_MODE            = 2;
	public static final int WRITE_BYTE_MASK_MODE  = 3;
	public static final int STORE_DATA_MODE       = 4;
	public static final int READ_SLICE_MODE       = 5;

	/**
	 * Creates a new <code>ReadWriteBytesRequestWrapper</code> with the specified parameters.
	 * @param userMode Read = 1, Write = 2, Set mask = 3, Store = 4, Read Slice mode = 5.
	 * @param poucallindex The POU call index.
	 * @param offset It can either be a value, an index or a mask.
	 * @param bytecount It can either be a size or a count.
	 * @param bytes The bytes to be set.
	 */
	public ReadWriteBytesRequestWrapper(byte userMode, short poucallindex, int offset, int bytecount, byte[] bytes)
	{
		super(Modbus.READWRITEBYTES_FUNCTION_CODE);

		//only the lower nibble selects the mode
		byte mode = (byte) (userMode & 0x0F);

		switch(mode)
		{
			case READ_MODE:
				// Two bytes for function and mode, then a two-byte index, a four-byte big-endian
				// offset and a one-byte count.
				m_pdu = new byte[9];

				m_pdu[2] = (byte) ((poucallindex >> 8) & 0xFF);
				m_pdu[3] = (byte) (poucallindex & 0xFF);
				// The offset is sent big-endian across four bytes; 0x00010203 gives 00 01 02 03.
				m_pdu[4] = (byte) ((offset >> 24) & 0xFF);
				m_pdu[5] = (byte) ((offset >> 16) & 0xFF);
				m_pdu[6] = (byte) ((offset >> 8) & 0xFF);
				m_pdu[7] = (byte) (offset & 0xFF);
				// The count field is one byte, so bytecount above 255 wraps.
				m_pdu[8] = (byte) bytecount;
				break;
			
			case WRITE_MODE:
				// bytes must hold at least bytecount elements or the copy fails.
				m_pdu = new byte[9 + bytecount];

				m_pdu[2] = (byte) ((poucallindex >> 8) & 0xFF);
				m_pdu[3] = (byte) (poucallindex & 0xFF);
				m_pdu[4] = (byte) ((offset >> 24) & 0xFF);
				m_pdu[5] = (byte) ((offset >> 16) & 0xFF);
				m_pdu[6] = (byte) ((offset >> 8) & 0xFF);
				m_pdu[7] = (byte) (offset & 0xFF);
				m_pdu[8] = (byte) bytecount;

				System.arraycopy(bytes, 0, m_pdu, 9, bytecount);
				break;
				
			case WRITE_BYTE_MASK_MODE:
				m_pdu = new byte[10];

				m_pdu[2] = (byte) ((poucallindex >> 8) & 0xFF);
				m_pdu[3] = (byte) (poucallindex & 0xFF);
				m_pdu[4] = (byte) ((offset >> 24) & 0xFF);
				m_pdu[5] = (byte) ((offset >> 16) & 0xFF);
				m_pdu[6] = (byte) ((offset >> 8) & 0xFF);
				m_pdu[7] = (byte) (offset & 0xFF);

				// bytes must hold at least two elements; the mask is always two bytes.
				System.arraycopy(bytes, 0, m_pdu, 8, 2);
				break;

			case STORE_DATA_MODE:
				m_pdu = new byte[10];

				m_pdu[2] = (byte) ((poucallindex >> 8) & 0xFF);
				m_pdu[3] = (byte) (poucallindex & 0xFF);
				m_pdu[4] = (byte) ((offset >> 24) & 0xFF);
				m_pdu[5] = (byte) ((offset >> 16) & 0xFF);
				m_pdu[6] = (byte) ((offset >> 8) & 0xFF);
				m_pdu[7] = (byte) (offset & 0xFF);

				// The size is sent as a big-endian 16-bit value at offsets 8 and 9.
				m_pdu[8] = (byte) ((bytecount >> 8) & 0xFF);
				m_pdu[9] = (byte) (bytecount & 0xFF);
				break;

			case READ_SLICE_MODE:
				// Only the low 16 bits of offset are used here, and poucallindex is not sent.
				m_pdu = new byte[6];

				m_pdu[2] = (byte) ((offset >> 8) & 0xFF);
				m_pdu[3] = (byte) (offset & 0xFF);

				m_pdu[4] = (byte) ((bytecount >> 8) & 0xFF);
				m_pdu[5] = (byte) (bytecount & 0xFF);
				break;
			
			default:
				// Any other mode is rejected before m_pdu is written, so the header lines below
				// never run on a null array.
				throw new IllegalArgumentException("Illegal mode selected!");
		}
		
		//sets the function and mode
		m_pdu[0] = Modbus.READWRITEBYTES_FUNCTION_CODE;
		m_pdu[1] = userMode;
	}
}

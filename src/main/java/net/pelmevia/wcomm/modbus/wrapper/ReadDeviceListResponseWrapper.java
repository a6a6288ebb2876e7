package net.pelmevia.wcomm.modbus.wrapper;

import java.util.ArrayList;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ReadDeviceListResponseWrapper extends ModbusPDU
{
	/**
	 * Creates a new <code>ReadDeviceListResponseWrapper</code> with the specified device list
	 */
	public ReadDeviceListResponseWrapper(byte[] moreFollows, ArrayList<String> objects)
	{
		super(Modbus.READ_DEVICE_LIST_FUNCTION_CODE);

		//calculating response bytecount
		int intResponseByteCount = 4;

		for(int i = 0; i < objects.size(); i++)
		{
			// The byte count is taken from getBytes() with the platform default charset, and the
			// same call is made again when copying, so both passes must agree on the encoding.
			byte[] deviceIdValue = objects.get(i).getBytes();

			// Each entry takes one length byte plus its bytes; for example "AB" and "XYZ" give 4 +
			// 3 + 4 = 11 bytes.
			intResponseByteCount += 1 + deviceIdValue.length;
		}

		//create pdu
		m_pdu = new byte[intResponseByteCount];

		//populating pdu bytes with header data
		m_pdu[0] = Modbus.READ_DEVICE_LIST_FUNCTION_CODE;
		// moreFollows must hold at least two bytes; only the first two are used.
		m_pdu[1] = moreFollows[0];
		m_pdu[2] = moreFollows[1];
		// The count is cast to a byte, so the list should stay under 256 entries for this field to
		// match the body.
		m_pdu[3] = (byte) objects.size();

		//populating pdu bytes with deviceId data
		int intPduByteIndex = 4;

		for(int intObjectIndex = 0; intObjectIndex < objects.size(); intObjectIndex++)
		{
			byte[] deviceIdValue = objects.get(intObjectIndex).getBytes();

			// The length prefix is a single byte, so an entry longer than 255 bytes wraps.
			m_pdu[intPduByteIndex] = (byte) deviceIdValue.length;

			System.arraycopy(deviceIdValue, 0, m_pdu, intPduByteIndex + 1, deviceIdValue.length);

			intPduByteIndex += 1 + deviceIdValue.length;
		}
	}
}

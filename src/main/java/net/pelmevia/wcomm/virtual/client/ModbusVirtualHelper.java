/*
 * Adapts a VirtualMaster to ModbusHelper. Connection calls pass straight to the master, and a
 * request PDU goes through the master's handshaking and is answered with the PDU taken from the
 * confirmation ADU.
 */
package net.pelmevia.wcomm.virtual.client;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;

public class ModbusVirtualHelper extends ModbusHelper {

	private final VirtualMaster protocol;

	public ModbusVirtualHelper(VirtualMaster protocol) {
		this.protocol = protocol;
	}

	public void connect() throws Exception {
		protocol.connect();
	}

	public boolean isConnected() {
		return protocol.isConnected();
	}

	public void disconnect() {
		protocol.disconnect();
	}

	protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {
		ModbusADU confirmationADU;

		// The master's lock is held for the whole exchange, so other code that locks the same
		// master waits until it ends.
		synchronized (protocol) {
			confirmationADU = protocol.handshaking(requestPDU);
		}
		return confirmationADU.getPDU();
	}

	@Override
	public VirtualMaster getProtocol() {
		return protocol;
	}

}

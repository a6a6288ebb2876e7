package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Representa o pedido de atualização de credenciais enviado ao dispositivo OPC Server.
 */
public final class UpdateCredentialRequestWrapper extends ModbusPDU {

    public UpdateCredentialRequestWrapper(byte[] userName, byte[] passwordValue) {

	// The frame is 53 bytes after the function code: 32 for the user name at offset 1, the rest
	// for the password at offset 33.
	super(Modbus.UPDATE_CREDENTIAL_FUNCTION_CODE, new byte[53]);
	// UserName: [1] 32 bytes
	System.arraycopy(userName, 0, m_pdu, 1, userName.length);
	// Password: [33]
	System.arraycopy(passwordValue, 0, m_pdu, 33, passwordValue.length);
    }
}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Representa a resposta do pedido de atualização de credencias.
 */
public final class UpdateCredentialConfirmationWrapper extends ModbusPDU {

    public UpdateCredentialConfirmationWrapper(ModbusPDU pdu) {
	super(pdu.getBytes());
    }

    /**
     * O valor do grupo associado a qual o usuário foi atribuido.
     * 
     * @return o valor do grupo.
     */
    public byte getGroupId() {
	// The group id is the first data byte; an empty data section throws.
	return getData()[0];
    }
}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Representa a confirmação de assinatura de um pedido efetuado pelo Web Service.
 */
public class SubscribeClientResponseWrapper extends ModbusPDU {

    public SubscribeClientResponseWrapper(ModbusPDU indicationPDU) {
	// The confirmation echoes the indication's bytes unchanged.
	super(indicationPDU.getBytes());
    }

}

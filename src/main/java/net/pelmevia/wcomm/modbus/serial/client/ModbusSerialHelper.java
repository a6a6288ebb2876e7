/*
 * Adapts an RTU master to the generic ModbusHelper. Connection calls go straight through to the
 * master, and each request PDU goes through handshaking, which returns the reply's PDU.
 * readHoldingRegisters builds the request, checks the reply and converts it to registers. The
 * slave address is whatever the master has selected, so an override such as the one in the device
 * connection sets it first.
 */
package net.pelmevia.wcomm.modbus.serial.client;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.Register;
import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.exception.ModbusUnexpectedResponseException;
import net.pelmevia.wcomm.modbus.wrapper.ReadHoldingRegistersConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadHoldingRegistersRequestWrapper;

public class ModbusSerialHelper extends ModbusHelper {

    private final ModbusSerialRTUMaster protocol;

    public ModbusSerialHelper(ModbusSerialRTUMaster protocol)
    {
        this.protocol = protocol;
    }

    @Override
    public void connect() throws Exception
    {
        protocol.connect();
    }

    @Override
    public boolean isConnected()
    {
        return protocol.isConnected();
    }

    @Override
    public void disconnect()
    {
        protocol.disconnect();
    }

    /**
     * Locks the master for the whole exchange so that helpers sharing it do not interleave
     * requests. Java monitors are re-entrant, so an override that already holds this lock can
     * still call this method.
     */
    @Override
    protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException
    {
        ModbusADU confirmationADU;
        synchronized(protocol)
        {
            confirmationADU = protocol.handshaking(requestPDU);
        }
        return confirmationADU.getPDU();
    }

    @Override
   public Register[] readHoldingRegisters(short startingAddress, short quantityOfRegisters) throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU requestPDU  = new ReadHoldingRegistersRequestWrapper(startingAddress, quantityOfRegisters);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        // The exception response is tested before the function code check, because an exception
        // reply carries a function code different from the request's.
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        } else if (confirmationPDU.getFunctionCode() != Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }

        ReadHoldingRegistersConfirmationWrapper wrapper = new ReadHoldingRegistersConfirmationWrapper(confirmationPDU);
        // The first data byte and the wrapper's byte count are both compared unsigned, so counts
        // above 127 still match.
        if (Byte.toUnsignedInt(confirmationPDU.getData()[0]) != Byte.toUnsignedInt(wrapper.getByteCount())) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }

        return wrapper.getRegistersValue();
    }

    @Override
    public ModbusSerialRTUMaster getProtocol() {
        return protocol;
    }
}

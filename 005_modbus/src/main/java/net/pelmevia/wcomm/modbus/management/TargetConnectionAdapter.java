package net.pelmevia.wcomm.modbus.management;

import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.wrapper.EncapsulatedInterfaceTransportIndicationWrapper;

/**
 * Sends each request to a handler by function code; every handler replies Illegal Function (code
 * 1) unless a subclass overrides it.
 */
public abstract class TargetConnectionAdapter extends TargetConnection {

    @Override
    public ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {
        try {
            byte functionCode = indicationPDU.getFunctionCode();

            // Handlers run one at a time per connection, so state kept between frames, such as
            // list cursors and JSON buffers, is not changed by two requests at once.
            synchronized (this) {

                switch (functionCode) {
                    //<editor-fold defaultstate="collapsed" desc="Public Function Codes">
                    case 1:
                        return processReadCoils(indicationPDU);
                    case 2:
                        return processReadDiscreteInputs(indicationPDU);
                    case 3:
                        return processReadHoldingRegisters(indicationPDU);
                    case 4:
                        return processReadInputRegisters(indicationPDU);
                    case 5:
                        return processWriteSingleCoil(indicationPDU);
                    case 6:
                        return processWriteSingleRegister(indicationPDU);
                    case 7:
                        return processReadExceptionStatus(indicationPDU);
                    case 8:
                        return processDiagnostics(indicationPDU);
                    case 11:
                        return processGetCommEventCounter(indicationPDU);
                    case 12:
                        return processGetCommEventLog(indicationPDU);
                    case 15:
                        return processWriteMultipleCoils(indicationPDU);
                    case 16:
                        return processWriteMultipleRegisters(indicationPDU);
                    case 17:
                        return processReportSlaveID(indicationPDU);
                    case 20:
                        return processReadFileRecord(indicationPDU);
                    case 21:
                        return processWriteFileRecord(indicationPDU);
                    case 22:
                        return processMaskWriteRegister(indicationPDU);
                    case 23:
                        return processReadWriteMultipleRegisters(indicationPDU);
                    case 24:
                        return processReadFifoQueue(indicationPDU);
                    case 43:
                        return processEncapsulatedInterfaceTransport(indicationPDU);

                    // private function codes
                    case 66:
                        return processExchangeFile(indicationPDU);
                    case 67:
                        return processRunMode(indicationPDU);
                    case 71:
                        return processExchangeMode(indicationPDU);

                    case 72:
                        return processReadWriteBytes(indicationPDU);

                    case 100:
                        return processReadDeviceList(indicationPDU);

                    case 101:
                        return processSubscribeClient(indicationPDU);
                        
                    case 102:
                        return processReadCommPortsList(indicationPDU);

                    case 110:
                        return processExchangeJsonObject(indicationPDU);
                    //</editor-fold>

                    default:
                        return illegalFunction(indicationPDU);
                }
            }
        } catch (ServerFailureException ex) {
            // Each server failure is wrapped once more on the way out, so callers see the
            // handler's failure as the cause.
            throw new ServerFailureException(ex);
        }
    }

    /**
     * @param indicationPDU to generate public modbus objects that need to be
     * overridden.
     *
     * @return object in accord to modbus definition or Illegal Function
     */
    protected ModbusPDU processReadCoils(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReadDiscreteInputs(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReadHoldingRegisters(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReadInputRegisters(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processWriteSingleCoil(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processWriteSingleRegister(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReadExceptionStatus(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processDiagnostics(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processGetCommEventCounter(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processGetCommEventLog(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processWriteMultipleCoils(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processWriteMultipleRegisters(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReportSlaveID(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReadFileRecord(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processWriteFileRecord(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processMaskWriteRegister(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReadWriteMultipleRegisters(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processReadFifoQueue(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    /**
     * Only MEI type 14 (read device identification) is handled; other MEI types get exception code
     * 3, not Illegal Function.
     */
    protected ModbusPDU processEncapsulatedInterfaceTransport(ModbusPDU indicationPDU)
            throws ServerFailureException {
        EncapsulatedInterfaceTransportIndicationWrapper wrapper =
                new EncapsulatedInterfaceTransportIndicationWrapper(indicationPDU);

        switch (wrapper.getMEIType()) {
            case 14: // read device identification
                return processReadDeviceIdentification(indicationPDU);

            default:
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                        (byte) 3);
        }
    }

    protected ModbusPDU processReadDeviceIdentification(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    /**
     * @param indicationPDU to generate private modbus objects that need to be
     * overridden.
     *
     * @return object in accord to modbus definition or Illegal Function
     */
    protected ModbusPDU processExchangeFile(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processRunMode(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processExchangeMode(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    /**
     * Unlike the other handlers this one declares no checked exception, so an override cannot
     * throw a server failure.
     */
    protected ModbusPDU processReadWriteBytes(ModbusPDU indicationPDU){
        return illegalFunction(indicationPDU);
    }
    
    protected ModbusPDU processReadDeviceList(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }
    
    protected ModbusPDU processReadCommPortsList(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processExchangeJsonObject(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    protected ModbusPDU processSubscribeClient(ModbusPDU indicationPDU)
            throws ServerFailureException {
        return illegalFunction(indicationPDU);
    }

    // <editor-fold defaultstate="collapsed" desc="Tool Methods">
    private ModbusPDU illegalFunction(ModbusPDU indicationPDU) {
        return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                (byte) 1);
    }
    // </editor-fold>
}

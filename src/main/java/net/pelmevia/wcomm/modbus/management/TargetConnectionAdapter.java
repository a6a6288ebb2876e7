/*
 * Routes each request PDU to a handler by function code. processService switches on the code and
 * calls one protected hook. Every hook except processEncapsulatedInterfaceTransport answers with
 * an Illegal Function exception response until a subclass overrides it. Encapsulated Interface
 * Transport requests are routed again by MEI type and reach processReadDeviceIdentification only
 * for the read-device-identification type. Dispatch runs while holding this object's monitor, so
 * one connection handles one request at a time, and hooks may keep state in fields between
 * requests.
 */
package net.pelmevia.wcomm.modbus.management;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.wrapper.EncapsulatedInterfaceTransportIndicationWrapper;

/**
 * Subclasses override only the hooks for the functions they serve. Supporting a new function code
 * needs both a case in processService and a hook.
 */
public abstract class TargetConnectionAdapter extends TargetConnection {

    /**
     * Reads the function code once, then switches under the lock. Each case returns its hook's PDU
     * directly.
     */
    @Override
    public ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {
        try {
            byte functionCode = indicationPDU.getFunctionCode();

            // Locking this instance serializes requests on one connection. This guards handler
            // state kept in subclass fields, such as paging lists and JSON buffers.
            synchronized (this) {

                switch (functionCode) {
                    //<editor-fold defaultstate="collapsed" desc="Public Function Codes">
                    case Modbus.READ_COILS_FUNCTION_CODE:
                        // Each case hands the untouched PDU to its hook; hooks parse the fields
                        // they need themselves through wrapper classes.
                        return processReadCoils(indicationPDU);
                    case Modbus.READ_DISCRETE_INPUTS_FUNCTION_CODE:
                        return processReadDiscreteInputs(indicationPDU);
                    case Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE:
                        return processReadHoldingRegisters(indicationPDU);
                    case Modbus.READ_INPUT_REGISTERS_FUNCTION_CODE:
                        return processReadInputRegisters(indicationPDU);
                    case Modbus.WRITE_SINGLE_COIL_FUNCTION_CODE:
                        return processWriteSingleCoil(indicationPDU);
                    case Modbus.WRITE_SINGLE_REGISTER_FUNCTION_CODE:
                        return processWriteSingleRegister(indicationPDU);
                    case Modbus.READ_EXCEPTION_STATUS_FUNCTION_CODE:
                        return processReadExceptionStatus(indicationPDU);
                    case Modbus.DIAGNOSTICS_FUNCTION_CODE:
                        return processDiagnostics(indicationPDU);
                    case Modbus.GET_COMM_EVENT_COUNTER_FUNCTION_CODE:
                        return processGetCommEventCounter(indicationPDU);
                    case Modbus.GET_COMM_EVENT_LOG_FUNCTION_CODE:
                        return processGetCommEventLog(indicationPDU);
                    case Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE:
                        return processWriteMultipleCoils(indicationPDU);
                    case Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE:
                        return processWriteMultipleRegisters(indicationPDU);
                    case Modbus.REPORT_SLAVE_ID_FUNCTION_CODE:
                        return processReportSlaveID(indicationPDU);
                    case Modbus.READ_FILE_RECORD_FUNCTION_CODE:
                        return processReadFileRecord(indicationPDU);
                    case Modbus.WRITE_FILE_RECORD_FUNCTION_CODE:
                        return processWriteFileRecord(indicationPDU);
                    case Modbus.MASK_WRITE_REGISTER_FUNCTION_CODE:
                        return processMaskWriteRegister(indicationPDU);
                    case Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE:
                        return processReadWriteMultipleRegisters(indicationPDU);
                    case Modbus.READ_FIFO_QUEUE_FUNCTION_CODE:
                        return processReadFifoQueue(indicationPDU);
                    // Not answered by a hook directly: processEncapsulatedInterfaceTransport
                    // routes it further by MEI type.
                    case Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE:
                        return processEncapsulatedInterfaceTransport(indicationPDU);

                    // private function codes
                    case Modbus.EXCHANGE_FILE_FUNCTION_CODE:
                        return processExchangeFile(indicationPDU);
                    case Modbus.RUN_MODE_FUNCTION_CODE:
                        return processRunMode(indicationPDU);
                    case Modbus.EXCHANGE_MODE_FUNCTION_CODE:
                        return processExchangeMode(indicationPDU);

                    case Modbus.READWRITEBYTES_FUNCTION_CODE:
                        return processReadWriteBytes(indicationPDU);

                    // ModbusTcpServerDeviceConnection overrides the hooks for the device list,
                    // subscribe, comm port and JSON codes.
                    case Modbus.READ_DEVICE_LIST_FUNCTION_CODE:
                        return processReadDeviceList(indicationPDU);

                    case Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE:
                        return processSubscribeClient(indicationPDU);
                        
                    case Modbus.READ_COMM_PORTS_FUNCTION_CODE:
                        return processReadCommPortsList(indicationPDU);

                    case Modbus.READ_JSON_OBJECT_FUNCTION_CODE:
                        return processExchangeJsonObject(indicationPDU);
                    //</editor-fold>

                    default:
                        // Any code without a case is answered with Illegal Function, even if a
                        // subclass defines a hook for it.
                        return illegalFunction(indicationPDU);
                }
            }
        } catch (ServerFailureException ex) {
            // A hook's ServerFailureException is rethrown wrapped in a new one; runtime exceptions
            // pass through unwrapped. Exception responses are returned as PDUs, not thrown, so
            // this path carries only failures a hook throws.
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

    /**
     * Same default as processReadCoils: each public-code hook below returns Illegal Function until
     * overridden.
     */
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
     * The wrapper is used only to read the MEI type. The full PDU, not the wrapper, is passed on,
     * so processReadDeviceIdentification parses it again.
     */
    protected ModbusPDU processEncapsulatedInterfaceTransport(ModbusPDU indicationPDU)
            throws ServerFailureException {
        EncapsulatedInterfaceTransportIndicationWrapper wrapper =
                new EncapsulatedInterfaceTransportIndicationWrapper(indicationPDU);

        switch (wrapper.getMEIType()) {
            // Only this MEI type is routed; the same function code with any other type never
            // reaches a hook.
            case Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE:
                return processReadDeviceIdentification(indicationPDU);

            // An unknown MEI type gets Illegal Data Value rather than Illegal Function, because
            // the function code itself has a handler.
            default:
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                        Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
        }
    }

    /**
     * The default is Illegal Function even though the MEI type was recognised;
     * ModbusTcpServerDeviceConnection overrides it.
     */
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
     * Declares no checked exception, so an override cannot throw ServerFailureException and must
     * turn failures into response PDUs.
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

    /**
     * The PDU may be either a request frame or an ack, depending on the exchange; the default
     * rejects both.
     */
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
        // Builds the exception reply from the request's own function code plus the Illegal
        // Function exception code, so the reply names the function it refuses.
        return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                Modbus.ILLEGAL_FUNCTION_EXCEPTION_CODE);
    }
    // </editor-fold>
}

/*
 * Turns one Modbus TCP indication from a master into the response frame sent back, and leaves the
 * actual service to subclasses through processService. receiveIndication wraps raw bytes as an
 * indication and refuses a frame whose getCalcLength() is larger than its getHeaderLength().
 * processMasterTransaction asks checkPDU for a ModbusTCPTransaction, runs processService on an
 * accepted request and otherwise answers with a Modbus exception code. Each branch that completes
 * ends in a response built by the transaction.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.exception.GatewayPathUnavailableException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.management.TargetConnection;
import net.pelmevia.wcomm.modbus.util.Util;

public abstract class AbstractModbusTCPSlave
{
    private final static Logger LOG = Logger.getLogger(AbstractModbusTCPSlave.class.getName());

    /**
     * Modbus master transaction
     *
     * @param connection target device connection
     * @param indicationADU indication ADU from master
     * @return response ADU to master
     * @throws IOException Network problems
     */
    public final ModbusTCPResponseADU processMasterTransaction(TargetConnection connection, ModbusTCPIndicationADU indicationADU) throws IOException
    {
        // Failures from processService go into the reply instead of being thrown. A
        // ServerFailureException caused by GatewayPathUnavailableException becomes the
        // gateway-path-unavailable code, and any other cause becomes server failure. Unchecked
        // exceptions from processService are not caught here.
        ModbusTCPTransaction transaction = this.checkPDU(indicationADU);

        if (transaction.isAccepted())
        {
            try
            {
                ModbusPDU responsePDU = this.processService(connection, indicationADU.getPDU());
                transaction.buildResponse(responsePDU);
            }
            catch (ServerFailureException processingNotOK)
            {
                if (processingNotOK.getCause() instanceof GatewayPathUnavailableException)
                {
                    transaction.buildExceptionResponse(Modbus.GATEWAY_PATH_UNAVAILABLE_EXCEPTION_CODE);
                }
                else
                {
                    transaction.buildExceptionResponse(Modbus.SERVER_FAILURE_EXCEPTION_CODE);
                }
            }
        }
        else
        {
            // A rejected request gets illegal-function when the transaction was available, which
            // means its function code failed parsing, and server-busy when the transaction itself
            // was unavailable.
            if (transaction.isAvailable())
            {
                transaction.buildExceptionResponse(Modbus.ILLEGAL_FUNCTION_EXCEPTION_CODE);
            }
            else
            {
                transaction.buildExceptionResponse(Modbus.SERVER_BUSY_EXCEPTION_CODE);
            }
        }

        return transaction.getResponse();
    }

    protected Optional<ModbusTCPIndicationADU> receiveIndication(byte[] receiveIndication) throws IOException
    {
        ModbusTCPIndicationADU indication = new ModbusTCPIndicationADU(receiveIndication);

        // A frame is refused here only when the computed length is larger than the header's length
        // field; an equal or shorter computed length passes. The error is logged and no indication
        // is returned.
        if (indication.getCalcLength() > indication.getHeaderLength())
        {
            LOG.log(Level.SEVERE, "MBAP header length incorrect {0}. Expected was {1}!", new Integer[]
            {
                indication.getCalcLength(), indication.getHeaderLength()
            });

            return Optional.empty();
        }

        if (Logger.getGlobal().isLoggable(Level.INFO))
        {
            LOG.log(Level.INFO, "Indication: {0}", Util.toHexString(receiveIndication));
        }

        return Optional.of(new ModbusTCPIndicationADU(receiveIndication));
    }

    /**
     * Check the incoming Indication PDU if it is supported by the server.
     *
     *
     * @param indicationADU
     * @return Response object containing checked indication PDU
     */
    protected ModbusTCPTransaction checkPDU(ModbusTCPIndicationADU indicationADU)
    {
        // The transaction is created available, so acceptance depends on parseIndicationPDU alone:
        // usable function codes are accepted and the rest are rejected.
        ModbusTCPTransaction transaction = new ModbusTCPTransaction(true);

        if (transaction.isAvailable())
        {
            transaction.setIndication(indicationADU);

            if (transaction.parseIndicationPDU())
            {
                transaction.setAccepted(true);
            }
            else
            {
                transaction.setAccepted(false);
            }
            return transaction;
        }
        transaction.setAccepted(false);
        return transaction;

    }

    /**
     * Process Modbus Service
     *
     * @param connection target device connection
     * @param indicationPDU Indication PDU to be processed
     * @return response PDU
     * @throws ServerFailureException If any error occurs during the processing
     */
    protected abstract ModbusPDU processService(TargetConnection connection, ModbusPDU indicationPDU) throws ServerFailureException;

}

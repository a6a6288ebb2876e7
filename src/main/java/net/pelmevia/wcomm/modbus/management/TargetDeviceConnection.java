package net.pelmevia.wcomm.modbus.management;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeFile2ConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeFile2RequestWrapper;

/**
 * Represents a configured target device reached through a {@link ModbusMaster}.
 */
public abstract class TargetDeviceConnection extends TargetConnection
{
    /**
     * The exchange state is guarded by this connection's lock, which processService holds; the
     * master is locked below only while the device is queried.
     */
    private final ModbusMaster m_protocol;
    private boolean m_blnExchangeModeOn = false;
    private long m_lngExchangeTime = 0;
    /**
     * Idle limit of an exchange in milliseconds: 1 * 1000 = 1000, so a gap of more than one second
     * ends the exchange mode.
     */
    private final int m_intExchangeModeTimeout = 1 * 1000;

    /**
     * Constructor takes a {@link ModbusMaster}
     * 
     * @param protocol the known working Modbus-Master.
     */
    public TargetDeviceConnection(ModbusMaster protocol)
    {
        m_protocol = protocol;
    }

    public abstract ModbusHelper getModbusHelper();

    @Override
    public synchronized ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException
    {
        // The time is read once and used both for the idle check and as the new start time of an
        // exchange.
        long lngCurrTime = System.currentTimeMillis();
        // An exchange left open longer than the limit is dropped before the request is classified,
        // so a stale exchange no longer blocks other requests.
        if (m_blnExchangeModeOn && (lngCurrTime - m_lngExchangeTime) > m_intExchangeModeTimeout)
        {
            m_blnExchangeModeOn = false;
            m_lngExchangeTime = 0;
        }
        
        List<? extends ModbusPDU> indicationPDUs;
        // Function codes 0x42, 0x68 and 0x47 open or refresh the exchange mode, 0x43 closes it and
        // all others are refused with code 0x06 while it is on.
        if (indicationPDU.getFunctionCode() == Modbus.EXCHANGE_FILE_FUNCTION_CODE)
        {
            m_blnExchangeModeOn = true;
            m_lngExchangeTime = lngCurrTime;
            indicationPDUs = Arrays.asList(indicationPDU);
        } 
        else if (indicationPDU.getFunctionCode() == Modbus.EXCHANGE_FILE_2_FUNCTION_CODE)
        {
            m_blnExchangeModeOn = true;
            m_lngExchangeTime = lngCurrTime;
            // A 0x68 request is split into several PDUs sized to the device telegram size of the
            // master.
            indicationPDUs = ExchangeFile2RequestWrapper.convertToExchangeFile(indicationPDU.getBytes(), m_protocol.getDeviceTelegramSize());
        } 
        else if (indicationPDU.getFunctionCode() == Modbus.RUN_MODE_FUNCTION_CODE)
        {
            m_blnExchangeModeOn = false;
            m_lngExchangeTime = 0;
            indicationPDUs = Arrays.asList(indicationPDU);
        }
        else
        {
            // other requests are rejected while a file exchange is in progress
            if (m_blnExchangeModeOn)
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.SERVER_BUSY_EXCEPTION_CODE);
            
            // 0x47 may only open an exchange when none is in progress; while one is, it gets code
            // 0x06 like any other request.
            if (indicationPDU.getFunctionCode() == Modbus.EXCHANGE_MODE_FUNCTION_CODE)
            {
                m_blnExchangeModeOn = true;
                m_lngExchangeTime = lngCurrTime;
                indicationPDUs = Arrays.asList(indicationPDU);
            }
            else
                indicationPDUs = Arrays.asList(indicationPDU);
        }

        ModbusPDU modbusPdu = null;
        // Locking the master keeps the PDUs of one request from interleaving with those of another
        // connection sharing the same master.
        synchronized (m_protocol)
        {
            try
            {
                List<? extends ModbusADU> confirmationADUs = processDeviceService(indicationPDUs);
                // For 0x68 the several confirmations are merged back into one reply, using the
                // second byte of the request.
                if (indicationPDU.getFunctionCode() == Modbus.EXCHANGE_FILE_2_FUNCTION_CODE)
                    modbusPdu = ExchangeFile2ConfirmationWrapper.convertToExchangeFile2(confirmationADUs, indicationPDU.getBytes()[1]);
                else
                    modbusPdu = confirmationADUs.get(0).getPDU();
            }
            catch (IOException | IllegalArgumentException | ServerFailureException ex)
            {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                throw new ServerFailureException(ex);
            }
            catch (NegativeConfirmationException ex)
            {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                // A message of "Timeout" or "Frame error" becomes exception code 0x0B; any other
                // message, or none, becomes a server failure.
                switch (String.valueOf(ex.getMessage()))
                {
                    case "Send Not OK":
                        throw new ServerFailureException(ex);
                    case "Timeout":
                        return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE);
                    case "Frame error":
                        return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND_EXCEPTION_CODE);
                    default:
                        throw new ServerFailureException(ex);
                }
            }
        }
        return modbusPdu;
    }

    /**
     * This method must do the actual process of the device specific Modbus telegram. This
     * method exchanges the low level Modbus-frames with the field device.
     * 
     * @param indicationPDUs the Modbus PDUs for this device
     * 
     * @return the Modbus-Frames for this request
     * 
     * @throws java.net.UnknownHostException e.g. host IP not available
     * @throws net.pelmevia.wcomm.modbus.NegativeConfirmationException e.g. device not available
     * 
     * @throws java.io.IOException e.g. communication problems
     */
    protected abstract List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs)
        throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException;
}

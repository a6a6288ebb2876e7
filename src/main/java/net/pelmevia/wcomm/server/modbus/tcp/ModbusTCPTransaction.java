/*
 * Carries one request through the acceptance checks and holds the reply built for it. The
 * available flag is fixed at construction; while it is false, setIndication and parseIndicationPDU
 * throw and setAccepted cannot set true. A response can be built only after setIndication, since
 * both builders read the indication's header and function code.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;

public class ModbusTCPTransaction
{

    private ModbusTCPIndicationADU m_indication;
    private ModbusTCPResponseADU m_response;
    private boolean m_blnAvailable = true;
    private boolean m_blnAccepted = false;

    public ModbusTCPTransaction(boolean blnAvailable)
    {
        m_blnAvailable = blnAvailable;
    }

    public boolean isAvailable()
    {
        return m_blnAvailable;
    }

    public boolean isAccepted()
    {
        return m_blnAccepted;
    }

    public void setAccepted(boolean blnAccepted) throws IllegalStateException
    {
        // Rejecting is always allowed, while accepting an unavailable transaction throws
        // IllegalStateException.
        if (m_blnAvailable)
        {
            m_blnAccepted = blnAccepted;
        }
        else if(blnAccepted) throw new IllegalStateException("Transaction unavailable!");
    }

    public void setIndication(ModbusTCPIndicationADU indication)
    {
        if (m_blnAvailable)
        {
            m_indication = indication;
        }
        else
        {
            throw new IllegalStateException("Transaction unavailable!");
        }
    }

    public boolean parseIndicationPDU()
    {
        if (!m_blnAvailable)
        {
            throw new IllegalStateException("Transaction unavailable!");
        }

        byte functionCode = m_indication.getPDU().getFunctionCode();

        if (functionCode == 0)
        {
            return false;
        }

        // Codes with the high bit set fall in the exception-response range and are refused. For
        // example, 0x83 masks to 131, which is at least 0x80.
        if ((functionCode & 0xFF) >= 0x80)
        {
            return false;
        }

        return true;
    }

    public void buildExceptionResponse(byte exceptionCode)
    {
        m_response = new ModbusTCPResponseADU(m_indication.getHeader(), new ModbusExceptionResponsePDU(m_indication.getPDU().getFunctionCode(), exceptionCode));
    }

    public void buildResponse(ModbusPDU responsePDU)
    {
        m_response = new ModbusTCPResponseADU(m_indication.getHeader(), responsePDU);
    }

    public ModbusTCPResponseADU getResponse()
    {
        return m_response;
    }

}

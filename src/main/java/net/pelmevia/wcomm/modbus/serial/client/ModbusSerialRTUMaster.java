/*
 * Runs the master side of a Modbus RTU serial exchange. It frames a PDU with the currently
 * selected slave address and a CRC, writes it to the port, and gathers incoming bytes until they
 * form a frame from that address with a valid CRC. The selected address is shared state, so
 * callers set it and call handshaking while holding the master's lock; the exchange itself also
 * locks the serial device. A failed send gets one attempt to reopen the port, and a read timeout
 * leads to resends up to the retry limit before a NegativeConfirmationException is thrown.
 */
package net.pelmevia.wcomm.modbus.serial.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.serial.ModbusSerialADU;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.serial.SComm;

public class ModbusSerialRTUMaster extends ModbusMaster
{
    public static final int DEFAULT_TIMEOUT = 1000;
    public static final int DEFAULT_TRANSMISSION_DELAY = 0;
    public static final int DEFAULT_RESPONSE_DELAY = 50;
    public static final int DEFAULT_MAXIMUM_RETRIES = 0;

    protected final SComm m_commDevice;
    /**
     * Slave address used by the next request and expected in its reply; it starts at 1 and is
     * replaced by setCurrentSlaveAddress.
     */
    private byte m_currentSlaveAddress = 1;

    public static final int BROADCAST_ADDRESS = 0;
    public static final int LAST_ADDRESS = 247;

    public ModbusSerialRTUMaster(SComm commDevice)
    {
        super(DEFAULT_TIMEOUT, DEFAULT_TRANSMISSION_DELAY, DEFAULT_RESPONSE_DELAY, DEFAULT_MAXIMUM_RETRIES);
        m_commDevice = commDevice;
    }

    public String getPortName()
    {
        return m_commDevice.getPortName();
    }

    public int getCurrentSlaveAddress()
    {
        return m_currentSlaveAddress;
    }

    public void connect()
    {
        m_commDevice.openPort();
    }

    public boolean isConnected()
    {
        return m_commDevice.isOpenPort();
    }

    public void disconnect()
    {
        m_commDevice.closePort();
    }

    /**
     * The value is stored as a byte. Address 0 is the broadcast address, for which the exchange
     * sends the request without waiting for a reply.
     */
    public void setCurrentSlaveAddress(int intAddress) throws IllegalArgumentException
    {
        if (intAddress < 0 && intAddress > LAST_ADDRESS)
            throw new IllegalArgumentException("Address must be 0 - "+LAST_ADDRESS);

        m_currentSlaveAddress = (byte)intAddress;
    }

    private ModbusSerialRequestADU buildRequest(ModbusPDU requestPDU)
    {
        return new ModbusSerialRequestADU(m_currentSlaveAddress, requestPDU);
    }

    private void sendRequest(ModbusSerialRequestADU requestADU) throws Exception
    {
        this.sendRequest(requestADU.getBytes());
    }

    /**
     * Returns the checked reply, or null for a broadcast.
     */
    private ModbusSerialConfirmationADU MODBUSClientActivity(ModbusSerialRequestADU requestADU) throws NegativeConfirmationException
    {
        // Starts at -1 so the first pass counts as attempt 0; with maximumRetries at 2, a silent
        // slave gets three sends before the timeout error.
        int intRetries = -1;

        synchronized(m_commDevice)
        {
            do
            {
                intRetries++;

                transmissionDelay();

                if (m_commDevice.isOpenPort() == false)
                    throw new NegativeConfirmationException("Port isn't oppened");

                try
                {
                    this.sendRequest(requestADU);
                }
                catch(Exception ex)
                {
                    // When a write fails and the port is still open, the port is closed and the
                    // exchange is abandoned. When the port is already closed, it is reopened if
                    // the device still exists and the write is tried once more.
                    if (m_commDevice.isOpenPort())
                    {
                        m_commDevice.closePort();
                        throw new NegativeConfirmationException("Send Not OK");
                    }

                    if (m_commDevice.portExists())
                    {
                        m_commDevice.openPort();
                    }
                    else
                        throw new NegativeConfirmationException("Send Not OK");

                    try
                    {
                        this.sendRequest(requestADU);
                    }
                    catch(Exception ex2)
                    {
                        throw new NegativeConfirmationException("Send Not OK");
                    }
                }

                // Broadcast requests get no reply
                if (m_currentSlaveAddress == BROADCAST_ADDRESS)
                {
                    // With no reply to wait for, a fixed 200 ms pause is the only spacing before
                    // the next request.
                    this.turnaroundDelay();
                    return null;
                }

                responseDelay();

                int intTimeout = timeout;
                long lngStartTime = System.currentTimeMillis();
                // Collects bytes across several reads, since one frame can arrive in several
                // chunks.
                byte[] completeResponse = null;

                do
                {
                    byte[] reply = null;
                    try
                    {
                        reply = receiveResponse(timeout);
                    }
                    catch(IOException ex)
                    {
                        throw new NegativeConfirmationException("Read Not OK");
                    }

                    // No bytes arrived within the timeout. If the device has no receive timeout of
                    // its own, polling continues until the overall timeout, counted from the send,
                    // has passed.
                    if (reply == null)
                    {
                        if (m_commDevice.isReceiveTimeoutEnabled() == false)
                        {
                            responseDelay();
                            long lngTimeElapsed = System.currentTimeMillis() - lngStartTime;

                            if (lngTimeElapsed >= timeout)
                                throw new NegativeConfirmationException("Timeout");

                            continue;
                        }

                        // Otherwise a silent read ends this attempt, and breaking out of the inner
                        // loop resends the request while retries remain.
                        if (intRetries < maximumRetries)
                            break;

                        // The message tells whether nothing arrived at all or bytes arrived that
                        // never formed a valid frame.
                        if (completeResponse == null)
                            throw new NegativeConfirmationException("Timeout");
                        else
                            throw new NegativeConfirmationException("Frame error");
                    }

                    if (completeResponse == null)
                        completeResponse = Arrays.copyOf(reply, reply.length);
                    else
                    {
                        byte[] auxReply = new byte[completeResponse.length + reply.length];
                        System.arraycopy(completeResponse, 0, auxReply, 0, completeResponse.length);
                        System.arraycopy(reply,           0, auxReply, completeResponse.length, reply.length);
                        completeResponse = auxReply;
                    }

                    ModbusSerialConfirmationADU replyADU = null;

                    try
                    {
                        // A buffer too short to split throws here; it is kept so that later bytes
                        // can complete it.
                        replyADU = new ModbusSerialConfirmationADU(completeResponse);
                    }
                    catch(Exception frameError)
                    {
                        long lngTimeElapsed = System.currentTimeMillis() - lngStartTime;
                        intTimeout = (lngTimeElapsed >= timeout ? 0 : (int)(timeout - lngTimeElapsed)) + 1;
                        continue;
                    }

                    // Frames from other addresses and frames with a bad CRC are skipped while
                    // reading continues; a frame from another address is dropped from the buffer.
                    if(replyADU.getAddress() != m_currentSlaveAddress)
                    {
                        completeResponse = null;
                        long lngTimeElapsed = System.currentTimeMillis() - lngStartTime;
                        intTimeout = (lngTimeElapsed >= timeout ? 0 : (int)(timeout - lngTimeElapsed)) + 1;
                        continue;
                    }
                    else if (this.frameError(replyADU))
                    {
                        long lngTimeElapsed = System.currentTimeMillis() - lngStartTime;
                        intTimeout = (lngTimeElapsed >= timeout ? 0 : (int)(timeout - lngTimeElapsed)) + 1;
                        continue;
                    }

                    return replyADU;

                }while(true);

            }while(true);
        }
    }

    /**
     * Drops bytes already waiting before the write, so leftovers from an earlier exchange are not
     * taken as the start of this reply.
     */
    private void sendRequest(byte[] request) throws IOException
    {
        this.clearInput();
        m_commDevice.writeBytes(request, 0, request.length);
    }

    /**
     * Polls the device into a 2048-byte buffer until at least one byte arrives or the timeout
     * passes. It returns just the bytes read, or null when none came; one call returns one chunk,
     * not necessarily a whole frame.
     */
    private byte[] receiveResponse(int intTimeout) throws IOException
    {
        byte[] buffer = new byte[2048];
        int intBytesRead = 0;
        long lngTimeElapsed = 0;
        long lngStartTime = System.currentTimeMillis();

        do
        {
            intBytesRead = m_commDevice.read(buffer);
            lngTimeElapsed = System.currentTimeMillis() - lngStartTime;
        }
        while (intBytesRead < 1 && lngTimeElapsed < intTimeout);

        if (Logger.getGlobal().isLoggable(Level.INFO) && intBytesRead >= 0)
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Receiving: {0} >> {1} | Timeout: {2}", new Object[]
            {
                Util.toHexString(Arrays.copyOf(buffer, intBytesRead)), m_commDevice.getPortName(), m_commDevice.getReceiveTimeout()
            });

        if (intBytesRead > 0)
            return Arrays.copyOf(buffer, intBytesRead);
        else
            return null;
    }

    private void turnaroundDelay()
    {
        try
        {
            int intTurnaroundDelay = 200;
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Turnaround delay: {0} ms", intTurnaroundDelay);
            Thread.sleep(intTurnaroundDelay);
        }
        catch(InterruptedException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Interrupted Exception: {0}", ex.getMessage());
        }
    }

    private boolean frameError(ModbusSerialConfirmationADU replyADU)
    {
        return this.crcCheckingError(replyADU);
    }

    /**
     * Recomputes the CRC over the received address and PDU and compares both of its bytes with the
     * two bytes received.
     */
    private boolean crcCheckingError(ModbusSerialConfirmationADU replyADU)
    {
        byte[] expectedCRC = ModbusSerialADU.crc(replyADU.getAddress(), replyADU.getPDU().getBytes());
        byte[] replyCRC    = replyADU.getCRC();
        if (expectedCRC[0] != replyCRC[0] || expectedCRC[1] != replyCRC[1])
        {
            Logger.getLogger(this.getClass().getName()).warning("CRC Error in received frame");
            return true;
        }
        else
            return false;
    }

    private void clearInput() throws IOException
    {
        if (m_commDevice.available() > 0)
        {
            int len = m_commDevice.available();
            byte[] buf = new byte[len];
            m_commDevice.read(buf, 0, len);
        }
    }

    /**
     * Uses whatever address is currently selected, so set it first while holding the same lock on
     * the master.
     */
    public ModbusSerialConfirmationADU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException
    {
        return MODBUSClientActivity(buildRequest(requestPDU));
    }
}

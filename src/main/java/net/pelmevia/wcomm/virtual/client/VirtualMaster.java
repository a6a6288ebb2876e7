/*
 * Acts as a Modbus client for a VirtualDevice. Handshaking wraps a PDU in a serial request ADU
 * that carries this master's address, writes it to the device, reads the reply and wraps that
 * reply in a serial confirmation ADU. connect, isConnected and disconnect map to open, isOpen and
 * close on the same device.
 */
package net.pelmevia.wcomm.virtual.client;

import java.io.IOException;
import java.util.Arrays;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.serial.client.ModbusSerialConfirmationADU;
import net.pelmevia.wcomm.modbus.serial.client.ModbusSerialRequestADU;
import net.pelmevia.wcomm.virtual.VirtualDevice;

public class VirtualMaster extends ModbusMaster
{
    public static final int DEFAULT_TIMEOUT = 1000;
    public static final int DEFAULT_TRANSMISSION_DELAY = 0;
    public static final int DEFAULT_RESPONSE_DELAY = 0;
    public static final int DEFAULT_MAXIMUM_RETRIES = 0;
    
    private final VirtualDevice virtualDevice;
    private final byte address;
    
    public VirtualMaster(byte address, VirtualDevice virtualDevice)
    {
        this(address, virtualDevice, DEFAULT_TIMEOUT, DEFAULT_TRANSMISSION_DELAY, DEFAULT_RESPONSE_DELAY, DEFAULT_MAXIMUM_RETRIES);
    }

    public VirtualMaster(byte address, VirtualDevice virtualDevice, int timeout, int transmissionDelay, int responseDelay, int maximumRetries)
    {
        super(timeout, transmissionDelay, responseDelay, maximumRetries);
        
        this.address = address;
        this.virtualDevice = virtualDevice;
    }

    public void connect()
    {
        virtualDevice.open();
    }

    public boolean isConnected()
    {
        return virtualDevice.isOpen();
    }

    public void disconnect()
    {
        virtualDevice.close();
    }
    
    private ModbusADU MODBUSClientActivity(ModbusADU requestADU) throws NegativeConfirmationException
    {
        // Starts at -1 so the first pass counts as 0, which means the loop runs maximumRetries + 1
        // times: 2 retries give 3 attempts, and the default 0 gives one.
        int intRetries = -1; // retries
        
        // Holding the device lock across the write and the read stops another exchange that locks
        // this device from running between them.
        synchronized (virtualDevice)
        {
	        do
	        {
	            intRetries++;
	
	            transmissionDelay();
	            try
	            {
	                sendRequest(requestADU.getBytes());
	            }
	            catch (IOException ex)
	            {
	                // An I/O failure ends the exchange at once instead of counting as a retry.
	                throw new NegativeConfirmationException("Send Not OK");
	            }
	
	            responseDelay();
	            byte[] reply = null;
	            try
	            {
	                reply = receiveResponse();
	            }
	            catch (IOException ex)
	            {
	                throw new NegativeConfirmationException("Read Not OK");
	            }
	
	            // A read of zero or fewer bytes yields null, and the same request is sent again on
	            // the next pass.
	            if (reply != null)
	            {
	                return new ModbusSerialConfirmationADU(reply);
	            }
	        }
	        while(intRetries < maximumRetries);
	        
	        throw new NegativeConfirmationException("Timeout");
        }
    }

    private ModbusADU buildRequest(ModbusPDU requestPDU)
    {
        return new ModbusSerialRequestADU(address, requestPDU);
    }

    private void sendRequest(byte[] request) throws IOException
    {
        // The first byte must be the address given to the constructor, and this is checked only
        // when assertions are enabled.
        assert(request[0] == address);

        virtualDevice.writeBytes(request);
    }

    private byte[] receiveResponse() throws IOException
    {
        // A single read fills this buffer and the result is trimmed to the count read, so 8 bytes
        // read give an 8-byte array.
        byte[] buffer = new byte[2048];
        int intBytesRead = virtualDevice.read(buffer);

        if(intBytesRead > 0)
        {
            return Arrays.copyOf(buffer, intBytesRead);
        }
        
        return null;
    }

    public ModbusADU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException
    {
        return MODBUSClientActivity(buildRequest(requestPDU));
    }
}

package net.pelmevia.wcomm.modbus.usb.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.deviceconnections.CommDevice;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.usb.USBCommProvider;

@SuppressWarnings("WeakerAccess")
public class ModbusUsbRTUMaster extends ModbusMaster {

    public static final int DEFAULT_TIMEOUT = 1000;
    public static final int DEFAULT_TRANSMISSION_DELAY = 0;
    public static final int DEFAULT_RESPONSE_DELAY = 0;
    public static final int DEFAULT_MAXIMUM_RETRIES = 4;
    private final int deviceNumber;

    public ModbusUsbRTUMaster(int deviceNumber) {
        this(deviceNumber, DEFAULT_TIMEOUT, DEFAULT_TRANSMISSION_DELAY, DEFAULT_RESPONSE_DELAY, DEFAULT_MAXIMUM_RETRIES);
    }

    public ModbusUsbRTUMaster(int deviceNumber, int timeout, int transmissionDelay, int responseDelay, int maximumRetries) {
        super(timeout, transmissionDelay, responseDelay, maximumRetries);
        this.deviceNumber = deviceNumber;
    }

    /**
     * Connects this RTU USB Master to its USB counterpart.
     */
    public void connect() {
        // Throws NullPointerException if the device number is not in the provider's map;
        // isConnected and disconnect handle that case, connect does not.
        USBCommProvider.getInstance().getUSBDevices().get(deviceNumber).openPort();
    }

    /**
     *
     * @return true, if it is connected to the USB counterpart, false otherwise.
     */
    public boolean isConnected() {
        CommDevice commDevice = USBCommProvider.getInstance().getUSBDevices().get(deviceNumber);
        // A device number missing from the provider's map reports as not connected rather than
        // throwing.
        return commDevice != null && commDevice.isOpenPort();
    }

    /**
     * Disconnect this RTU USB Master from its RTU Client.
     */
    public void disconnect() {
        CommDevice commDevice = USBCommProvider.getInstance().getUSBDevices().get(deviceNumber);
        if (commDevice != null) {
            commDevice.closePort();
        }
    }

    /**
     * Updates both the master's read timeout field and the provider-level timeout for this device
     * so they stay in step.
     */
    public void setTimeout(int intTimeout) {
        this.timeout = intTimeout;
        USBCommProvider.getInstance().setTimeout(deviceNumber, intTimeout);
    }

    /**
     * Builds the ModbusUsbRequestADU.
     *
     * @param requestPDU the PDU to be written to the ADU
     * @return the built ADU
     */
    private ModbusUsbRequestADU buildRequest(ModbusPDU requestPDU) {
        return new ModbusUsbRequestADU(requestPDU);
    }

    /**
     * Sends the passed request ADU and waits for the corresponding response.
     *
     * @param requestADU the request ADU object.
     * @return the response ADU object.
     * @throws NegativeConfirmationException in case of timeout and I/O
     * exceptions.
     */
    private ModbusUsbConfirmationADU MODBUSClientActivity(ModbusUsbRequestADU requestADU) throws NegativeConfirmationException {
        int intRetries = 0;
        byte[] reply;

        // An unknown device number is reported as a send failure without touching any port.
        if (USBCommProvider.getInstance().getUSBDevices().containsKey(deviceNumber)) {       

            CommDevice commDevice = USBCommProvider.getInstance().getUSBDevices().get(deviceNumber);

            // Locking the device keeps one full exchange, including retries, from interleaving
            // with others on the same port.
            synchronized (commDevice) {

                do {
                    // Counted before sending, so the first attempt is 1; with maximumRetries of 4
                    // a frame error aborts only on the fifth attempt.
                    intRetries++;

                    // Transmission delay
                    transmissionDelay();

                    // Sends request
                    try {
                        sendRequest(requestADU.getBytes());
                    } catch (IOException ex) {
                        throw new NegativeConfirmationException("Send Not OK");
                    }

                    // Response delay
                    responseDelay();

                    // Receive response
                    reply = null;

                    try {
                        // An IOException here ends the exchange at once; only frame errors and
                        // busy replies loop.
                        reply = receiveResponse(timeout);
                    } catch (IOException ex) {                   
                        throw new NegativeConfirmationException("Read Not OK");
                    }

                    // Reply is not NULL?
                    if (reply != null) {
                        ModbusUsbConfirmationADU replyADU = new ModbusUsbConfirmationADU(reply);                        

                        if (!frameError(replyADU)) {
                            // A busy reply from the device is retried after a one-second pause;
                            // whether the retry count limits this depends on
                            // exchangeFileSlaveBusy.
                            if (!exchangeFileSlaveBusy(replyADU.getPDU(), intRetries)) {                                
                                // Return reply
                                return replyADU;
                            } else {                                
                                try {
                                    // Interruption is logged and the interrupt flag restored; the
                                    // loop goes on until the busy retries run out.
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(ModbusMaster.class.getName()).log(Level.SEVERE, null, ex);
                                    Thread.currentThread().interrupt();
                                }
                            }
                        } else {
                            // Because frameError always returns false, this branch is never
                            // reached as the code stands.
                            if (intRetries > maximumRetries) {
                                // Maximum number of retries reached
                                throw new NegativeConfirmationException("Frame error");
                            }
                        }
                    } else {
                        // Timeout expired
                        throw new NegativeConfirmationException("Timeout");
                    }
                } while (true);
            }
        }else{
            throw new NegativeConfirmationException("Send Not OK");
        }

    }

    /**
     * Sends a request byte array.
     *
     * @param request the byte array to send.
     * @throws IOException in case of I/O errors.
     */
    private void sendRequest(byte[] request) throws IOException {
        // Discards stale bytes so a late reply from an earlier exchange is not read as this
        // request's answer.
        clearInput();                    
        
        USBCommProvider.getInstance().getUSBDevices().get(deviceNumber).writeBytes(request, 0, request.length);   
    }

    /**
     * Waits for a response from the connected RTU USB Client.
     *
     * @param intTimeout The timeout limit for reads.
     * @return the response byte array.
     * @throws IOException it may be a timeout or other I/O exception.
     */
    private byte[] receiveResponse(int intTimeout) throws IOException {
        
        // A single read of at most 2048 bytes; a reply arriving in several chunks is returned as
        // only the first chunk.
        byte[] buffer= new byte[2048];

        CommDevice commDevice = USBCommProvider.getInstance().getUSBDevices().get(deviceNumber);                
     
        int intBytesRead = commDevice.read(buffer);

        // Zero or end-of-stream (-1) both yield null, which the caller treats as a timeout.
        if (intBytesRead > 0) {                        
            return Arrays.copyOf(buffer, intBytesRead);
        } else {            
            return null;
        }
    }

    /**
     * Verifies the reply for a frame error.
     *
     * @param replyADU the response ADU object.
     * @return true, if the reply has a frame error, false otherwise.
     */
    @SuppressWarnings({"ConvertToStringSwitch", "null", "UnnecessaryDefault"})
    private boolean frameError(ModbusUsbConfirmationADU replyADU) {
        // The check method is currently not implemented and always returns false
        return false;
    }

    /**
     * Clears the input stream.
     *
     * @throws IOException in case of I/O errors.
     */
    private void clearInput() throws IOException {
        
        byte[] buf;
        CommDevice commDevice = USBCommProvider.getInstance().getUSBDevices().get(deviceNumber); 
        // Drains only what is available at this moment with one read; bytes arriving afterwards
        // are not cleared.
        if (commDevice.available() > 0) {
            int len = commDevice.available();
            buf = new byte[len];
            commDevice.read(buf, 0, buf.length);
        }       
    }

    /**
     * Sends the PDU as an ADU and waits for a response.
     *
     * @param requestPDU the PDU to be sent
     * @return the ADU received in response
     * @throws NegativeConfirmationException in case of timeout and I/O
     * exceptions.
     */
    public ModbusUsbConfirmationADU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {
        // Builds the request ADU, sends it and processes the response
        return MODBUSClientActivity(buildRequest(requestPDU));
    }
    
}

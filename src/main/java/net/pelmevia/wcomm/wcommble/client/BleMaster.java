/*
 * Modbus master for BLE. handshaking wraps a PDU's bytes in a BleModbusADU, sends them through the
 * BleController, and polls for the reply. It repeats the exchange until a reply arrives or the
 * retries run out. Connection calls are forwarded to the controller. Exchanges lock on the
 * controller, so requests sharing it and its single reply buffer never interleave.
 */
package net.pelmevia.wcomm.wcommble.client;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;

public class BleMaster extends ModbusMaster {

    public static final int DEFAULT_TIMEOUT = 1000;
    public static final int DEFAULT_TRANSMISSION_DELAY = 0;
    public static final int DEFAULT_RESPONSE_DELAY = 0;
    public static final int DEFAULT_MAXIMUM_RETRIES = 0;
    /**
     * The BLE packet size; BleController splits requests into packets of this size, and BleDevice
     * treats a shorter notification as the end of a reply.
     */
    public static final int DEFAULT_TELEGRAM_SIZE = 20;

    private final BleController controller;

    public BleMaster(final BleController controller) {
        this(controller, DEFAULT_TIMEOUT, DEFAULT_TRANSMISSION_DELAY, DEFAULT_RESPONSE_DELAY, DEFAULT_MAXIMUM_RETRIES);
        // Runs after the chained constructor, so only instances built with the default parameters
        // get this telegram size.
        super.deviceTelegramSize = DEFAULT_TELEGRAM_SIZE;
    }

    public BleMaster(final BleController controller, final int timeout, final int transmissionDelay, final int responseDelay, final int maximumRetries) {
        super(timeout, transmissionDelay, responseDelay, maximumRetries);
        this.controller = controller;
    }

    public void connect() {
        this.controller.openDevice();
    }

    public boolean isConnected() {
        return this.controller.isOpenDevice();
    }

    public void disconnect() {
        this.controller.closeDevice();
    }

    private ModbusADU MODBUSClientActivity(final ModbusADU requestADU) throws NegativeConfirmationException {
        // Starting at -1 makes the first pass count 0: maximumRetries 0 gives one attempt, and 2
        // gives up to three.
        int intRetries = -1;

        // Locking on the controller keeps one request's packets and its reply together, even
        // across masters that share the controller.
        synchronized (this.controller) {
            do {
                intRetries++;
                this.transmissionDelay();
                try {
                    this.sendRequest(requestADU.getBytes());
                } catch (IOException ex) {
                    // A send failure ends the exchange at once, without retrying.
                    throw new NegativeConfirmationException("Send Not OK");
                }
                byte[] reply = this.receiveResponse();
                
                // A null reply means nothing arrived in time, so the loop retries if any retries
                // are left.
                if (reply != null)
                    return new BleModbusADU(reply);
            } while (intRetries < this.maximumRetries);

            throw new NegativeConfirmationException("Timeout");
        }
    }

    private ModbusADU buildRequest(final ModbusPDU requestPDU) {
        return new BleModbusADU(requestPDU.getBytes());
    }

    private void sendRequest(final byte[] request) throws IOException {

        // Logs the request as space-separated two-digit hex bytes, for example "01 03 ".
        String message = IntStream.range(0, request.length)
                .mapToObj(idx -> String.format("%02x ", (request[idx])))
                .reduce(String::concat).orElse(null);

        Logger.getLogger(BleMaster.class.getName()).log(Level.INFO, message);
        this.controller.sendMessageToDevice(request);
    }

    private byte[] receiveResponse() throws NegativeConfirmationException {
        byte[] controllerResponse = null;
        // This is the outer deadline. Each getResponse call can itself wait up to the full
        // timeout, so with 1000 ms one empty wait usually uses up the whole deadline.
        long currentTimeout = System.currentTimeMillis() + this.timeout;
        while ((controllerResponse == null) && (currentTimeout > System.currentTimeMillis())) {
            try {
                // A NegativeConfirmationException from an unsubscribed device passes straight out
                // of the retry loop.
                controllerResponse = this.controller.getResponse(this.timeout);
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(BleMaster.class.getName()).log(Level.SEVERE, ex.getMessage());
                // The interrupt flag is restored and polling continues until the deadline.
                Thread.currentThread().interrupt();
            }
        }

        byte[] response = controllerResponse;
        if (response != null) {
            String message = IntStream.range(0, response.length)
                    .mapToObj(idx -> String.format("%02x ", (response[idx])))
                    .reduce(String::concat).orElse(null);

            Logger.getLogger(BleMaster.class.getName()).log(Level.INFO, message);
        }
        
        return response;
    }

    public ModbusADU handshaking(final ModbusPDU requestPDU) throws NegativeConfirmationException {
        return this.MODBUSClientActivity(this.buildRequest(requestPDU));
    }
}

/*
 * Splits each request into packets of BleMaster.DEFAULT_TELEGRAM_SIZE bytes, writes them in order
 * to one BleDevice, and reads the reply back from that device's notification buffer. The
 * controller is named after the peripheral address it connects to.
 */
package net.pelmevia.wcomm.wcommble.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.wcommble.BleDevice;

public class BleController {
    /**
     * The value reported by getTimeout; getResponse uses the caller's timeout instead.
     */
    private static final int BLE_TIMEOUT_IN_MS = 1000;

    private final ExecutorService executor;
    private final String peripheralName;
    private final BleDevice bleDevice;
    private final int timeout;
    private final List<ByteBuffer> msgListTransmit;
    private final List<Byte> msgListReceive;

    public BleController(final String peripheralName) {
        this.peripheralName = peripheralName;
        this.bleDevice = new BleDevice(peripheralName);
        this.timeout = BLE_TIMEOUT_IN_MS;
        this.msgListTransmit = new ArrayList<>();
        this.msgListReceive = new ArrayList<>();
        this.executor = Executors.newSingleThreadExecutor();
    }


    public String getName() {
        return this.peripheralName;
    }


    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Indicates if the device is connected
     *
     * @return true, if successful
     */
    public final boolean isOpenDevice() {
        return this.bleDevice.isConnected();
    }



    public void sendMessageToDevice(byte[] msgData) {
        // Clearing first means only this request's packets are sent.
        msgListTransmit.clear();
        msgListReceive.clear();
        this.msgListTransmit.addAll(buildData(msgData, BleMaster.DEFAULT_TELEGRAM_SIZE));
        sendData(this.msgListTransmit);
    }


    /**
     * Returns ceil(length / payloadMaxLen) buffers, and only the last one may be shorter. For 45
     * bytes and 20: 45 / 20 = 2.25, rounded up to 3 packets of 20, 20 and 5 bytes. Data of at most
     * payloadMaxLen bytes gives one packet of its own length, and empty data gives an empty list.
     */
    private ArrayList<ByteBuffer> buildData(byte[] data, int payloadMaxLen) {

        final ByteBuffer dataBuffer = ByteBuffer.allocate(data.length);
        dataBuffer.put(data);
        dataBuffer.rewind();
        final int packets = (int) Math.ceil((double) data.length / payloadMaxLen);
        final ArrayList<ByteBuffer> payloads = new ArrayList<>();
        int offset = 0;
        for (int i = 1; i <= packets; i++) {
            ByteBuffer msgData;
            if (i < packets) {
                msgData = ByteBuffer.allocate(payloadMaxLen);
            } else {
                // On the last packet, subtract the bytes already placed in earlier packets: 45 -
                // 20 * 2 = 5.
                int len = (data.length > payloadMaxLen) ? (data.length - (payloadMaxLen * (i - 1))) : data.length;
                msgData = ByteBuffer.allocate(len);
            }
            // Fills the whole new buffer from the current offset.
            msgData.put(data, offset, msgData.capacity());
            payloads.add(msgData);
            offset += payloadMaxLen;
        }

        return payloads;
    }

    private void sendData(List<ByteBuffer> packageList) {
        for (int i = 0; i < packageList.size(); i++) {
            try {
                // array() returns the whole backing array, so each packet is sent at its full
                // capacity, whatever its position.
                this.bleDevice.writeBytes(packageList.get(i).array());
            } catch (IOException ex) {
                // A failed packet is logged and the rest are still sent.
                Logger.getLogger(BleController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void openDevice() {
        // The boolean from connect is not passed on; callers find out through isOpenDevice or a
        // later read.
        this.bleDevice.connect();
    }

    /**
     * Port close.
     */
    public final void closeDevice() {
        this.bleDevice.disconnect();
        try {
            executor.awaitTermination(300, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(BleController.class.getName()).log(Level.SEVERE, ex.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Passes the caller's wait straight to readBuffer, which returns null if nothing arrived.
     */
    public byte[] getResponse(int timeout) throws NegativeConfirmationException {
        return this.bleDevice.readBuffer(timeout);
    }
}

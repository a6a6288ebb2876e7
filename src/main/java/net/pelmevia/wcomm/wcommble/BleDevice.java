/*
 * Drives one BLE peripheral through the shared SimpleBle from BleAdapter, sending request bytes to
 * one characteristic and collecting the reply from notifications on another. connect runs init,
 * connect and subscribe in that order, and must succeed before writeBytes or readBuffer do
 * anything. The connected and disconnected callbacks set and clear peripheralHandle, which every
 * other call passes to the BLE layer. The notify callback appends bytes to dataBuffer and raises
 * the two volatile flags, which readBuffer polls. writeBytes resets that buffer and both flags
 * before it transmits, so a reply must be read after the last write of a request.
 */
package net.pelmevia.wcomm.wcommble;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.wcommble.client.BleAdapter;
import net.pelmevia.wcomm.wcommble.client.BleMaster;
import net.pelmevia.wcomm.wcommble.client.SimpleBle;
import net.pelmevia.wcomm.wcommble.client.SimpleBleApi;

public class BleDevice {
    /**
     * After the first notification arrives, readBuffer waits only this long for the rest of the
     * reply, in milliseconds.
     */
    private static final int TIMEOUT_INCOMPLETE_PACKETS_200MS = 200;
    /**
     * Sleep between checks of the notification flags, in milliseconds.
     */
    private static final int PERIOD_TO_VERIFY_PACKETS = 10;

    private final SimpleBle ble;
	private final String address;

    /**
     * The service holding both characteristics: requests are written to the write characteristic
     * and replies come back on the notify characteristic.
     */
    static final String BLE_SERVICE_UUID = "d973f2e0-b19e-11e2-9e96-0800200c9a66";
    static final String BLE_WRITE_CHARACTERISTIC_UUID = "d973f2e2-b19e-11e2-9e96-0800200c9a66";
    static final String BLE_NOTIFY_CHARACTERISTIC_UUID = "d973f2e1-b19e-11e2-9e96-0800200c9a66";

    private final CallbackOnConnected callbackOnConnected;
    private final CallbackOnDisconnected callbackOnDisconnected;
    private final PeripheralOnNotify peripheralOnNotify;
    /**
     * Set by CallbackOnConnected and set to null by CallbackOnDisconnected; subscribe in connect
     * uses it, so it relies on the connected callback having run by then.
     */
    private IntByReference peripheralHandle;
    /**
     * Capacity is ModbusPDU.MAX_PDU_SIZE; notification bytes beyond that are dropped by the notify
     * callback.
     */
    private final ByteBuffer dataBuffer;
    /**
     * Written by the notify callback and read in the readBuffer loop; volatile makes the
     * callback's writes visible to the polling thread.
     */
    private volatile boolean receivedAllPackages;
    private volatile boolean receivedAtLeastOnePackage;
    /**
     * Set only by connect; while false, writeBytes does nothing and readBuffer throws.
     */
    private boolean subscribed;

    public BleDevice(final String address) {
        this.ble = BleAdapter.getInstance();
        this.address = address;

        this.peripheralOnNotify = new PeripheralOnNotify();
        this.callbackOnConnected = new CallbackOnConnected();
        this.callbackOnDisconnected = new CallbackOnDisconnected();
        this.dataBuffer = ByteBuffer.allocate(ModbusPDU.MAX_PDU_SIZE);
    }

    public void writeBytes(byte[] msg) throws IOException {
        if (subscribed) {
            // clear sets the position back to 0, so the next reply starts at index 0 and its
            // length is the final position.
            this.dataBuffer.clear();
            this.dataBuffer.rewind();
            this.receivedAllPackages = false;
            this.receivedAtLeastOnePackage = false;
            this.ble.transmit(peripheralHandle, BLE_SERVICE_UUID, BLE_WRITE_CHARACTERISTIC_UUID, msg, msg.length);
        }
    }

    /**
     * Each step runs only if the one before it succeeded; the first failure makes the result
     * false.
     */
    public boolean connect() {
        boolean success = true;
        if (!this.ble.init()) {
            success = false;
        }

        if (success && !this.ble.connect(this.address, callbackOnConnected, callbackOnDisconnected)) {
            success = false;
        }

        if (success && !this.ble.subscribe(peripheralHandle, BLE_SERVICE_UUID, BLE_NOTIFY_CHARACTERISTIC_UUID, peripheralOnNotify)) {
            success = false;
            // A connection whose subscription failed is closed again, so a true result always
            // means connected and subscribed.
            this.ble.disconnect(peripheralHandle);
        }

        this.subscribed = success;
        return success;
    }

    public boolean isConnected() {
        return this.ble.isConnected(peripheralHandle);
    }

    public void disconnect() {
        this.ble.unsubscribe(peripheralHandle, BLE_SERVICE_UUID, BLE_NOTIFY_CHARACTERISTIC_UUID);
        this.ble.disconnect(peripheralHandle);
    }

    public void terminate() {
        this.ble.terminate();
    }

    /**
     * Waits for the notify callback; the full timeout applies until the first packet arrives,
     * after which the rest of the response has 200 ms, counted from that first packet. Returns
     * null when nothing arrived.
     */
    public byte[] readBuffer(final int timeout) throws NegativeConfirmationException {
        // Without a subscription no notification can arrive, so this throws
        // NegativeConfirmationException instead of waiting.
        if (this.subscribed) {
            long startTime = System.currentTimeMillis();
            int incompleteResponseTimeout = timeout;
            boolean timeoutReached = false;
            while (!this.receivedAllPackages && !timeoutReached) {
                try {
                    if (this.receivedAtLeastOnePackage && incompleteResponseTimeout != TIMEOUT_INCOMPLETE_PACKETS_200MS) {
                        // Example: timeout 1000 and a first packet at 650 ms means the wait ends
                        // near 850 ms even if more packets are pending.
                        incompleteResponseTimeout = TIMEOUT_INCOMPLETE_PACKETS_200MS;
                        startTime = System.currentTimeMillis();
                    }
                    Thread.sleep(PERIOD_TO_VERIFY_PACKETS);
                } catch (InterruptedException ex) {
                    Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, ex.getMessage());
                    Thread.currentThread().interrupt();
                }
                // The loop ends when the elapsed time is strictly greater than the current limit,
                // or as soon as the notify callback reports the last packet.
                timeoutReached = incompleteResponseTimeout < (System.currentTimeMillis() - startTime);
            }

            // A partial reply that timed out is still returned; null is returned only when no byte
            // arrived.
            if (this.dataBuffer.position() > 0) {
                byte[] data = new byte[this.dataBuffer.position()];
                this.dataBuffer.rewind();
                System.arraycopy(this.dataBuffer.array(), 0, data, 0, data.length);
                return data;
            }
            return null;
        }
        throw new NegativeConfirmationException("Fail to notify");
    }

    private class CallbackOnConnected implements SimpleBleApi.CallbackOnConnected {

        @Override
        public void invoke(final IntByReference peripheral, final IntByReference userdata) {
            if (Logger.getGlobal().isLoggable(Level.INFO)) {
                String pAddress = ble.getPeripheralAddress(peripheral);
                Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Connected device: {0}", new Object[]{pAddress});
            }
            // The handle is stored both here and in the adapter's map under this device's address.
            peripheralHandle = peripheral;
            ble.addConnectedPeripheralOnMap(address, peripheralHandle);
        }
    }

    private class CallbackOnDisconnected implements SimpleBleApi.CallbackOnDisconnected {

        @Override
        public void invoke(final IntByReference peripheral, final IntByReference userdata) {
            if (Logger.getGlobal().isLoggable(Level.INFO)) {
                String pAddress = ble.getPeripheralAddress(peripheral);
                Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Disconnected device: {0}", new Object[]{pAddress});
            }
            // Clearing the handle makes later calls on this device pass null to the BLE layer
            // until it connects again.
            ble.cleanPeripheralHandle(peripheral);
            peripheralHandle = null;
            ble.removeConnectedPeripheralOnMap(address);
        }
    }

    private class PeripheralOnNotify implements SimpleBleApi.PeripheralOnNotify {

        @Override
        public void invoke(final SimpleBleApi.SimplebleUuidT service, final SimpleBleApi.SimplebleUuidT characteristic, final Pointer data, final long dataLength, final IntByReference userdata) {
            receivedAtLeastOnePackage = true;
            // The length is clamped to 0 or more and to the space left in the buffer. For example,
            // with 5 bytes free and a 20-byte notification, only 5 bytes are copied.
            final int length = (int) Math.min(Math.max(dataLength, 0L), dataBuffer.remaining());
            byte[] payload = data.getByteArray(0, length);
            Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "BLE Receive SIZE: {0} - DATA: {1}", new Object[]{dataLength, Util.toHexString(payload)});
            dataBuffer.put(payload);
            // A notification shorter than the 20-byte telegram, or a full buffer, ends the reply.
            // A 45-byte reply arrives as 20, 20 and 5 bytes and ends on the third. A 40-byte reply
            // arrives as 20 and 20, so readBuffer waits out its 200 ms limit instead.
            if (dataLength < BleMaster.DEFAULT_TELEGRAM_SIZE || !dataBuffer.hasRemaining()) {
                receivedAllPackages = true;
            }
        }
    }
}

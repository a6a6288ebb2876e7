/*
 * Gives the program Linux USB access through libusb bound with JNA, for devices with one fixed
 * vendor and product ID. getUSBDevices must be called first: it starts the libusb context,
 * registers hotplug callbacks, starts a polling thread and fills the shared device map. Each
 * matching device becomes a USBCommLinuxDevice that opens its first interface and exposes byte
 * streams over a bulk IN and a bulk OUT endpoint. Hotplug events, run on the polling thread,
 * rebuild that same map in place. closeUSBComm closes every port, stops polling and exits libusb,
 * so a later getUSBDevices starts again from scratch.
 */
package net.pelmevia.wcomm.usb.linux;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.pelmevia.wcomm.deviceconnections.CommDevice;
import net.pelmevia.wcomm.usb.USBCommDevice;
import net.pelmevia.wcomm.usb.USBCommProvider;
import net.pelmevia.wcomm.usb.linux.jna.LibUsbLibrary;
import net.pelmevia.wcomm.usb.linux.jna.libusb_config_descriptor;
import net.pelmevia.wcomm.usb.linux.jna.libusb_device_descriptor;
import net.pelmevia.wcomm.usb.linux.jna.libusb_endpoint_descriptor;
import net.pelmevia.wcomm.usb.linux.jna.libusb_interface;
import net.pelmevia.wcomm.usb.linux.jna.libusb_interface_descriptor;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = USBCommProvider.class)
public class USBCommLinux extends USBCommProvider {

    /**
     * Both IDs filter the hotplug registrations and the device scan in updateUSBDevices, so no
     * other USB device is ever listed.
     */
    public static final int VENDOR_ID = 0x19C7;
    public static final int PRODUCT_ID = 0x400;

    /**
     * Holds the libusb context; a NULL value means libusb is not initialised, which getUSBDevices
     * checks and closeUSBComm restores.
     */
    private final PointerByReference ctxPtr = new PointerByReference();
    /**
     * Receives the device array from libusb_get_device_list; it belongs to the context and is
     * freed both on close and before each hotplug rebuild.
     */
    private final PointerByReference devicesPtr = new PointerByReference();
    private final PointerByReference callbackHandle = new PointerByReference();
    /**
     * Kept in a field so the JNA callback object stays reachable for as long as libusb may call
     * it.
     */
    private final ConnectionEvent connectionEvent = new ConnectionEvent();

    private ScheduledExecutorService eventExecutor;
    private ScheduledFuture<?> fireEvent;

    private boolean initUSBContext() {
        // libusb_init fills ctxPtr, and every later call here passes ctxPtr.getValue(), so nothing
        // else may run before this succeeds.
        int initResult = LibUsbLibrary.INSTANCE.libusb_init(ctxPtr);
        if (initResult < 0) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed accessing libusb using JNA.");
            return false;
        }

        // Sets libusb's logging verbosity on this context only.
        LibUsbLibrary.INSTANCE.libusb_set_debug(ctxPtr.getValue(), 3);

        // Flags 0, then the vendor and product filter, and -1 for the device class, which libusb
        // treats as matching any class.
        final int hotplugAttach = LibUsbLibrary.INSTANCE.libusb_hotplug_register_callback(ctxPtr.getValue(),
                LibUsbLibrary.libusb_hotplug_event.LIBUSB_HOTPLUG_EVENT_DEVICE_ARRIVED.value(),
                0,
                VENDOR_ID,
                PRODUCT_ID,
                -1,
                connectionEvent,
                Pointer.NULL, callbackHandle.getValue());

        final int hotplugDetach = LibUsbLibrary.INSTANCE.libusb_hotplug_register_callback(ctxPtr.getValue(),
                LibUsbLibrary.libusb_hotplug_event.LIBUSB_HOTPLUG_EVENT_DEVICE_LEFT.value(),
                0,
                VENDOR_ID,
                PRODUCT_ID,
                -1,
                connectionEvent,
                Pointer.NULL, callbackHandle.getValue());

        // Polling starts if at least one of the two registrations succeeded; only when both fail
        // is the event thread left unstarted.
        if (hotplugAttach < 0 && hotplugDetach < 0) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Failed adding libusb hotplug callback.");
        } else {
            eventExecutor = Executors.newSingleThreadScheduledExecutor();
            // libusb runs hotplug callbacks only from inside event handling, so
            // ConnectionEvent.invoke runs on this single thread, first after 5 seconds and then
            // once a second.
            fireEvent = eventExecutor.scheduleAtFixedRate(() -> {
                IntByReference completed = new IntByReference();
                int handleEvent = LibUsbLibrary.INSTANCE.libusb_handle_events_completed(ctxPtr.getValue(), completed);
                if (handleEvent < 0) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Libusb hotplug error {0}.", handleEvent);
                }
            }, 5, 1, TimeUnit.SECONDS);
        }

        return true;
    }

    @Override
    public Map<Integer, ? extends CommDevice> getUSBDevices() {
        // The map is built only once; while it is non-null later calls return it as is. If
        // initialisation fails, the map stays empty but non-null, and nothing retries until
        // closeUSBComm sets it back to null.
        if (deviceList == null) {

            deviceList = new ConcurrentHashMap<>();

            // After closeUSBComm the context is NULL again, so this test makes the next call
            // initialise libusb anew.
            boolean init = ctxPtr.getValue() != Pointer.NULL;

            if (!init) {
                init = initUSBContext();

                Logger.getLogger(USBCommLinux.class.getName()).info("USB initialization complete.");
            }

            if (init) {
                Logger.getLogger(USBCommLinux.class.getName()).info("Searching USB devices ...");
                updateUSBDevices(deviceList);
            }

            if (deviceList.isEmpty()) {
                Logger.getLogger(USBCommLinux.class.getName()).info("No USB device connected.");
            }
        }

        // Callers get a read-only view of the live map, so they see the contents change after a
        // hotplug rebuild; the map takes reads while the hotplug thread rebuilds it.
        return Collections.unmodifiableMap(deviceList);
    }

    @Override
    public void setTimeout(int deviceNumber, int timeout) {
        try {
            // An unknown number gives null, and the resulting exception, like any other, is logged
            // here and not passed to the caller.
            USBCommLinuxDevice usbCommDevice = (USBCommLinuxDevice) deviceList.get(deviceNumber);
            usbCommDevice.setTimeout(timeout);
        } catch (Exception ex) {
            Logger.getLogger(USBCommLinux.class.getName()).severe(ex.getMessage());
        }
    }

    private void updateUSBDevices(Map<Integer, CommDevice> deviceList) {
        
        // The count leaves out the list's NULL terminator, so the array read next holds exactly
        // the listed devices.
        final int count = LibUsbLibrary.INSTANCE.libusb_get_device_list(ctxPtr.getValue(), devicesPtr);
        final Pointer[] pointers = devicesPtr.getValue().getPointerArray(0, count);

        int deviceNumber = 0;

        // Defaults used when no endpoint is seen. Both are declared before the device loop and are
        // only overwritten, so a device takes the last IN and OUT addresses found over all its
        // configurations and alternate settings, or else values left from an earlier matching
        // device, or else these.
        byte bulkin = (byte) 0x82;
        byte bulkout = (byte) 0x02;

        for (Pointer usbDevice : pointers) {

            // The binding fills the descriptor through this one-element array.
            final libusb_device_descriptor[] descriptors = new libusb_device_descriptor[1];
            LibUsbLibrary.INSTANCE.libusb_get_device_descriptor(usbDevice, descriptors);
            final libusb_device_descriptor deviceDescriptor = descriptors[0];

            if (deviceDescriptor.idVendor != USBCommLinux.VENDOR_ID || deviceDescriptor.idProduct != USBCommLinux.PRODUCT_ID)
                continue;

            // Every configuration is walked, so endpoints found in a later configuration override
            // those found in an earlier one.
            for (int i = 0; i < deviceDescriptor.bNumConfigurations; i++) {

                Logger.getLogger(this.getClass().getName()).log(Level.FINER, deviceDescriptor.toString(true));

                PointerByReference config = new PointerByReference();
                LibUsbLibrary.INSTANCE.libusb_get_config_descriptor(usbDevice, i, config);
                libusb_config_descriptor configDescriptor = new libusb_config_descriptor(config.getValue());
                Logger.getLogger(this.getClass().getName()).log(Level.FINER, configDescriptor.toString(true));

                final libusb_interface libusbInterface = configDescriptor.interfaces;
                // The first interface's alternate settings, num_altsetting of them.
                final List<? extends libusb_interface_descriptor> altsettings = Arrays.asList(libusbInterface.altsetting.toArray(libusbInterface.num_altsetting));

                for (libusb_interface_descriptor interfaceDescriptor : altsettings) {

                    final List<? extends libusb_endpoint_descriptor> endpoints = Arrays.asList(interfaceDescriptor.endpoint.toArray(interfaceDescriptor.bNumEndpoints));

                    Logger.getLogger(this.getClass().getName()).log(Level.FINER, interfaceDescriptor.toString(true));

                    for (libusb_endpoint_descriptor endpointDescriptor : endpoints) {

                        Logger.getLogger(this.getClass().getName()).log(Level.FINER, endpointDescriptor.toString(true));

                        // An address with the IN direction bit set is the device-to-host endpoint.
                        // For example, 0x82 goes to bulkin and 0x02 to bulkout.
                        if ((endpointDescriptor.bEndpointAddress & LibUsbLibrary.libusb_endpoint_direction.LIBUSB_ENDPOINT_IN.direction()) != 0) {
                            bulkin = endpointDescriptor.bEndpointAddress;
                        } else {
                            bulkout = endpointDescriptor.bEndpointAddress;
                        }
                    }
                }
            }

            // The raw device pointer comes from devicesPtr's list, which is why that list is freed
            // only at close or rebuild, never while these objects are in use.
            final USBCommLinuxDevice usbCommDevice = new USBCommLinuxDevice(usbDevice, deviceNumber, bulkout, bulkin);

            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Device {0} updated endpoints {1} {2}", new Object[]{
                deviceNumber, String.format("%02X", bulkout), String.format("%02X", bulkin)
            });

            // Numbers run from 0 over matching devices only, in list order, so after a hotplug
            // rebuild the same physical device may get a different number.
            deviceList.put(deviceNumber, usbCommDevice);

            deviceNumber++;
        }

    }

    @Override
    public synchronized void closeUSBComm() {
        if (deviceList != null) {
            deviceList.values().stream().forEach(d -> d.closePort());
        }

        if (fireEvent != null) {
            // cancel(false) lets a poll that is already running finish before shutdown stops the
            // thread.
            fireEvent.cancel(false);
            eventExecutor.shutdown();
        }

        // The device list is freed with unref set before the context exits, because the list
        // belongs to that context; the context and the devices are then cleared so a later
        // getUSBDevices initialises libusb and lists the devices again.
        LibUsbLibrary.INSTANCE.libusb_free_device_list(devicesPtr.getValue(), true);
        LibUsbLibrary.INSTANCE.libusb_exit(ctxPtr.getValue());
        ctxPtr.setValue(Pointer.NULL);
        deviceList = null;
        Logger.getLogger(USBCommLinux.class.getName()).log(Level.INFO, "USB connections closed.\n");
    }

    @Override
    public int getUsbPlatform() {
        return Platform.LINUX;
    }

    /**
     * Any arrival or removal closes every port, frees the old device list and rebuilds the same
     * map in place, then reopens every port, so existing device objects are replaced by new ones
     * under the same numbers. This runs under the provider's lock, and each port is closed under
     * its own lock, so an exchange going on finishes first.
     */
    public class ConnectionEvent implements LibUsbLibrary.libusb_hotplug_callback_fn {

        @Override
        public int invoke(Pointer ctx, Pointer dev, int event, Pointer user_data) {
            if (event == LibUsbLibrary.libusb_hotplug_event.LIBUSB_HOTPLUG_EVENT_DEVICE_ARRIVED.value()) {
                Logger.getLogger(USBCommLinux.class.getName()).info("USB device added.");
            } else if (event == LibUsbLibrary.libusb_hotplug_event.LIBUSB_HOTPLUG_EVENT_DEVICE_LEFT.value()) {
                Logger.getLogger(USBCommLinux.class.getName()).info("USB device removed.");
            }

            synchronized (USBCommLinux.this) {
                if (deviceList != null) {
                    deviceList.values().forEach(d -> {
                        synchronized (d) {
                            d.closePort();
                        }
                    });
                }

                // The old list is released before updateUSBDevices overwrites devicesPtr with the
                // new one, so the old list's pointer is not lost before it is freed.
                LibUsbLibrary.INSTANCE.libusb_free_device_list(devicesPtr.getValue(), true);

                // The map is cleared before it is refilled, so a device that left keeps no entry.
                deviceList.clear();
                updateUSBDevices(deviceList);

                // A device whose open or claim fails stays in the map with no streams, and
                // isOpenPort reports it as closed.
                deviceList.values().forEach(d -> d.openPort());
            }

            return 0;
        }

    }

    public static class USBCommLinuxDevice extends USBCommDevice {

        /**
         * Raw libusb device pointer, valid while the list it came from has not been freed.
         */
        private final Pointer usbDevice;
        private final byte bulkin;
        private final byte bulkout;
        private USBOutputStream usbOutputStream;
        private USBInputStream usbInputStream;
        /**
         * Non-null only from openPort until closePort; closePort uses it to know whether there is
         * anything to release.
         */
        private PointerByReference handle;

        public USBCommLinuxDevice(Pointer usbDevice, int deviceNumber, byte bulkout, byte bulkin) {
            super(deviceNumber);
            this.usbDevice = usbDevice;
            this.bulkin = bulkin;
            this.bulkout = bulkout;
            this.usbOutputStream = null;
            this.usbInputStream = null;
        }

        public void openPort() {

            PointerByReference config = new PointerByReference();
            LibUsbLibrary.INSTANCE.libusb_get_config_descriptor(usbDevice, 0, config);

            handle = new PointerByReference();
            // libusb_open returns 0 on success and fills handle; any other result leaves the port
            // without streams.
            int openResult = LibUsbLibrary.INSTANCE.libusb_open(usbDevice, handle);

            if (openResult == 0) {

                // Interface 0 is the only interface used. A bound kernel driver would make the
                // claim below fail, so it is detached first when libusb reports one active.
                int kernelDriverActive = LibUsbLibrary.INSTANCE.libusb_kernel_driver_active(handle.getValue(), 0);

                if (kernelDriverActive == 1) {
                    Logger.getLogger(USBCommLinux.class.getName()).log(Level.INFO, "Kernel driver active.");
                    int kernelDetach = LibUsbLibrary.INSTANCE.libusb_detach_kernel_driver(handle.getValue(), 0);
                    if (kernelDetach == 0) {
                        Logger.getLogger(USBCommLinux.class.getName()).log(Level.INFO, "Kernel driver detached.");
                    }
                }

                // A claim failure is only logged, so the handle stays open without streams, and
                // isOpenPort returns false.
                int claimResult = LibUsbLibrary.INSTANCE.libusb_claim_interface(handle.getValue(), 0);
                if (claimResult < 0) {
                    Logger.getLogger(USBCommLinux.class.getName()).log(Level.WARNING, "Cannot claim interface: {0}", deviceNumber);

                } else {
                    Logger.getLogger(USBCommLinux.class.getName()).log(Level.INFO, "Port opened: {0}", deviceNumber);

                    // Both streams share this handle, so closePort's libusb_close ends both at
                    // once.
                    usbInputStream = new USBInputStream(handle.getValue(), bulkin);
                    // Reads go through a buffer, so single-byte reads from callers are served from
                    // the larger bulk transfers.
                    m_inputStream = new BufferedInputStream(usbInputStream);

                    usbOutputStream = new USBOutputStream(handle.getValue(), bulkout);
                    m_outputStream = usbOutputStream;

                }
            } else {
                Logger.getLogger(USBCommLinux.class.getName()).log(Level.WARNING, "It was not possible to open the USB device: {0}", deviceNumber);
            }
        }

        @Override
        public boolean isOpenPort() {
            // The port counts as open only while both streams exist; closePort releases the handle
            // and clears them.
            return m_inputStream != null && m_outputStream != null;
        }

        @Override
        public void closePort() {
            // The null check lets closePort run twice, as the hotplug rebuild and closeUSBComm may
            // do, without closing the handle again.
            if (handle != null) {
                LibUsbLibrary.INSTANCE.libusb_close(handle.getValue());
                handle = null;
                m_inputStream = null;
                m_outputStream = null;
            }
        }

        public void setTimeout(int intTimeout) {
            // The value is always stored, but new streams start at 1000 ms, so it reaches them
            // only when this is called while the port is open.
            m_intTimeout = intTimeout;
            if (usbInputStream != null && usbOutputStream != null) {
                Logger.getLogger(USBCommLinux.class.getName()).log(Level.INFO, "USB Port {0} updated timeout to {1} ms.", new Object[]{deviceNumber, m_intTimeout});
                usbInputStream.setTimeout(m_intTimeout);
                usbOutputStream.setTimeout(m_intTimeout);
            }
        }

    }

    private static class USBInputStream extends InputStream {

        private final Pointer handle;
        private final byte endpoint;
        /**
         * Milliseconds passed to each libusb bulk transfer; 0 would mean libusb waits without
         * limit.
         */
        private int timeout;

        public USBInputStream(Pointer handle, byte endpoint) {
            this.handle = handle;
            this.endpoint = endpoint;
            this.timeout = 1000;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        @Override
        public int read() throws IOException {
            byte[] data = new byte[1];
            // An error, timeout or empty transfer gives a count of 0, which is returned here
            // without being turned into a byte.
            int result = read(data);
            if (result <= 0)
                return result;

            // Masking turns the signed byte into 0 to 255, so a received 0xFF returns 255 and not
            // -1.
            return data[0] & 0xFF;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            IntByReference transferred = new IntByReference();

            // The transfer writes into a fresh buffer of len bytes, and only the received part is
            // then copied to b at off.
            byte[] buffer = new byte[len];

            // A read asks for at most len bytes; the device may send fewer, and transferred says
            // how many arrived.
            int result = LibUsbLibrary.INSTANCE.libusb_bulk_transfer(handle, endpoint, buffer, len, transferred, timeout);

            if (result >= 0) {
                System.arraycopy(buffer, 0, b, off, transferred.getValue());

                if (Logger.getGlobal().isLoggable(Level.INFO)) {
                    Logger.getLogger(USBCommLinux.class.getName()).log(Level.INFO, IntStream.range(0, transferred.getValue()).mapToObj(idx -> String.format("%02x ", buffer[idx])).reduce(String::concat).orElse(""));
                }
            }

            // The count is returned whatever the result, so an error or timeout shows only as the
            // bytes moved before it, possibly 0, and no IOException is thrown.
            return transferred.getValue();
        }

    }

    private static class USBOutputStream extends OutputStream {

        private final Pointer handle;
        private final byte endpoint;
        private int timeout;

        public USBOutputStream(Pointer handle, byte endpoint) {
            this.handle = handle;
            this.endpoint = endpoint;
            this.timeout = 1000;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        @Override
        public void write(int b) throws IOException {
            byte data[] = {(byte) b};
            write(data);
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {

            byte[] buffer = new byte[len];
            // Copying the slice lets the transfer send from offset 0 of its own array, as the
            // binding takes a whole array.
            System.arraycopy(b, off, buffer, 0, len);

            if (Logger.getGlobal().isLoggable(Level.INFO)) {
                Logger.getLogger(USBCommLinux.class.getName()).log(Level.INFO, IntStream.range(0, buffer.length).mapToObj(idx -> String.format("%02x ", buffer[idx])).reduce(String::concat).orElse(""));
            }

            // No transferred count is requested, so a partial write is not detected; a negative
            // result is logged and thrown to the caller.
            int result = LibUsbLibrary.INSTANCE.libusb_bulk_transfer(handle, endpoint, buffer, len, null, timeout);

            // For example, 128 bytes fill exactly two 64-byte packets, so a zero-length transfer
            // follows; 100 bytes end in a 36-byte short packet and need none.
            if (result < 0) {
                Logger.getLogger(USBCommLinux.class.getName()).log(Level.SEVERE, "Error writing USB endpoint {0}", endpoint);
                throw new IOException("Error writing USB endpoint " + endpoint + ": " + result);
            } else if ((len % 64) == 0) {
                /* If the last packet is the size of endpoint, then send also 
                   a ZLP, so the device can tell it is the end of the transmission.
                */
                result = LibUsbLibrary.INSTANCE.libusb_bulk_transfer(handle, endpoint, new byte[0], 0, null, timeout);
                if (result < 0) {
                    Logger.getLogger(USBCommLinux.class.getName()).log(Level.SEVERE, "Error writing USB endpoint {0}", endpoint);
                    throw new IOException("Error writing USB endpoint " + endpoint + ": " + result);
                }
            }
        }

    }

}

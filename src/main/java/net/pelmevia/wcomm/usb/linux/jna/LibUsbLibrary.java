/*
 * JNA binding to the native libusb-1.0 library, where each method maps to the C function of the
 * same name and opaque contexts, devices and handles travel as plain Pointers. A caller first
 * obtains a context with libusb_init, then lists, opens and claims devices through it, transfers
 * data on the open handle, and releases everything with close, free and exit. The nested enums
 * supply the bit values that the hotplug registration and endpoint addressing expect.
 */
package net.pelmevia.wcomm.usb.linux.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

public interface LibUsbLibrary extends Library {

    /**
     * Loaded once when the interface is first initialized; if JNA cannot find the library, this
     * throws UnsatisfiedLinkError and the interface becomes unusable.
     */
    LibUsbLibrary INSTANCE = Native.loadLibrary("usb-1.0", LibUsbLibrary.class);

    int libusb_init(PointerByReference context);
    /**
     * Returns the device count or a negative error code; passing true to libusb_free_device_list
     * also unreferences every listed device.
     */
    int libusb_get_device_list(Pointer context, PointerByReference device_list);
    void libusb_free_device_list(Pointer device_list, boolean bool);
    void libusb_exit(Pointer context);
    void libusb_unref_device(Pointer device);
    /**
     * A one-element array lets JNA pass the structure by address and read the filled fields back
     * after the call.
     */
    int libusb_get_device_descriptor(Pointer device, libusb_device_descriptor[] descripton);
    int libusb_open(Pointer  device, PointerByReference dev_handle);
    int libusb_get_config_descriptor(Pointer device, int i, PointerByReference usb_config_descriptor_out);
    void libusb_free_config_descriptor(Pointer device);
    void libusb_set_debug(Pointer ctx, int debug);
    int libusb_set_configuration(Pointer dev, int configuration);
    int libusb_claim_interface(Pointer dev, int interface1);
    int libusb_control_transfer(Pointer dev, byte request_type, byte request,
                                short value, short index, ByteBuffer data, short wLength, int timeout);
    /**
     * The ByteBuffer overload passes the buffer's memory, while the byte[] overload has JNA copy
     * the array in and out; actual_length receives the byte count moved.
     */
    int libusb_bulk_transfer(Pointer dev, byte endpoint, ByteBuffer data, int length,
                             IntByReference actual_length, int timeout);
    int libusb_bulk_transfer(Pointer dev, byte endpoint, byte[] data, int length,
    						IntByReference actual_length, int timeout);
    void libusb_close(Pointer dev);
    int libusb_kernel_driver_active(Pointer dev, int i);
    int libusb_detach_kernel_driver(Pointer dev, int i);
    int libusb_get_string_descriptor_ascii(Pointer dev,byte index, byte[] data, int length);
    /**
     * events is a bitwise OR of libusb_hotplug_event values, e.g. 0x01 | 0x02 = 0x03 to hear both
     * arrivals and departures.
     */
    int libusb_hotplug_register_callback(Pointer ctx, int events, int flags, int vendor_id, int product_id, int dev_class, libusb_hotplug_callback_fn cb_fn, Pointer user_data, Pointer callback_handle);
    int libusb_handle_events_completed(Pointer ctx, IntByReference completed);
    
    public enum libusb_hotplug_event {
        LIBUSB_HOTPLUG_EVENT_DEVICE_ARRIVED(0x01),
        LIBUSB_HOTPLUG_EVENT_DEVICE_LEFT(0x02);

        int value;

        private libusb_hotplug_event(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Runs on whichever thread calls libusb_handle_events_completed; a nonzero return deregisters
     * it, and the Java object must stay referenced or JNA's native stub may be collected.
     */
    public interface libusb_hotplug_callback_fn extends Callback {

        public int invoke(Pointer ctx, Pointer device, int event, Pointer user_data);

    }

    /**
     * The direction is bit 7 of an endpoint address, so IN endpoint 1 is 0x80 | 0x01 = 0x81.
     */
    public enum libusb_endpoint_direction {

        LIBUSB_ENDPOINT_IN((byte) 0x80),  // In: device-to-host
        LIBUSB_ENDPOINT_OUT((byte) 0x00); // Out: host-to-device

        byte direction;

        libusb_endpoint_direction(byte direction) {
            this.direction = direction;
        }

        public byte direction() {
            return this.direction;
        }
    }
}

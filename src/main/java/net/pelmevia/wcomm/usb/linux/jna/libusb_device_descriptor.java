/*
 * Holds the USB device descriptor as libusb fills it, mapped by JNA in the field order given
 * below.
 */
package net.pelmevia.wcomm.usb.linux.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors the native libusb_device_descriptor struct; field order and types must match its C layout.
 */
public class libusb_device_descriptor extends Structure{

	public byte bLength;
	public byte bDescriptorType;
	public short bcdUSB;
	public byte bDeviceClass;
	public byte bDeviceSubClass;
	public byte bDeviceProtocol;
	public byte bMaxPacketSize0;
	/**
	 * Java shorts are signed, so IDs above 0x7FFF read as negative; mask them with 0xFFFF to get
	 * the unsigned value.
	 */
	public short idVendor;
	public short idProduct;
	public short bcdDevice;
	public byte iManufacturer;
	public byte iProduct;
	public byte iSerialNumber;
	public byte bNumConfigurations;

	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("bLength", "bDescriptorType", "bcdUSB", "bDeviceClass", "bDeviceSubClass", "bDeviceProtocol",
				"bMaxPacketSize0", "idVendor", "idProduct", "bcdDevice", "iManufacturer", "iProduct", "iSerialNumber", "bNumConfigurations");
	}

	/**
	 * Unlike the pointer-based config descriptor, this allocates its own native memory, so it can
	 * be handed to native code to be filled.
	 */
	public libusb_device_descriptor() {
		super();
	}
}

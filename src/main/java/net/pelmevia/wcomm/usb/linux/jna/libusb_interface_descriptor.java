/*
 * JNA mapping of libusb's interface descriptor, read the same way as the endpoint mapping.
 * getFieldOrder fixes the native layout. The endpoint field points at the first of bNumEndpoints
 * endpoint descriptors, and toArray on that reference can expand them into an array.
 */
package net.pelmevia.wcomm.usb.linux.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors the native libusb_interface_descriptor struct; field order and types must match its C layout.
 */
public class libusb_interface_descriptor extends Structure{

	public byte bLength;
	public byte bDescriptorType;
	public byte bInterfaceNumber;
	public byte bAlternateSetting;
	public byte bNumEndpoints;
	public byte bInterfaceClass;
	public byte bInterfaceSubClass;
	public byte bInterfaceProtocol;
	public byte iInterface;
	/**
	 * Declared by reference, so JNA reads a pointer here rather than an embedded struct.
	 */
	public libusb_endpoint_descriptor.ByReference endpoint;
	public Pointer extra;
	public int extra_length;

	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("bLength", "bDescriptorType", "bInterfaceNumber", "bAlternateSetting", "bNumEndpoints",
				"bInterfaceClass", "bInterfaceSubClass", "bInterfaceProtocol", "iInterface", "endpoint", "extra", "extra_length");
	}

	@Override
	public libusb_interface_descriptor[] toArray(int size) {
		return (libusb_interface_descriptor[]) super.toArray(new libusb_interface_descriptor[size]);
	}

	public static class ByReference extends libusb_interface_descriptor implements Structure.ByReference {}
}

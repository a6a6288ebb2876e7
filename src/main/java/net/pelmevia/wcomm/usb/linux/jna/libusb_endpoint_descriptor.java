/*
 * JNA mapping of libusb's endpoint descriptor. The public fields receive the native struct's
 * bytes, and getFieldOrder fixes their layout order. toArray and the ByReference subclass let a
 * pointer to a contiguous run of descriptors be read as a typed array.
 */
package net.pelmevia.wcomm.usb.linux.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors the native libusb_endpoint_descriptor struct; field order and types must match its C layout.
 */
public class libusb_endpoint_descriptor extends Structure{

	public byte bLength;
	public byte bDescriptorType;
	public byte bEndpointAddress;
	public byte bmAttributes;
	public short wMaxPacketSize;
	public byte bInterval;
	public byte bRefresh;
	public byte bSynchAddress;
	public Pointer extra;
	public int extra_length;

	@Override
	protected List<String> getFieldOrder() {
		// JNA lays the fields out in exactly this order, so the list must name every public field
		// above.
		return Arrays.asList("bLength", "bDescriptorType", "bEndpointAddress", "bmAttributes", "wMaxPacketSize",
				"bInterval", "bRefresh", "bSynchAddress", "extra", "extra_length");
	}

	@Override
	public libusb_endpoint_descriptor[] toArray(int size) {
		return (libusb_endpoint_descriptor[]) super.toArray(new libusb_endpoint_descriptor[size]);
	}

	public static class ByReference extends libusb_endpoint_descriptor implements Structure.ByReference {}
}

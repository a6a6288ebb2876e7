package net.pelmevia.wcomm.usb.linux.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors the native libusb_config_descriptor struct; field order and types must match its C layout.
 */
public class libusb_config_descriptor extends Structure{

	/**
	 * Java bytes and shorts are signed, so mask counts and lengths with 0xFF or 0xFFFF before use;
	 * a wTotalLength of 0xFFFF reads as -1.
	 */
	public byte bLength;
	public byte bDescriptorType;
	public short wTotalLength;
	public byte bNumInterfaces;
	public byte bConfigurationValue;
	public byte iConfiguration;
	public byte bmAttributes;
	public byte MaxPower;
	/** The C field is named interface. */
	public libusb_interface.ByReference interfaces;
	/**
	 * Points to extra_length bytes of descriptor data that follow the standard fields.
	 */
	public Pointer extra;
	public int extra_length;

	@Override
	protected List<String> getFieldOrder() {
		// Each name must match a Java field exactly. JNA lays out native memory in this order, so
		// a reordered entry shifts every field after it.
		return Arrays.asList("bLength", "bDescriptorType", "wTotalLength", "bNumInterfaces", "bConfigurationValue",
				"iConfiguration", "bmAttributes", "MaxPower", "interfaces", "extra", "extra_length");
	}

	/**
	 * Reads the native struct at the pointer immediately, so the fields are filled on return.
	 */
	public libusb_config_descriptor(Pointer pointer) {
		super(pointer);
		read();
	}
}

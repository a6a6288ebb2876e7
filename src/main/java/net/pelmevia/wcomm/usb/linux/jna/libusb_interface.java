/*
 * JNA mirror of libusb's interface struct: a pointer to the first of num_altsetting
 * alternate-setting descriptors. The field order must match the C layout, and toArray lets JNA
 * read contiguous interfaces.
 */
package net.pelmevia.wcomm.usb.linux.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class libusb_interface extends Structure{
	
	public libusb_interface_descriptor.ByReference altsetting;
	public int num_altsetting;
	
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("altsetting", "num_altsetting");
	}

	public libusb_interface() {
		super();
	}
	
	public libusb_interface(Pointer pointer) {
		super(pointer);
		// Copies native memory into the fields immediately, so the pointer must already be valid.
		read();
	}
	
	@Override
	public libusb_interface[] toArray(int size) {
        return (libusb_interface[]) super.toArray(new libusb_interface[size]);
    }
	
	public static class ByReference extends libusb_interface implements Structure.ByReference {}
}

/*
 * Declares one call that returns serial port names as a set of strings.
 */
package net.pelmevia.wcomm.deviceconnections;

import java.util.Set;

public interface CommDeviceProvider {
    Set <? extends String> getSerialCommPorts();
}

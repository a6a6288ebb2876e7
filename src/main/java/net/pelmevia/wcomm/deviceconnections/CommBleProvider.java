/*
 * Declares one call that reports discovered BLE devices as a JSON array.
 */
package net.pelmevia.wcomm.deviceconnections;

import org.json.JSONArray;

public interface CommBleProvider {
    JSONArray bleDevicesDiscovered();
}

/*
 * Runs a 5-second BLE scan on the shared SimpleBle and turns each "address|name|rssi" result into
 * a JSON object with those three keys. The scan runs only if init succeeds, and the stack is
 * terminated afterwards. Entries with fewer than three fields are left out.
 */
package net.pelmevia.wcomm.wcommble.client;

import net.pelmevia.wcomm.deviceconnections.CommBleProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = CommBleProvider.class)
public class BleScan implements CommBleProvider {
    private static final int SCAN_TIME_IN_SECONDS = 5; // 5 seconds

    public JSONArray bleDevicesDiscovered() {
        JSONArray jsonObj = new JSONArray();

        // Stays empty if init fails, so the result is then an empty JSON array.
        String[] devicesDescription = {};
        SimpleBle ble = BleAdapter.getInstance();
        if (ble.init()) {
            devicesDescription = ble.scan(SCAN_TIME_IN_SECONDS);
            ble.terminate();
        }
        if (devicesDescription.length >= 1) {
            for (String deviceDescription : devicesDescription) {
                JSONObject device = new JSONObject();
                String[] deviceData = deviceDescription.split("\\|");
                // Fields after the third are ignored.
                if (deviceData.length >= 3) {
                    device.put("address", deviceData[0]);
                    device.put("name", deviceData[1].isBlank() ? "" : deviceData[1]);
                    // A blank RSSI becomes 0; any other non-numeric value makes Integer.parseInt
                    // throw NumberFormatException and ends the scan result.
                    device.put("rssi", deviceData[2].isBlank() ? 0 : Integer.parseInt(deviceData[2]));
                    jsonObj.put(device);
                }

            }
        }
        return jsonObj;
    }
}

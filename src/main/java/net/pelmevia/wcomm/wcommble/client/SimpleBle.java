package net.pelmevia.wcomm.wcommble.client;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Class that implements the library simplble-c
 *
 */
public class SimpleBle {

    public static final String PROP_SCAN = "PropScan";
    public static final short MINIMUM_BLE_SATISFACTORY_RSSI = -80;
    private static final int MAX_TIMEOUT_TO_FIND_THE_PERIPHERIC = 60000;
    private static final int PERIOD_TO_VERIFY_PERIPHERICS = 100;

    private final SimpleBleApi bleApi;
    private final SimpleBleApi.AdapterOnScanStart adapterOnScanStart;
    private final SimpleBleApi.AdapterOnScanStop adapterOnScanStop;
    private final SimpleBleApi.AdapterOnScanFound adapterOnScanFound;
    private final List<String> peripheralList;
    private final Map<String, IntByReference> connectedPeripheralsMap;
    private IntByReference adapter;
    private String peripheralAddress;
    private volatile IntByReference peripheralSelected;

    /**
     * Create instance of simpleble-c library
     */
    public SimpleBle() {
        // On Windows the native library is loaded by full path from the working directory, so the
        // DLL must sit beside where the process is started; elsewhere the normal library search
        // path is used.
        if (Platform.isWindows()) {
            bleApi = Native.load(System.getProperty("user.dir") + "\\simpleble-c", SimpleBleApi.class);
        } else {
            bleApi = Native.load("simpleble-c", SimpleBleApi.class);
        }
        // The callback objects are kept in final fields so they stay reachable for as long as this
        // instance lives; the native side holds only the function pointers registered in init().
        adapterOnScanStart = new AdapterOnScanStart();
        adapterOnScanStop = new AdapterOnScanStop();
        adapterOnScanFound = new AdapterOnScanFound();

        peripheralList = new ArrayList<>();
        connectedPeripheralsMap = new HashMap<>();

        peripheralAddress = null;
    }

    /**
     * Sends data via BLE
     *
     * @param peripheral the instance of the peripheral that will transmit the
     * data
     * @param uuidService an uuid
     * @param uuidCharacteristic an uuid
     * @param msgData the data to be send to the device
     * @param msgDataLen the sizeLen of data to be send
     *
     * @return true if the data was written or false otherwise
     */
    public boolean transmit(IntByReference peripheral, String uuidService, String uuidCharacteristic, byte[] msgData, int msgDataLen) {
        boolean success = true;

        // The payload is sized by msgDataLen but filled and sent with msgData.length, so
        // msgDataLen must be at least msgData.length or arraycopy throws.
        SimpleBleApi.BlePayloadLegacyVersion.ByReference payload = new SimpleBleApi.BlePayloadLegacyVersion.ByReference(msgDataLen);

        System.arraycopy(msgData, 0, payload.value, 0, msgData.length);

        int err = bleApi.simpleble_peripheral_write_command(peripheral,
                new SimpleBleApi.SimplebleUuidT(uuidService),
                new SimpleBleApi.SimplebleUuidT(uuidCharacteristic),
                payload, msgData.length);

        // Only a positive return code counts as failure; zero is success.
        if (err > 0) {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to write on service {0} characteristic {1} - DATA = {2}",
                    new Object[]{uuidService, uuidCharacteristic, Util.toHexString(payload.value)});
            success = false;
        } else {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "BLE Write 1 - SIZE = {0} - DATA = {1}",
                    new Object[]{msgData.length, Util.toHexString(payload.value)});
        }

        return success;
    }

    /**
     * Searches for available devices for the given number of seconds
     *
     * @param seconds max timeout to scan
     * @return String array of devices detected
     */
    public String[] scan(int seconds) {
        // The list is cleared and peripheralAddress set to null before scanning so the found
        // callback runs in listing mode and returns only devices from this scan.
        peripheralList.clear();

        //if has peripherical connected, disconnect (a copy: the disconnect callback removes them from the map)
        new ArrayList<>(connectedPeripheralsMap.values()).forEach((peripheral) -> {
            disconnect(peripheral);
        });

        peripheralAddress = null;

        int timeout;

        // Values outside 1..60 seconds, including zero and negatives, fall back to the 60000 ms
        // maximum; 5 seconds gives 5000 ms.
        if (seconds < 1 || seconds > 60) {
            timeout = MAX_TIMEOUT_TO_FIND_THE_PERIPHERIC;
        } else {
            timeout = seconds * 1000;
        }
        // Scan for peripherals on adapter.
        bleApi.simpleble_adapter_scan_for(adapter, timeout);

        return peripheralList.toArray(String[]::new);
    }

    /**
     * Create an adapter to connect devices and start scan callbacks
     *
     * @return true if the adapter is found or false otherwise
     */
    public boolean init() {
        boolean success = isBluetoothEnabled();

        // The adapter is set up once; later calls only check that Bluetooth is on and keep the
        // existing handle and callbacks.
        if (success && adapter == null) {

            // Get the first available adapter.
            if (bleApi.simpleble_adapter_get_count() > 0) {
                adapter = bleApi.simpleble_adapter_get_handle(0);
            } else {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "No adapter was found.");
                success = false;
            }

            // Each step runs only if all earlier ones succeeded, so a missing adapter never
            // reaches a callback registration with a null handle.
            if (!success || bleApi.simpleble_adapter_set_callback_on_scan_start(adapter, this.adapterOnScanStart, null) > 0) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to start adapter on scan start callback");
                success = false;
            }
            if (!success || bleApi.simpleble_adapter_set_callback_on_scan_stop(adapter, this.adapterOnScanStop, null) > 0) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to start adapter on scan stop callback");
                success = false;
            }
            if (!success || bleApi.simpleble_adapter_set_callback_on_scan_found(adapter, this.adapterOnScanFound, null) > 0) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to start adapter on scan found callback");
                success = false;
            }
        }

        return success;
    }

    /**
     * Check if the Bluetooth is enabled
     *
     * @return true if bluetooth is avaliable or false otherwise
     */
    private boolean isBluetoothEnabled() {
        boolean success = true;
        if (!bleApi.simpleble_adapter_is_bluetooth_enabled()) {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.WARNING, "Bluetooth adapter off");
            success = false;
        }
        return success;
    }

    /**
     * Terminates the connection adapter
     */
    public void terminate() {
        try {
            // The one-second wait comes before releasing the adapter handle; the handle is
            // released and cleared only if the sleep is not interrupted.
            Thread.sleep(1000);
            bleApi.simpleble_adapter_release_handle(adapter);
            adapter = null;
        } catch (InterruptedException ex) {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, ex.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Configure observer in the server
     *
     * @param peripheral the instance of the peripheral that will transmit the
     * data
     * @param uuidService an uuid
     * @param uuidCharacteristic an uuid
     * @param peripheralOnNotify a callback
     * @return boolean about the subscribption
     */
    public boolean subscribe(IntByReference peripheral, String uuidService, String uuidCharacteristic, SimpleBleApi.PeripheralOnNotify peripheralOnNotify) {
        boolean success = true;

        int err = bleApi.simpleble_peripheral_notify(peripheral,
                new SimpleBleApi.SimplebleUuidT(uuidService),
                new SimpleBleApi.SimplebleUuidT(uuidCharacteristic),
                peripheralOnNotify, null);

        if (err > 0) {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to subscriber on server {0} characteristicuuid {1}", new Object[]{uuidService, uuidCharacteristic});
            success = false;
        }

        return success;
    }

    /**
     * Configure unobserver in the server
     *
     * @param peripheral the instance of the peripheral that will transmit the
     * data
     * @param uuidService an uuid
     * @param uuidCharacteristic an uuid
     * @return boolean about the subscription
     */
    public boolean unsubscribe(IntByReference peripheral, String uuidService, String uuidCharacteristic) {
        boolean success = true;

        int err = bleApi.simpleble_peripheral_unsubscribe(peripheral,
                new SimpleBleApi.SimplebleUuidT(uuidService),
                new SimpleBleApi.SimplebleUuidT(uuidCharacteristic));

        if (err > 0) {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to unsubscriber on server {0} characteristicuuid {1}", new Object[]{uuidService, uuidCharacteristic});
            success = false;
        }

        return success;
    }

    /**
     * If the client is connected in the peripheral, disconnect.
     *
     * @param peripheral the instance of the peripheral that will transmit the
     * data
     * @return false if the disconnection failed or true otherwise
     */
    public boolean disconnect(IntByReference peripheral) {
        boolean success = true;

        //Only to log
        if (Logger.getGlobal().isLoggable(Level.INFO)) {
            Pointer pPeripheralIdentifier = bleApi.simpleble_peripheral_identifier(peripheral);
            Pointer pPeripheralAddress = bleApi.simpleble_peripheral_address(peripheral);

            Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Disconnecting of device: {0} [{1}]",
                    new Object[]{pPeripheralIdentifier.getString(0), pPeripheralAddress.getString(0)});

            bleApi.simpleble_free(pPeripheralAddress);
            bleApi.simpleble_free(pPeripheralIdentifier);
        }

        // The disconnect call is made only for handles isConnected accepts; an unknown or already
        // disconnected peripheral returns true with no native call.
        if (isConnected(peripheral) && bleApi.simpleble_peripheral_disconnect(peripheral) > 0) {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to disconnect");
            success = false;
        }

        return success;
    }

    /**
     * Verify if a Peripheral is connected
     *
     * @param peripheral the instance of the peripheral that will transmit the
     * data
     *
     * @return true if is connected and false otherwise
     */
    public boolean isConnected(IntByReference peripheral) {

        boolean isConnected = false;

        // A peripheral counts as connected only when Bluetooth is on, it is non-null, it is
        // registered in connectedPeripheralsMap, and the library reports 1.
        if (isBluetoothEnabled() && peripheral != null && connectedPeripheralsMap.containsValue(peripheral)) {
            IntByReference connected = new IntByReference();
            try {
                bleApi.simpleble_peripheral_is_connected(peripheral, connected);
                if (connected.getValue() == 1) {
                    isConnected = true;
                }
            } catch (Exception e) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, e.getMessage());
            }
        }
        return isConnected;
    }

    /**
     * Connect to a peripheral
     *
     * @param address the mac address of the peripheral
     * @param callbackOnConnected callback when a client and a server is
     * connected
     * @param callbackOnDisconnected callback when a client and a server is
     * disconnected
     * @return true if the peripheral is connected or false otherwise
     */
    public boolean connect(String address, SimpleBleApi.CallbackOnConnected callbackOnConnected, SimpleBleApi.CallbackOnDisconnected callbackOnDisconnected) {

        boolean success = true;

        // Setting the address before findPeripheral switches the found callback into single-device
        // selection mode.
        peripheralAddress = address;

        findPeripheral();

        if (this.peripheralSelected != null) {
            //Only to log
            Pointer pPeripheralIdentifier = bleApi.simpleble_peripheral_identifier(peripheralSelected);
            Pointer pPeripheralAddress = bleApi.simpleble_peripheral_address(peripheralSelected);

            Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Connecting to device: {0} [{1}]",
                    new Object[]{pPeripheralIdentifier.getString(0), pPeripheralAddress.getString(0)});

            if (bleApi.simpleble_peripheral_set_callback_on_connected(peripheralSelected, callbackOnConnected, null) > 0) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to start connect callback");
                success = false;
            }
            if (!success || bleApi.simpleble_peripheral_set_callback_on_disconnected(this.peripheralSelected, callbackOnDisconnected, null) > 0) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Fail to start disconnect callback");
                success = false;
            }

            // The connection is still attempted even if a callback registration failed; success is
            // already false in that case.
            int err = bleApi.simpleble_peripheral_connect(peripheralSelected);
            if (err > 0) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Failed to connect on peripheral {0}.", new Object[]{address});
                success = false; //Failed to connect to peripheral.
            }

            // A connection that reports no services is treated as failed as well.
            if (!getServicesAndCharacteristics(this.peripheralSelected)) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Failed to log services and characteristics of peripheral {0}.", new Object[]{address});
                success = false;
            }

            bleApi.simpleble_free(pPeripheralAddress);
            bleApi.simpleble_free(pPeripheralIdentifier);
        } else {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, "Failed to connect on peripheral {0}.", new Object[]{address});
            success = false; //Failed to connect to peripheral.
        }

        return success;
    }

    /**
     * Find a peripheral through an adapter in the configuration BLE
     */
    public void findPeripheral() {
        // It is cleared first so a handle left from an earlier search cannot be taken as the
        // result of this one.
        peripheralSelected = null;

        if (bleApi.simpleble_adapter_scan_start(adapter) == 0) {
            // 60000 / 100 gives 600 polls, so the wait lasts at most about 60 seconds and ends
            // early once the found callback sets peripheralSelected.
            int repeat = MAX_TIMEOUT_TO_FIND_THE_PERIPHERIC / PERIOD_TO_VERIFY_PERIPHERICS;
            for (int i = 0; i < repeat; i++) {
                try {
                    Thread.sleep(PERIOD_TO_VERIFY_PERIPHERICS);
                    if (peripheralSelected != null) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(SimpleBle.class.getName()).log(Level.SEVERE, ex.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The scan is stopped whether or not the device was found, including after an
            // interrupt, so the adapter does not go on scanning.
            bleApi.simpleble_adapter_scan_stop(adapter);
        }
    }

    /**
     * Log the services and characteristics of a BLE peripheral
     *
     * @param peripheral the instance of the peripheral that will transmit the
     * data
     */
    private boolean getServicesAndCharacteristics(IntByReference peripheral) {
        boolean success = true;
        long servicesCount = bleApi.simpleble_peripheral_services_count(peripheral);
        // Zero or a negative count means failure; the listing below runs only when INFO is
        // loggable, so a service fetch error is seen only at that level.
        if (servicesCount <= 0) {
            success = false;
        }
        if (success && Logger.getGlobal().isLoggable(Level.INFO)) {
            Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Successfully connected, listing {0} services.", servicesCount);
            for (int i = 0; i < servicesCount; i++) {
                SimpleBleApi.SimplebleServiceT.ByReference service = new SimpleBleApi.SimplebleServiceT.ByReference();

                if (bleApi.simpleble_peripheral_services_get(peripheral, i, service) > 0) {
                    Logger.getLogger(SimpleBle.class.getName()).log(Level.WARNING, "Failed to get service.");
                    success = false;//Failed to get service.
                    break;
                }

                String serviceDescription = new String(service.uuid.value, StandardCharsets.UTF_8);
                Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Service: {0} - ( {1} characteristics)",
                        new Object[]{serviceDescription, service.characteristic_count});

                for (int j = 0; j < service.characteristic_count; j++) {
                    String characteristicDescription = new String(service.characteristics[j].uuid.value, StandardCharsets.UTF_8);
                    Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Characteristic: {0} - ( {1} descriptors).",
                            new Object[]{characteristicDescription, service.characteristics[j].descriptor_count});

                    for (int k = 0; k < service.characteristics[j].descriptor_count; k++) {
                        Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Descriptor: {0} ",
                                new Object[]{new String(service.characteristics[j].descriptors[k].uuid.value, StandardCharsets.UTF_8)});
                    }
                }
            }
        }
        return success;
    }

    /**
     * The map is keyed by address; adding an address again replaces the handle stored for it.
     */
    public void addConnectedPeripheralOnMap(String address, IntByReference peripheral) {
        connectedPeripheralsMap.put(address, peripheral);
    }

    public void removeConnectedPeripheralOnMap(String address) {
        connectedPeripheralsMap.remove(address);
    }

    public String getPeripheralAddress(IntByReference peripheral) {
        String address = "";
        Pointer pPeripheralAddress = bleApi.simpleble_peripheral_address(peripheral);
        // An empty string is returned when the library gives no address text.
        if (pPeripheralAddress.getString(0) != null) {
            address = pPeripheralAddress.getString(0);
        }
        bleApi.simpleble_free(pPeripheralAddress);
        return address;
    }
    
    public void cleanPeripheralHandle(IntByReference peripheral){
        if (Logger.getGlobal().isLoggable(Level.INFO)) {
            Pointer pPeripheralAddress = bleApi.simpleble_peripheral_address(peripheral);
            Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Handle of {0} has been released", pPeripheralAddress.getString(0));
            bleApi.simpleble_free(pPeripheralAddress);
        }
        // The handle is released only if it is no longer connected; a connected handle stays valid
        // and owned by the caller.
        if (!isConnected(peripheral)){
            bleApi.simpleble_peripheral_release_handle(peripheral);
        }
    }

    /**
     * Callback invoked for each BLE device found while scanning
     */
    private class AdapterOnScanFound implements SimpleBleApi.AdapterOnScanFound {

        @Override
        public void invoke(IntByReference adapter, IntByReference peripheral, IntByReference userdata) {
            // Get information about the peripheral that was found.
            String peripheralInfo;
            short rssi = bleApi.simpleble_peripheral_rssi(peripheral);
            // Devices at or below -80 dBm are dropped and their handles released at once, so weak
            // devices never reach the list or get selected; -79 passes, -80 does not.
            if (rssi > MINIMUM_BLE_SATISFACTORY_RSSI) {
                Pointer pAdapterIdentifier = bleApi.simpleble_adapter_identifier(adapter);
                Pointer pPeripheralIdentifier = bleApi.simpleble_peripheral_identifier(peripheral);
                Pointer pPeripheralAddress = bleApi.simpleble_peripheral_address(peripheral);
                if (pAdapterIdentifier.getString(0) != null || pPeripheralIdentifier.getString(0) != null || pPeripheralAddress.getString(0) != null) {
                    Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Adapter {0} founded device: {1}|Name:{2}|RSSI:{3}dBm",
                            new Object[]{pAdapterIdentifier.getString(0), pPeripheralAddress.getString(0), pPeripheralIdentifier.getString(0), rssi});
                }

                // The found callback serves two modes: with peripheralAddress set (by connect) it
                // looks for that one device; with it null (after scan) it collects every device
                // into peripheralList.
                if (peripheralAddress != null) {
                    if (peripheralAddress.equals(pPeripheralAddress.getString(0))) {
                        // The matching handle is kept, not released, because connect() goes on to
                        // use peripheralSelected; findPeripheral() polls this field from another
                        // thread to end its wait.
                        peripheralSelected = peripheral;
                    } else {
                        // If we found our peripheral, keep the peripheral handle, otherwise, release the handle.
                        bleApi.simpleble_peripheral_release_handle(peripheral);
                    }
                } else {
                    // Each entry has the form "address|identifier|rssi", for example
                    // "AA:BB:CC:DD:EE:FF|Drive|-62"; callers of scan() split on "|".
                    peripheralInfo = pPeripheralAddress.getString(0) + "|" + pPeripheralIdentifier.getString(0) + "|" + rssi;
                    peripheralList.add(peripheralInfo);
                    // In listing mode only the text is kept, so the handle is released straight
                    // away; in every branch the handle is either kept as peripheralSelected or
                    // released.
                    bleApi.simpleble_peripheral_release_handle(peripheral);
                }
                // The strings returned by the native library are freed only after their last
                // getString, because reading a pointer after simpleble_free is invalid.
                bleApi.simpleble_free(pPeripheralAddress);
                bleApi.simpleble_free(pPeripheralIdentifier);
                bleApi.simpleble_free(pAdapterIdentifier);
            } else {
                bleApi.simpleble_peripheral_release_handle(peripheral);
            }
        }
    }

    /**
     * Log when the scan starts in the adapter
     */
    private class AdapterOnScanStart implements SimpleBleApi.AdapterOnScanStart {

        @Override
        public void invoke(IntByReference adapter, IntByReference userdata) {
            Pointer pIdentifier = bleApi.simpleble_adapter_identifier(adapter);
            if (pIdentifier.getString(0) != null) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Adapter {0} started scanning.", pIdentifier.getString(0));
            }
            bleApi.simpleble_free(pIdentifier);
        }
    }

    /**
     * Log when the scan stops in the adapter
     */
    private class AdapterOnScanStop implements SimpleBleApi.AdapterOnScanStop {

        @Override
        public void invoke(IntByReference adapter, IntByReference userdata) {
            Pointer pIdentifier = bleApi.simpleble_adapter_identifier(adapter);
            if (pIdentifier.getString(0) != null) {
                Logger.getLogger(SimpleBle.class.getName()).log(Level.INFO, "Adapter {0} stopped scanning.", pIdentifier.getString(0));
            }
            bleApi.simpleble_free(pIdentifier);
        }
    }
}

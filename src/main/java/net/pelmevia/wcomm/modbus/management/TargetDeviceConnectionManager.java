package net.pelmevia.wcomm.modbus.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * This is the main registry for target connections.
 *
 */
public class TargetDeviceConnectionManager
{

    /**
     * Static registries shared by the whole process; the lists are not synchronized, so adding or
     * removing while another thread looks up is unguarded.
     */
    private static final List<ModbusTcpServerDeviceConnection> SERVER_DEVICES
            = new ArrayList<>();
    private static final List<TargetDeviceConnection> TARGET_DEVICES
            = new ArrayList<>();

    /**
     * get the connection to a device by name. If device not found the {@link TargetConnection#UNAVAILABLE}
     * is returned.
     * @param strTargetConnectionName name of the device
     * @return the device connection
     */
    public static TargetConnection getTargetConnectionByName(String strTargetConnectionName)
    {
        // Server devices are searched before target devices, so a server device hides a target
        // device of the same name. Among duplicates the first added wins.
        Optional<ModbusTcpServerDeviceConnection> serverDevice
                = SERVER_DEVICES.stream().filter((s) -> (s.getName().equals(strTargetConnectionName))).findFirst();
        if (serverDevice.isPresent())
        {
            return serverDevice.get();
        }
        Optional<TargetDeviceConnection> targetDevice
                = TARGET_DEVICES.stream().filter((c) -> (c.getName().equals(strTargetConnectionName))).findFirst();
        if (targetDevice.isPresent())
        {
            return targetDevice.get();
        }

        // An unknown name returns the UNAVAILABLE placeholder, never null.
        return TargetConnection.UNAVAILABLE;
    }

    /**
     * Returns an instance of a TargetDeviceConnection according to the name
     * of the device. If there's no device according to the name, returns UNAVAILABLE
     * @param strTargetDeviceConnectionName name of the device
     * @return the instance or UNAVAILABLE
     */
    public static TargetDeviceConnection getTargetDeviceConnectionByName(String strTargetDeviceConnectionName)
    {
        Optional<TargetDeviceConnection> targetDevice
                = TARGET_DEVICES.stream().filter((c) -> (c.getName().equals(strTargetDeviceConnectionName))).findFirst();
        if (targetDevice.isPresent())
        {
            return targetDevice.get();
        }

        // The UNAVAILABLE placeholder is returned here typed as a TargetDeviceConnection.
        return TargetConnection.UNAVAILABLE;
    }

    /**
     * add a device connection to Modbus-Server endpoint
     * @param connection the connection to add
     */
    public static void addServerDeviceConnection(ModbusTcpServerDeviceConnection connection)
    {
        SERVER_DEVICES.add(connection);
    }

    /**
     * remove a device connection to Modbus-Server endpoint
     * @param connection the connection to remove
     */
    public static void removeServerDeviceConnection(ModbusTcpServerDeviceConnection connection)
    {
        // Removal relies on equals of the connection and takes out only its first occurrence.
        SERVER_DEVICES.remove(connection);
    }

    /**
     * get all devices reachable as Modbus-Server
     * @return unmodifiable list of devices
     */
    public static List<ModbusTcpServerDeviceConnection> getServerDevices()
    {
        // The returned view is read-only but live, so it shows later additions and removals.
        return Collections.unmodifiableList(SERVER_DEVICES);
    }

    /**
     * add a device connection
     * @param connection the connection to add
     */
    public static void addTargetDeviceConnection(TargetDeviceConnection connection)
    {
        TARGET_DEVICES.add(connection);
    }

    /**
     * remove a device connection
     * @param connection the connection to remove
     */
    public static void removeTargetDeviceConnection(TargetDeviceConnection connection)
    {
        TARGET_DEVICES.remove(connection);
    }

    /**
     * get all devices reachable as TargetConnection
     * @return unmodifiable list of devices
     */
    public static List<TargetConnection> getTargetDevices()
    {
        // Read-only live view, typed as TargetConnection so callers cannot add to it.
        return Collections.unmodifiableList(TARGET_DEVICES);
    }

}

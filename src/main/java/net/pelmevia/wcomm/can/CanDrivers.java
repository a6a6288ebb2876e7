/*
 * Collects, through the NetBeans lookup, every registered CanProvider whose platform flags fit the
 * running OS and word size, and returns them as a JSON array of objects, each holding the driver's
 * name and the names of its hardware.
 */
package net.pelmevia.wcomm.can;

import com.sun.jna.Platform;

import net.pelmevia.wcomm.deviceconnections.CommCanDrivers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openide.util.Lookup;
import org.openide.util.lookup.ServiceProvider;

/**
 * Lists the registered CAN drivers that support the running platform, each with its hardware.
 */
@ServiceProvider(service = CommCanDrivers.class)
public class CanDrivers implements CommCanDrivers {

    @Override
    public JSONArray findCanDriverAndHardwares() {
        JSONArray drivers = new JSONArray();
        for (CanProvider driver : Lookup.getDefault().lookupAll(CanProvider.class)) {
            if (supportsPlatform(driver)) {
                drivers.put(new JSONObject().put("driver", driver.name()).put("hardware", new JSONArray(driver.getDrivers())));
            }
        }
        return drivers;
    }

    private static boolean supportsPlatform(CanProvider driver) {
        // On an OS that is neither Windows nor Linux, no driver qualifies.
        boolean os = Platform.isWindows() ? driver.isWindowsSupported() : Platform.isLinux() && driver.isLinuxSupported();
        // A 64-bit JVM accepts any driver of the right OS, while a 32-bit one accepts only drivers
        // flagged for x86.
        return os && (Platform.is64Bit() || driver.isX86Supported());
    }
}

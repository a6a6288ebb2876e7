/*
 * Picks, once per process, the provider registered in the default Lookup whose platform matches
 * the running OS as reported by JNA, and keeps it as a singleton. Subclasses supply the map from
 * device number to device and set per-device timeouts.
 */
package net.pelmevia.wcomm.usb;

import com.sun.jna.Platform;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.deviceconnections.CommDevice;

import org.openide.util.Lookup;

public abstract class USBCommProvider {

    protected Map<Integer, CommDevice> deviceList;

    private static USBCommProvider INSTANCE;
    
    /**
     * Being synchronized, concurrent first calls perform the lookup only once.
     */
    public synchronized static USBCommProvider getInstance() {       
        if(INSTANCE == null){
            Collection<? extends USBCommProvider> providers = Lookup.getDefault().lookupAll(USBCommProvider.class);
            // When several providers report the same platform, the first one found wins.
            Optional<? extends USBCommProvider> instance = providers.stream().filter(p -> p.getUsbPlatform() == Platform.getOSType()).findFirst();
            // If none matches, the error is logged and null is returned. INSTANCE stays null, so
            // the next call searches again.
            if(instance.isEmpty())
                Logger.getLogger(USBCommProvider.class.getName()).log(Level.SEVERE, "Provider platform {0} not found!", Platform.getOSType());
            else
                INSTANCE = instance.get();
        }
        return INSTANCE;    
    }

    public abstract int getUsbPlatform();
    
    public abstract Map<Integer, ? extends CommDevice> getUSBDevices();
    
    public abstract void closeUSBComm();
    
    public abstract void setTimeout(int deviceNumber, int intTimeout);
    
}

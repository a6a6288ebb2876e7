package net.pelmevia.wcomm.deviceconnections;

import org.json.JSONArray;

/**
 * Reports CAN drivers together with the hardware each one can reach.
 */
public interface CommCanDrivers {

    /** Find CAN drivers and their hardware. */
    JSONArray findCanDriverAndHardwares();
    
 
}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Read Coils request wrapper
 */
public class ReadCoilsRequestWrapper extends ModbusPDU {
    
    /**
     * Constructor
     * @param startingAddress value of the coil address, 2 bytes is allowed
     * @param quantityOfCoils value of the coil quantity, 2 bytes is allowed
     */    
    public ReadCoilsRequestWrapper(short startingAddress, short quantityOfCoils) {
        this(Util.splitWord(startingAddress), Util.splitWord(quantityOfCoils));
    }
    
    /**
     * Constructor
     * @param startingAddress high and low of coil address
     * @param quantityOfCoils high and low of coil quantity
     */
    public ReadCoilsRequestWrapper(byte[] startingAddress, byte[] quantityOfCoils) {
        // Function code 1 followed by the high and low bytes of address and quantity in the order
        // given.
        super(Modbus.READ_COILS_FUNCTION_CODE,
                new byte[] {
                    startingAddress[0],
                    startingAddress[1],
                    quantityOfCoils[0],
                    quantityOfCoils[1]
                });
    }
}

package net.pelmevia.wcomm.modbus.wrapper;

import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.Util;

/**
 * Mask Write Register request wrapper
 */
public class MaskWriteRegisterRequestWrapper extends ModbusPDU{

    /**
     * Constructor
     * @param referenceAddress value of the reference starting address, 2 bytes is allowed
     * @param andMask value mask of a And operator, 2 bytes is allowed
     * @param orMask value mask of a Or operator, 2 bytes is allowed
     */
    public MaskWriteRegisterRequestWrapper(short referenceAddress, short andMask, short orMask) {
        // Each short is split into its two bytes by Util.splitWord before the byte-array
        // constructor lays them out.
        this(Util.splitWord(referenceAddress), Util.splitWord(andMask), Util.splitWord(orMask));
    }

    /**
     * Constructor
     * @param referenceAddress value of the reference starting address, 2 bytes is allowed
     * @param andMask value mask of a And operator, 2 bytes is allowed
     * @param orMask value mask of a Or operator, 2 bytes is allowed
     */
    public MaskWriteRegisterRequestWrapper(byte[] referenceAddress, byte[] andMask, byte[] orMask) {
        // Six data bytes after function code 22: reference address, AND mask and OR mask, two
        // bytes each in the order given.
        super(Modbus.MASK_WRITE_REGISTER_FUNCTION_CODE,
                new byte[]{
                    referenceAddress[0],
                    referenceAddress[1],
                    andMask[0],
                    andMask[1],
                    orMask[0],
                    orMask[1]
                });
    }
}

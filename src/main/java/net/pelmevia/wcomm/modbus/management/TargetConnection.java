/*
 * Base for named Modbus targets: subclasses answer a request PDU through processService. The name
 * and description setters reject strings longer than 248 bytes in the default charset. UNAVAILABLE
 * stands in for a missing target, and each method it overrides throws.
 */
package net.pelmevia.wcomm.modbus.management;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.GatewayPathUnavailableException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;

public abstract class TargetConnection {
    /**
     * Target device connection used when no target is available; every service fails.
     */
    public static final TargetDeviceConnection UNAVAILABLE = new TargetDeviceConnection(null) {
        @Override
        public ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {
            // A request routed here raises a ServerFailureException wrapping a
            // GatewayPathUnavailableException.
            throw new ServerFailureException(new GatewayPathUnavailableException());
        }

        @Override
        public ModbusHelper getModbusHelper() {
            throw new UnsupportedOperationException("Modubs helper unavailable.");
        }

        @Override
        public List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDU) throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException {
            throw new UnsupportedOperationException("Service not supported.");
        }
    };

    /**
     * The limit counts bytes, not characters: a string whose getBytes() length is 248 passes, and
     * 249 throws IllegalArgumentException.
     */
    public static final int MAX_NAME_LENGTH = 248;

    private String name;
    private String description;

    public abstract ModbusPDU processService(ModbusPDU indicationPDU)
        throws ServerFailureException;

    public String getName() {
        return name;
    }

    /**
     * Final, so a subclass constructor can call it without it being overridden. A null name throws
     * NullPointerException from getBytes.
     */
    public final void setName(String name) {
        if (name.getBytes().length > MAX_NAME_LENGTH)
            throw new IllegalArgumentException("name > MAX_NAME_LENGTH");

        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (description.getBytes().length > MAX_NAME_LENGTH)
            throw new IllegalArgumentException("description > MAX_NAME_LENGTH");

        this.description = description;
    }

    /**
     * Returns the bare name, or null if it was never set.
     */
    @Override
    public String toString() {
        return name;
    }
}

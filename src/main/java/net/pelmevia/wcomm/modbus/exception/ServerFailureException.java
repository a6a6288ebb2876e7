package net.pelmevia.wcomm.modbus.exception;

/**
 * Checked exception telling that the server could not process a request; the cause says why.
 */
public class ServerFailureException extends Exception {

    /**
     * The detail message is taken from the cause, or is null when the cause is null.
     */
    public ServerFailureException(Throwable cause) {
        super(cause);
    }
}

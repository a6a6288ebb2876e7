/*
 * Checked exception whose only content is the message string handed to Exception.
 */
package net.pelmevia.wcomm.modbus.exception;

public class ErrorOnMBAPException extends Exception {
    public ErrorOnMBAPException(String message) {
        super(message);
    }
}

/*
 * Checked exception holding only a message, with no cause or code.
 */
package net.pelmevia.wcomm.modbus;

public class NegativeConfirmationException extends Exception {

    public NegativeConfirmationException(String message) {
        super(message);
    }
}

/*
 * Checked exception with no fields, no message and only the default constructor.
 */
package net.pelmevia.wcomm.modbus.exception;

public class IllegalDataValueException extends Exception {
}

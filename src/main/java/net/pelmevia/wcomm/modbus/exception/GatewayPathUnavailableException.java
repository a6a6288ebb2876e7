/*
 * Checked exception with no message; TargetConnection.UNAVAILABLE throws one wrapped in
 * ServerFailureException.
 */
package net.pelmevia.wcomm.modbus.exception;

public class GatewayPathUnavailableException extends Exception {
}

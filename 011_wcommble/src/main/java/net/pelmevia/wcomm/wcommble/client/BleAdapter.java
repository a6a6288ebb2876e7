package net.pelmevia.wcomm.wcommble.client;

/**
 * Holds one shared SimpleBle for all devices and the scanner.
 */
public final class BleAdapter {
    private static SimpleBle instance;

	private BleAdapter() {
	    throw new IllegalStateException("Adapter utility class");
    }

    public static SimpleBle getInstance() {
        // Lazy creation without locking.
        if (instance == null) {
            instance = new SimpleBle();
        }
        return instance;
    }
}

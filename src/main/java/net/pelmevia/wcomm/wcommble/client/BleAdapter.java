package net.pelmevia.wcomm.wcommble.client;

/**
 * Holds one shared SimpleBle for all devices and the scanner.
 */
public final class BleAdapter {
    private static SimpleBle instance;

	private BleAdapter() {
	    throw new IllegalStateException("Adapter utility class");
    }

    public static synchronized SimpleBle getInstance() {
        // Lazy creation under the class lock, so all callers share one instance.
        if (instance == null) {
            instance = new SimpleBle();
        }
        return instance;
    }
}

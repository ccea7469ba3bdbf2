package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.util.Debugger;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Chooses the phone's JSR-179 location provider and keeps it for LocationData.
 *
 * Only isLocationApiSupported may be called on a phone without JSR-179: it uses no
 * javax.microedition.location class. The other members need the Location API, so callers
 * test isLocationApiSupported first.
 */
public class ConfigurationProvider {

    private static ConfigurationProvider instance = null;

    /** The chosen provider, null until a search has found one. */
    private LocationProvider selectedProvider = null;
    /** True while a search thread runs. */
    private boolean searching = false;

    private ConfigurationProvider() {
    }

    /**
     * True when the phone has the Location API (JSR-179), which such phones announce with
     * the system property "microedition.location.version".
     */
    public static boolean isLocationApiSupported() {
        return System.getProperty("microedition.location.version") != null;
    }

    public static synchronized ConfigurationProvider getInstance() {
        if (instance == null) {
            instance = new ConfigurationProvider();
        }
        return instance;
    }

    /**
     * Looks for a location provider on a thread of its own and returns at once, because
     * LocationProvider.getInstance may block. When one is found it is kept (see
     * getSelectedProvider) and then listener.providerSelectedEvent() is called, once, on the
     * search thread. When none is found the listener is not called. A call while a search
     * runs, or after a provider was found, starts no new search.
     */
    public void autoSearch(final ProviderStatusListener listener) {
        synchronized (this) {
            if (searching || selectedProvider != null) {
                Debugger.log("autoSearch: search running or provider already selected");
                return;
            }
            searching = true;
        }
        Thread search = new Thread() {
            public void run() {
                LocationProvider provider = null;
                try {
                    provider = searchProvider();
                } catch (Throwable t) {
                    // Also covers an Error from a Location API that cannot be loaded.
                    Debugger.log("autoSearch: " + t.toString());
                }
                synchronized (ConfigurationProvider.this) {
                    selectedProvider = provider;
                    searching = false;
                }
                if (provider == null) {
                    Debugger.log("autoSearch: no location provider found");
                    return;
                }
                Debugger.log("autoSearch: location provider selected");
                if (listener != null) {
                    try {
                        listener.providerSelectedEvent();
                    } catch (Exception e) {
                        Debugger.log("providerSelectedEvent: " + e.toString());
                    }
                }
            }
        };
        search.start();
    }

    /**
     * Tries a GPS-like provider first (about 50 m accuracy, no cost), whose locations carry
     * the NMEA sentences that the satellite view needs, then any provider.
     */
    private LocationProvider searchProvider() {
        Criteria gps = new Criteria();
        gps.setHorizontalAccuracy(50);
        gps.setCostAllowed(false);
        Criteria[] ladder = { gps, new Criteria() };
        for (int i = 0; i < ladder.length; i++) {
            try {
                LocationProvider provider = LocationProvider.getInstance(ladder[i]);
                if (provider != null) {
                    return provider;
                }
            } catch (LocationException e) {
                // Every provider is out of service; a looser criteria will not help.
                Debugger.log("autoSearch: " + e.toString());
                return null;
            }
        }
        return null;
    }

    /**
     * The provider found by autoSearch, or null when none was found (yet).
     */
    public synchronized LocationProvider getSelectedProvider() {
        return selectedProvider;
    }
}

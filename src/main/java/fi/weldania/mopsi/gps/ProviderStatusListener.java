package fi.weldania.mopsi.gps;

/**
 * An interface for the events which <code>ConfigurationProvider </code> can have.
 *
 */
public interface ProviderStatusListener {
    /*
     * A method which is executed then the Location Provider has been selected. 
     */
    public void providerSelectedEvent();
    /*
     * A method which is executed then the Location Provider updates location for the first time after the app (re)start.
     */
    public void firstLocationUpdateEvent();
}

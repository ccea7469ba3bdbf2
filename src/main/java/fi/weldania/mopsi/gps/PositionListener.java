package fi.weldania.mopsi.gps;

/**
 * <code>PositionListener</code> interface is used for forwarding events from
 * <code>LocationData</code> to the listener objects, which will react on the
 * events.
 */
public interface PositionListener {

    /**
     * Called when the position changes.
     */
    public abstract void positionChanged();

    /**
     * fixAquired and fixLost follow validity changes; a newly added listener receives one
     * immediately.
     */
    public abstract void fixAquired();

    public abstract void fixLost();

    public abstract void statusChanged();

    public abstract void addressChanged();
}

package fi.weldania.mopsi.listener;

/**
 * Each callback receives the thread that performs the connection.
 */
public abstract interface ConnectionListener {
	public abstract void connectionStarted(Thread connection);
	public abstract void connectionCancelled(Thread connection);
	public abstract void connectionEnded(Thread connection);
}

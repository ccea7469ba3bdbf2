/*
 * Callbacks that report when a connection thread starts, is cancelled or ends.
 */
package fi.weldania.mopsi.listener;

public interface ConnectionListener {
	public void connectionStarted(Thread connection);
	public void connectionCancelled(Thread connection);
	public void connectionEnded(Thread connection);
}

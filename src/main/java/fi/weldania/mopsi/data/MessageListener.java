package fi.weldania.mopsi.data;

/**
 * This interface provides a listener for getting message from server
 * 
 */
public interface MessageListener {
public void messageReceived(String message);
}

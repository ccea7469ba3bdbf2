/*
 * Receiver of request outcomes: text goes to parseResponse, raw bytes go to manageResponse, and
 * failures go to the error methods, each along with the operation type.
 */
package fi.weldania.mopsi.connection;

import java.util.Vector;

public interface ResponseListener {
	public void parseResponse(String response, Vector resources, int type);
	public void manageResponse(byte[] response, Vector resources, int type);
	public void sendError(String message, int type);
	public void sendErrorMessage(Vector resources, int type, String message);
}

/*
 * Callback that is handed an HTTP connection with its output and input streams, so the receiver
 * can close them later, as HttpThread does in stop.
 */
package fi.weldania.mopsi.connection;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public interface HttpListener {
	public void setConnection(HttpConnection c, OutputStream os, InputStream is);
}

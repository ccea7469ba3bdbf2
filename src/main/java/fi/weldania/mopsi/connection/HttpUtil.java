package fi.weldania.mopsi.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Plain HTTP requests over javax.microedition.io.HttpConnection: form posts that answer text,
 * and downloads of whole files.
 */
public class HttpUtil {

	private static final String FORM_TYPE = "application/x-www-form-urlencoded";

	/**
	 * Posts the body, already in the form "param=...", and returns the whole reply.
	 * @return the reply text, "" when the reply is empty
	 * @throws IOException when the connection fails or the server answers with an error code
	 */
	public static String doPost(String url, String body) throws IOException {
		return doPost(url, body.getBytes("UTF-8"), null);
	}

	public static String doPost(String url, byte[] body) throws IOException {
		return doPost(url, body, null);
	}

	/**
	 * As doPost(url, body), and hands the open connection and its streams to the listener, so
	 * that it can close them to stop the request.
	 */
	public static String doPost(String url, String body, HttpListener listener) throws IOException {
		return doPost(url, body.getBytes("UTF-8"), listener);
	}

	private static String doPost(String url, byte[] body, HttpListener listener) throws IOException {
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", FORM_TYPE);
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			os = connection.openOutputStream();
			if (listener != null) {
				listener.setConnection(connection, os, null);
			}
			os.write(body);
			os.flush();
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			is = connection.openInputStream();
			if (listener != null) {
				listener.setConnection(connection, os, is);
			}
			return new String(readAll(is), "UTF-8");
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new IOException(e.toString());
		} finally {
			close(connection, os, is);
		}
	}

	/**
	 * Downloads a file.
	 * @return the whole file, or null when the server has no such file
	 */
	public static byte[] loadHttpFile(String url) throws IOException {
		return load(url, null);
	}

	/**
	 * Downloads a file with HTTP basic authentication.
	 * @return the whole file, or null when the server has no such file
	 */
	public static byte[] loadHttpsFile(String url, String user, String password) throws IOException {
		return load(url, "Basic " + base64((user + ":" + password).getBytes("UTF-8")));
	}

	private static byte[] load(String url, String authorization) throws IOException {
		HttpConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ);
			connection.setRequestMethod(HttpConnection.GET);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			is = connection.openInputStream();
			return readAll(is);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new IOException(e.toString());
		} finally {
			close(connection, null, is);
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	static void close(HttpConnection connection, OutputStream os, InputStream is) {
		try {
			if (is != null) is.close();
		} catch (IOException e) {
		}
		try {
			if (os != null) os.close();
		} catch (IOException e) {
		}
		try {
			if (connection != null) connection.close();
		} catch (IOException e) {
		}
	}

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The Base64 form of the bytes, as HTTP basic authentication sends the credentials. */
	private static String base64(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) n |= data[i + 2] & 0xff;
			sb.append(BASE64.charAt((n >> 18) & 63)).append(BASE64.charAt((n >> 12) & 63));
			sb.append(i + 1 < data.length ? BASE64.charAt((n >> 6) & 63) : '=');
			sb.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
		}
		return sb.toString();
	}
}

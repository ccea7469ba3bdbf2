package fi.weldania.mopsi.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A multipart/form-data POST of text fields and one file, written in segments so that the
 * progress of the upload can be shown.
 */
public class HttpMultipartRequest {

	private static final String BOUNDARY = "----------MobSEboundary7d4a6d158c9";

	private final String url;
	private final byte[] body;
	private final int segments;
	private final IProgress progress;

	/**
	 * @param url       where the request is posted
	 * @param params    text fields, name to value
	 * @param fileField name of the file field
	 * @param fileName  file name sent for the file
	 * @param fileType  content type of the file
	 * @param fileBytes content of the file
	 * @param segments  in how many parts the body is written; progress advances once per part
	 * @param progress  progress of the upload, may be null
	 */
	public HttpMultipartRequest(String url, Hashtable params, String fileField, String fileName,
			String fileType, byte[] fileBytes, int segments, IProgress progress) throws IOException {
		this.url = url;
		this.segments = segments < 1 ? 1 : segments;
		this.progress = progress;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			Enumeration keys = params.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key
						+ "\"\r\n\r\n" + params.get(key) + "\r\n").getBytes("UTF-8"));
			}
		}
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + fileType
				+ "\r\n\r\n").getBytes("UTF-8"));
		out.write(fileBytes);
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		body = out.toByteArray();
	}

	/**
	 * Sends the request.
	 * @return the whole reply
	 */
	public byte[] send() throws IOException {
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			os = connection.openOutputStream();
			int segmentLength = (body.length + segments - 1) / segments;
			for (int offset = 0; offset < body.length; offset += segmentLength) {
				os.write(body, offset, Math.min(segmentLength, body.length - offset));
				os.flush();
				if (progress != null) {
					progress.nextStep();
				}
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			is = connection.openInputStream();
			return HttpUtil.readAll(is);
		} finally {
			HttpUtil.close(connection, os, is);
		}
	}
}

/*
 * Stand-in for the Java ME JSON library's org.json.me.JSONObject, which no registry serves.
 * Only the members the app calls; the work is handed on to org.json.JSONObject, keeping the
 * two behaviours the app relies on: accumulate stores a value as given on its first insert
 * (an array is not wrapped in another), and getString returns the text of any value.
 */
package org.json.me;

public class JSONObject {

	private final org.json.JSONObject object;

	public JSONObject() {
		object = new org.json.JSONObject();
	}

	public JSONObject(String source) throws JSONException {
		try {
			object = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	JSONObject(org.json.JSONObject object) {
		this.object = object;
	}

	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).object;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).array;
		}
		return value;
	}

	/**
	 * Stores the value under the key; a second value for the same key turns the entry into an
	 * array of both.
	 */
	public JSONObject accumulate(String key, Object value) throws JSONException {
		try {
			if (object.has(key)) {
				object.accumulate(key, unwrap(value));
			} else {
				object.put(key, unwrap(value));
			}
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	private Object get(String key) throws JSONException {
		try {
			return object.get(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String getString(String key) throws JSONException {
		return String.valueOf(get(key));
	}

	public long getLong(String key) throws JSONException {
		try {
			return object.getLong(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public int getInt(String key) throws JSONException {
		try {
			return object.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public double getDouble(String key) throws JSONException {
		try {
			return object.getDouble(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public boolean getBoolean(String key) throws JSONException {
		try {
			return object.getBoolean(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		try {
			return new JSONObject(object.getJSONObject(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(object.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String toString() {
		return object.toString();
	}
}

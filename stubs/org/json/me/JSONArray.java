/*
 * Stand-in for the Java ME JSON library's org.json.me.JSONArray, which no registry serves.
 * Only the members the app calls; the work is handed on to org.json.JSONArray.
 */
package org.json.me;

import java.util.Vector;

public class JSONArray {

	final org.json.JSONArray array;

	public JSONArray() {
		array = new org.json.JSONArray();
	}

	/** An array holding the elements of the vector, in order. */
	public JSONArray(Vector values) {
		array = new org.json.JSONArray(values);
	}

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(array.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray put(Object value) {
		array.put(JSONObject.unwrap(value));
		return this;
	}

	public String toString() {
		return array.toString();
	}
}

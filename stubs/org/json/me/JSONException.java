/*
 * Stand-in for the Java ME JSON library's org.json.me.JSONException, which no registry serves.
 * The work is done by org.json (org.json:json); this class only carries its message.
 */
package org.json.me;

/**
 * Thrown when a JSON text cannot be parsed or a value is missing or of the wrong type.
 * Checked, as in the Java ME library.
 */
public class JSONException extends Exception {

	public JSONException(String message) {
		super(message);
	}
}

/*
 * Describes a map server by name and coordinate system, with its own equality and two text forms,
 * one with a caller-chosen separator, plus three int constants valued 0 to 2.
 */
package fi.weldania.mopsi.maps;

public interface MapServer {
	public static final int NOT_SELECTED = 0; 
	public static final int MAP_SERVER = 1;
	public static final int MAP_SERVER_NEW = 2;

	public abstract String getSystem();
	public abstract String getName();

	public abstract void setName(String name);

	public abstract boolean equals(Object mapServer);
	public abstract String toString();

	public abstract String toString(String sep);
}

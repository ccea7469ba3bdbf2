package fi.weldania.mopsi.maps.wgsmaps;

import java.util.Hashtable;

/**
 * This class implements a basic Cache whose keys are double values. The
 * cache object can be used again after it has been cleared.
 * 
 * 
 */
public class Cache {

	/**
	 * A hashtable storing the elements. The hashtable's key is a Double, the
	 * value is a pointer to the next level of a hashtable, or data.
	 */
	private Hashtable hashTable;

	/**
	 * Constructs a new Cache with the provided initial capacity
	 * 
	 * @param capacity
	 *            An initial capacity of the hashtable
	 */
	public Cache(int capacity) {
		// Hashtable rejects a negative capacity with IllegalArgumentException.
		hashTable = new Hashtable(capacity);
	}

	/**
	 * Returns the cached element, which is identified by the specified key
	 * value. If no element is found, returns null.
	 * 
	 * @param keyvalue
	 *            <double> The key identifying the element to be retrieved.
	 */
	public Object get(double keyvalue) {
		// Keys are boxed Doubles, so a lookup hits only on exactly the same double value. Because
		// Double.equals compares bits, 0.0 and -0.0 are different keys.
		return hashTable.get(new Double(keyvalue));
	}

	/**
	 * Stores the specified element in the cache at the position identified by
	 * the specified key value. The elements are very likely to be another
	 * level of cache or a pointer to some real data. Data already stored in
	 * the specified position are overwritten.
	 * 
	 * @param element
	 *            The element to be added
	 * @param keyvalue
	 *            The key.
	 */
	public void insert(Object element, double keyvalue) {
		Double newKey = new Double(keyvalue);
		// put replaces any element already at this key. Hashtable throws NullPointerException for
		// a null element.
		hashTable.put(newKey, element);
	}

	/**
	 * Removes an element, which is idenified by the specified key value.
	 * 
	 * @param keyvalue
	 *            The key identifying the element to be deleted.
	 */
	public void remove(double keyvalue) {
		hashTable.remove(new Double(keyvalue));
	}

	/**
	 * Clears the cache. It is possible to store elements to the cache after
	 * it has been cleared.
	 */
	public void clear() {
		hashTable.clear();
	}

	/**
	 * Returns the size of the cache.
	 * 
	 * @return The number of cached elements.
	 */
	public int getSize() {
		return hashTable.size();
	}

}

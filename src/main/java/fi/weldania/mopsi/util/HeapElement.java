/*
 * Wraps an int key and orders by it for ICompare users: compare gives -1, 0 or 1 as this key is
 * below, equal to or above the other's.
 */
package fi.weldania.mopsi.util;

import fi.weldania.mopsi.data.ICompare;

class HeapElement implements ICompare {

    private int value;

    public HeapElement(int key) {
        this.value = key;
    }

    public int compare(Object o) {

        HeapElement obj = (HeapElement) o;

        if (value < obj.getKey()) {
            return -1;
        } else if (value > obj.getKey()) {
            return 1;
        }
        return 0;
    }

    public int getKey() {
        return value;
    }
}

/*
 * A Vector whose equals compares contents: two instances are equal when their sizes match and the
 * elements at each index are equal by equals, so order matters.
 */
package fi.weldania.mopsi.util;

import java.util.Vector;

public class ComparableVector extends Vector {

    public ComparableVector() {
    }

    public ComparableVector(int initialCapacity) {
        super(initialCapacity);
    }

    public ComparableVector(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

    /**
     * Copies the array in order after reserving initialCapacity.
     */
    public ComparableVector(int initialCapacity, Object[] elements) {
        super(initialCapacity);
        for (int i = 0; i < elements.length; i++) {
            addElement(elements[i]);
        }
    }

    /**
     * returns always false if objects are not instances of ComparableVector
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Any other type, including a plain Vector with the same elements, compares unequal.
        if (obj instanceof ComparableVector) {
            ComparableVector objVec = (ComparableVector) obj;
            if (objVec.size() == size()) {
                for (int i = 0; i < size(); i++) {
                    if (!objVec.elementAt(i).equals(this.elementAt(i))) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}

/*
 * Keeps ICompare items in a Vector laid out as an implicit binary min-heap, where index i has
 * children at 2i+1 and 2i+2 and each parent is not larger than its children. Adding appends the
 * item and sifts it up. Removing takes index 0, moves the last item into the root and sifts it
 * down. The add, peek, remove and isEmpty calls synchronize on the instance. Only a compare result
 * of exactly -1 counts as smaller.
 */
package fi.weldania.mopsi.util;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.data.ICompare;

import java.util.Vector;

public class MinHeap {

    private Vector elements;

    public MinHeap() {
        this.elements = new Vector();
    }

    /**
     * A null item is silently ignored. print runs after each insert and casts every element to
     * AbstractMopsiThread, so stored items must be of that type.
     */
    public synchronized void addElement(ICompare r) {
        if (r == null) {
            return;
        }
        this.elements.addElement(r);
        this.shiftUp(this.elements.size() - 1);
        this.print();
    }

    public synchronized Object getMinElement() {
        if (this.elements.size() == 0) {
            return null;
        } else {
            return this.elements.elementAt(0);
        }
    }

    /**
     * With one element, that element is copied onto itself and then removed. shiftDown(0) then
     * finds no children in the empty vector, and the saved item is returned.
     */
    public synchronized Object removeMinElement() {
        if (this.elements.size() == 0) {
            return null;
        } else {
            Object item = this.elements.elementAt(0);
            int size = this.elements.size();
            this.elements.setElementAt(this.elements.elementAt(size - 1),
                    0);
            this.elements.removeElementAt(size - 1);
            this.shiftDown(0);
            return item;
        }
    }

    public int size() {
        return this.elements.size();
    }

    public synchronized boolean isEmpty() {
        if (this.elements.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: i=3 and i=4 both give 1. The root gets -1, but shiftUp stops at index 0 before
     * asking for it.
     */
    private int parent(int i) {
        if (i == 0) {
            return -1;
        } else {
            return (i - 1) / 2;
        }
    }

    /**
     * Picks the smallest of the node and its existing children, so for i=1 it checks indices 3 and
     * 4. It swaps with that child and recurses from the child's index, stopping at a leaf or when
     * no child compares as -1.
     */
    private void shiftDown(int i) {
        int min = i;

        //get indices of children
        int left = 2 * i + 1;
        int right = 2 * i + 2;
        int size = this.elements.size();

        //does left child violate minheap property?
        if (left < size) {
            ICompare leftItem = (ICompare) this.elements.elementAt(left);
            if (leftItem.compare(this.elements.elementAt(min))
                    == -1){
                min = left;
            }
        }

        //does right child violate minheap property?
        if (right < size) {
            ICompare rightItem = (ICompare) this.elements.elementAt(right);
            if (rightItem.compare(this.elements.elementAt(min))
                    == -1) {
                min = right;
            }
        }

        //if there is a violation
        if (min != i) {
            swap(min, i);
            shiftDown(min);
        }
    }

    private void shiftUp(int i) {
        if (i == 0 || i >= this.elements.size()) {
            return;
        }
        int cur = i;
        int pa = this.parent(cur);
        ICompare curItem = (ICompare) this.elements.elementAt(cur);
        ICompare paItem = (ICompare) this.elements.elementAt(pa);
        // An item equal to its parent does not compare as -1, so the climb stops there. Equal
        // items therefore keep their order along the path.
        if (curItem.compare(paItem) == -1) { // THE CHILD IS SMALLER THAN THE PARENT
            this.swap(cur, pa); // SWAP THE CHILD WITH THE PARENT
            shiftUp(pa);
        }
    }

    private void swap(int l, int r) {
        ICompare itemA = (ICompare) this.elements.elementAt(l);
        ICompare itemB = (ICompare) this.elements.elementAt(r);
        this.elements.setElementAt(itemA, r);
        this.elements.setElementAt(itemB, l);

    }

    public void print() {
        System.out.println("Heap:");
        for (int i = 0; i < this.elements.size(); i++) {
            System.out.println(((AbstractMopsiThread) this.elements.elementAt(i)).
                    getPriority() + ": "
                    + this.elements.elementAt(i).
                    toString() + " "
                    + ((AbstractMopsiThread) this.elements.elementAt(i)).
                    getStartTime());
        }
    }
}

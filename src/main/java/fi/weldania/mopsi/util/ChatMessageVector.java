/*
 * Keeps chat items in a Vector ordered by ICompare and tells registered ChatChangedListeners after
 * each change. addElement finds the insertion point with a linear scan, while insertElementAt,
 * setElementAt and the remove methods change the vector directly. These mutators then call
 * broadcastChange, which hands the whole vector to each listener's elementsChanged; removeElement
 * does so only when something was removed. An unread counter grows only for adds made while no
 * listener is attached and is cleared by resetUnReadSize. Most other overrides just delegate to
 * Vector.
 */
package fi.weldania.mopsi.util;

import fi.weldania.mopsi.data.ICompare;

import java.util.Enumeration;
import java.util.Vector;

/**
 * "Listenable" vektori, joka ilmoittaa muutoksista kuuntelijoilleen.
 */

public class ChatMessageVector extends Vector{

    /* Listeneri lista: initialoidaan tyhjäksi,
     * mutta ei null */
    private Vector listenerList;
    /**
     * Counts elements added while listenerList is empty.
     */
    private int unReadSize;

    public ChatMessageVector() {
        super();
        this.listenerList = new Vector();
        unReadSize = 0;
    }

    /**
     * Inserts an ICompare element before the first element that compares
     * greater than it; other elements are appended. Listeners are notified.
     */
    public synchronized void addElement(Object obj) {

        // Defaults to appending; idx only moves when a greater element is found.
        int idx = this.size();
        if (obj instanceof ICompare)
        {
            try {
               for (int i = 0; i < this.size(); i++ )
               {
                   Object thisItem = this.elementAt(i);
                   if (thisItem instanceof ICompare)
                   {
                       ICompare thisComp = (ICompare)thisItem;
                       // The first element that compares greater marks the slot, keeping ascending
                       // order, and equal elements keep arrival order since the new one goes after
                       // them. Example with run times 10, 20, 30 and a new 25: the scan stops at
                       // 30 (i = 2), giving 10, 20, 25, 30.
                       if (thisComp .compare(obj) > 0)
                       {
                           idx = i;
                           break;
                       }
                   }
               }
                // Calls the Vector methods directly so the overridden insertElementAt does not
                // broadcast a second time.
                if ( idx == this.size() )
                     super.addElement(obj);
                 else
                     super.insertElementAt(obj, idx);

            } catch (Exception e) {

                // If compare throws, for instance a comparer that rejects the other type, the
                // element is still kept, at the end.
                super.addElement(obj);
                Debugger.log("sendmessage command " + e.getMessage());
            }
        }
        else
        {
            super.addElement(obj);
        }



        // Checked after inserting; with a listener attached the add is not counted as unread.
        if (listenerList.size() == 0)
            unReadSize++;

        broadcastChange();
    }

    public int capacity() {
        return super.capacity();
    }

    public boolean contains(Object elem) {
        return super.contains(elem);
    }

    public synchronized void copyInto(Object[] anArray) {
        super.copyInto(anArray);
    }

    public synchronized Object elementAt(int index) {
        return super.elementAt(index);
    }

    public synchronized Enumeration elements() {
        return super.elements();
    }

    public synchronized void ensureCapacity(int minCapacity) {
        super.ensureCapacity(minCapacity);
    }

    public synchronized Object firstElement() {
        return super.firstElement();
    }

    public synchronized int indexOf(Object elem, int index) {
        return super.indexOf(elem, index);
    }

    public int indexOf(Object elem) {
        return super.indexOf(elem);
    }

    public synchronized void insertElementAt(Object obj, int index) {
        super.insertElementAt(obj, index);
        broadcastChange();
    }

    public boolean isEmpty() {
        return super.isEmpty();
    }

    public synchronized Object lastElement() {
        return super.lastElement();
    }

    public synchronized int lastIndexOf(Object elem, int index) {
        return super.lastIndexOf(elem, index);
    }

    public int lastIndexOf(Object elem) {
        return super.lastIndexOf(elem);
    }

    public synchronized void removeAllElements() {
        super.removeAllElements();
        broadcastChange();
    }

    public synchronized boolean removeElement(Object obj) {
        // Vector removes only the first equal element; listeners hear nothing when nothing was
        // removed.
        boolean ret = super.removeElement(obj);
        if (ret) {
            broadcastChange();
        }
        return ret;
    }

    public synchronized void removeElementAt(int index) {
        super.removeElementAt(index);
        broadcastChange();
    }

    public synchronized void setElementAt(Object obj, int index) {
        super.setElementAt(obj, index);
        broadcastChange();
    }

    public synchronized void setSize(int newSize) {
        super.setSize(newSize);
    }

    public int size() {
        return super.size();
    }

    public void resetUnReadSize()
    {
        this.unReadSize = 0;
    }
    public int getUnReadSize()
    {
        return unReadSize;
    }

    public void setIsReading(boolean isReading)
    {
    }
    public synchronized String toString() {
        return super.toString();
    }

    public synchronized void trimToSize() {
        super.trimToSize();
    }

    /**
     * Null and already registered listeners are ignored; a new one immediately receives
     * elementsChanged with the current contents so it can build its state.
     */
    public void addListener(ChatChangedListener listener) {
        if (listener != null) {
            int index = listenerList.indexOf(listener);

            if (index == -1)
            {
                listenerList.addElement(listener);
                listener.elementsChanged(this);
            }
        }
    }

    public int getListenerListSize() {
        return listenerList.size();
    }

    public boolean removeListener(ChatChangedListener listener) {
        return listenerList.removeElement(listener);
    }

    /* Kun tätä vektoria kutsutaan jollain metodilla, broadcastataan muutos
     * kaikille tätä vektoria kuunteleville */
    private void broadcastChange() {
        // Runs on the caller's thread and, from the synchronized mutators, while this vector is
        // locked, so listener callbacks finish before the change method returns.
        for (int i = 0; i < listenerList.size(); i++) {
            ChatChangedListener listener = (ChatChangedListener) listenerList.elementAt(i);
            listener.elementsChanged(this);
        }
    }

    private void broadCastAdd(Object element, int pos)
    {
         for (int i = 0; i < listenerList.size(); i++) {
            ChatChangedListener listener = (ChatChangedListener) listenerList.elementAt(i);
            if ( pos == this.size() -1)
                listener.elementsAdded(element);
            else
                listener.recalculate();
         }
    }
}

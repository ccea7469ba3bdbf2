package fi.weldania.mopsi.util;

import java.util.Vector;

/* Metodit kuuntelijalle*/
public interface ChatChangedListener {

    /* Tätä metodia kutsutaan kun kuuntelija lisätään tai
     * se mitä kuuntelija kuuntelee muuttuu add, remove,etc
     *
     * Parametri on se objekti, jota kuuntelemaan lisättiin */
    public void elementsChanged(Vector source);

    /**
     * Receives the single element that was added to the watched vector.
     */
    public void elementsAdded(Object element);

    public void recalculate();
}

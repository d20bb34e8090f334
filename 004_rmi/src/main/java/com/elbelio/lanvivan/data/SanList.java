/*
 * Keeps an ordered list of SanObject elements that all follow the list's own class definition.
 * Each new element gets a fresh SanClass built from the list's key, the "Object" type, and the
 * list's attrs and memberClasses. Elements are created only by the list through addObj, so callers
 * fill them after adding. getObj and addObj(int) check positions, iteration walks the backing
 * ArrayList, and clone gives a copy whose elements are cloned one by one.
 */
package com.elbelio.lanvivan.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of SAN data.
 * Its elements are objects with the members of the list's class definition.
 */
public class SanList extends SanClass implements Iterable<SanObject>, Cloneable {

    private static final long serialVersionUID = 1L;

    /** elements */
    protected ArrayList<SanObject> elements = new ArrayList<SanObject>();

    /**
     * Creates an empty list of a class definition.
     *
     * @param sanClass class definition
     */
    public SanList(SanClass sanClass) {
        super(sanClass);
    }

    /** @return the number of elements */
    public int size() {
        return elements.size();
    }

    /** @return true without elements */
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Returns an element.
     *
     * @param index position
     * @return the element
     * @throws SanDataException when the position is out of range
     */
    public SanObject getObj(int index) throws SanDataException {
        // Valid positions are 0 to size-1; with three elements, index 3 throws SanDataException
        // instead of reaching ArrayList's IndexOutOfBoundsException.
        if (index < 0 || index >= elements.size()) {
            throw new SanDataException(String.format("Invalid index : %s[%d]", key, index));
        }
        return elements.get(index);
    }

    /**
     * Adds an element at the end.
     *
     * @return the added element
     */
    public SanObject addObj() {
        SanObject obj = newElement();
        elements.add(obj);
        return obj;
    }

    /**
     * Adds an element at a position.
     *
     * @param index position
     * @return the added element
     * @throws SanDataException when the position is out of range
     */
    public SanObject addObj(int index) throws SanDataException {
        // Unlike getObj, index size is allowed and appends: with three elements, addObj(3) adds a
        // fourth and addObj(4) throws.
        if (index < 0 || index > elements.size()) {
            throw new SanDataException(String.format("Invalid index : %s[%d]", key, index));
        }
        SanObject obj = newElement();
        elements.add(index, obj);
        return obj;
    }

    private SanObject newElement() {
        return new SanObject(new SanClass(key, "Object", attrs, memberClasses));
    }

    @Override
    public Iterator<SanObject> iterator() {
        return elements.iterator();
    }

    /**
     * Copies the elements too.
     *
     * @return the copy
     */
    @Override
    public SanList clone() {
        try {
            SanList copy = (SanList) super.clone();
            // super.clone copies the field reference, so a new list is needed or both copies would
            // share one ArrayList.
            copy.elements = new ArrayList<SanObject>();
            for (SanObject e : elements) {
                copy.elements.add(e.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return String.format("%s%s", key, elements);
    }
}

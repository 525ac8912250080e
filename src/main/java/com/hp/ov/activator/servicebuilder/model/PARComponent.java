package com.hp.ov.activator.servicebuilder.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered section of a PAR descriptor: its tasks or the files of one directory.
 */
public class PARComponent {

    private final List elements;

    PARComponent(List elements) {
        this.elements = new ArrayList(elements);
    }

    public int getSize() {
        return elements.size();
    }

    public Object get(int index) {
        return elements.get(index);
    }

    /**
     * @return the element equal to the given one, or null
     */
    public Object get(Object element) {
        int index = elements.indexOf(element);
        return index < 0 ? null : elements.get(index);
    }
}

/*
 * Provides a lazy iterable over the direct element children of a DOM element, skipping text,
 * comment and other non-element nodes.
 */
package com.inet.odt.document.utilities;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small DOM helper methods shared by the ODT parsing code.
 */
public final class DomElements {
    private DomElements() {
    }

    /**
     * Iterates the direct element children of the given parent.
     */
    public static @Nonnull Iterable<Element> children(@Nonnull Element parent) {
        // Each call to iterator() starts a new, independent pass from the first child.
        return new Iterable<>() {
            @Override
            public @Nonnull Iterator<Element> iterator() {
                return new Iterator<>() {
                    private final NodeList nodes = parent.getChildNodes();
                    private int index;
                    private Element next;
                    // Set once prepare has searched for the next element, so repeated hasNext
                    // calls do not advance past an element that has not been returned yet.
                    private boolean prepared;

                    @Override
                    public boolean hasNext() {
                        prepare();
                        return next != null;
                    }

                    @Override
                    public @Nonnull Element next() {
                        prepare();
                        if (next == null) {
                            throw new NoSuchElementException();
                        }
                        Element result = next;
                        // Clearing next and prepared makes the following hasNext or next call
                        // search onward from index.
                        next = null;
                        prepared = false;
                        return result;
                    }

                    private void prepare() {
                        if (prepared) {
                            return;
                        }
                        prepared = true;
                        while (index < nodes.getLength()) {
                            // index is advanced before the type check, so a found element is not
                            // revisited; when the end is reached, next stays null and hasNext
                            // reports false.
                            Node node = nodes.item(index++);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                next = (Element) node;
                                return;
                            }
                        }
                    }
                };
            }
        };
    }
}

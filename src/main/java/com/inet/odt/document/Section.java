/*
 * Holds one section's document elements, in order, with its default page properties; the
 * constructor creates both empty.
 */
package com.inet.odt.document;

import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.view.PageProperties;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class Section {

    private final List<DocumentElement> elements;
    private final PageProperties defaultProperties;

    public Section() {
        elements = new ArrayList<>();
        defaultProperties = new PageProperties();
    }

    @Nonnull
    public List<DocumentElement> getElements() {
        // Returns the live list, so callers fill the section by adding to it.
        return elements;
    }

    @Nonnull
    public PageProperties getDefaultProperties() {
        return defaultProperties;
    }
}

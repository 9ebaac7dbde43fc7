package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;

/**
 * Marks an empty row in the document content.
 */
public class EmptyRow extends DocumentElement {
}

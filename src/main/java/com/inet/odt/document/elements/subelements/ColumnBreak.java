package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;

/**
 * Marks a column break.
 */
public final class ColumnBreak extends DocumentElement {

}

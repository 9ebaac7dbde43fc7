package com.inet.odt.document.elements;

 /**
 * Base class for document elements
 *
 */
public abstract class DocumentElement {

}

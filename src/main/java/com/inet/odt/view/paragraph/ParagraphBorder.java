/*
 * Declares a paragraph border type that holds no state and defines no behavior.
 */
package com.inet.odt.view.paragraph;

public class ParagraphBorder {

}

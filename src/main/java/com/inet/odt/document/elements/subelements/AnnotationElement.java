/*
 * An immutable comment element that carries an optional author and its body text, both fixed in
 * the constructor.
 */
package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Light generic representation for an office comment.
 */
public class AnnotationElement extends DocumentElement {

  /**
   * Null when the comment has no author; callers must check before use.
   */
  private final String author;

  private final String bodyText;

  public AnnotationElement( @Nullable String author, @Nonnull String bodyText ) {
    this.author = author;
    this.bodyText = bodyText;
  }

  public @Nullable String getAuthor() {
    return author;
  }

  public @Nonnull String getBodyText() {
    return bodyText;
  }
}

package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;

import javax.annotation.Nonnull;

/**
 * Represents a footnote or an endnote found inside the content of an ODT document, with its body text and sequence
 * number.
 */
public class Footnote extends DocumentElement {

  /**
   * Both kinds share the same text and sequence number fields.
   */
  public enum NoteKind {
    FOOTNOTE, ENDNOTE
  }

  private final String text;

  private final NoteKind kind;

  private final int sequenceNumber;

  /**
   * All values are final. The sequence number is stored as given, with no check for range or
   * uniqueness.
   */
  public Footnote( @Nonnull String text, @Nonnull NoteKind kind, int sequenceNumber ) {
    this.text = text;
    this.kind = kind;
    this.sequenceNumber = sequenceNumber;
  }

  public @Nonnull String getText() {
    return text;
  }

  public @Nonnull NoteKind getKind() {
    return kind;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }
}

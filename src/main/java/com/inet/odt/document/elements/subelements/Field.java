package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;

import javax.annotation.Nonnull;

/**
 * This class provides a document information value. The variable {@link #fieldName} provides the field which should
 * be resolved whereas the value {@link #value} contains the resolved value.
 * <ul>
 * <li>TITLE - document title
 * <li>AUTHOR - document author
 * <li>CREATEDATE - document creation date
 * <li>DATE - current date
 * <li>PAGE - current page number
 * <li>NUMPAGES - total number of pages
 * <li>KEYWORDS - document keywords
 * <li>MODIFIED_DATE - document modified date
 * <li>PRODUCER - document producer (e.g.: LibreOffice)
 * </ul>
 */
public class Field extends DocumentElement {

  /**
   * One constant per entry in the class documentation.
   */
  public enum FieldNames {
    TITLE, AUTHOR, CREATEDATE, DATE, PAGE, NUMPAGES, KEYWORDS, MODIFIED_DATE, PRODUCER
  }

  private final FieldNames fieldName;

  private final String value;

  /**
   * Both values are final. A field such as PAGE therefore keeps the value resolved when it was
   * built, and a different value needs a new instance. Neither argument is checked for null.
   */
  public Field( @Nonnull FieldNames fieldName, @Nonnull String value ) {
    this.fieldName = fieldName;
    this.value = value;
  }

  /**
   * This field provides the field which should be resolved.
   */
  public @Nonnull FieldNames getFieldName() {
    return fieldName;
  }

  /**
   * This field contains the resolved value.
   */
  public @Nonnull String getValue() {
    return value;
  }
}

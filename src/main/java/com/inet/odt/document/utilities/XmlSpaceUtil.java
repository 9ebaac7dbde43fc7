/*
 * Applies ODT whitespace handling to a piece of text.
 */
package com.inet.odt.document.utilities;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Normalization helper for ODT text whitespace rules.
 */
public final class XmlSpaceUtil {
    private XmlSpaceUtil() {
    }

    public static @Nonnull String normalize(@Nullable String text, @Nonnull String xmlSpaceMode) {
        if (text == null) {
            return "";
        }
        if ("preserve".equalsIgnoreCase(xmlSpaceMode)) {
            return text;
        }
        // Any mode other than preserve, compared ignoring case, collapses each run of whitespace
        // into one space without trimming, so "a", a newline and a tab, then "b" becomes "a b".
        return text.replaceAll("\\s+", " ");
    }
}

/*
 * Carries the document and page properties passed to the constructor and returns those same
 * references from its getters; RenderContext itself declares no methods.
 */
package com.inet.odt.view;

import com.inet.odt.document.DocumentProperties;

import javax.annotation.Nonnull;

public class DefaultRenderContext implements RenderContext {

    private final DocumentProperties documentProperties;
    private final PageProperties pageProperties;

    public DefaultRenderContext( @Nonnull DocumentProperties documentProperties, @Nonnull PageProperties pageProperties ) {
        // Stored without copying, so later edits to either object show through here.
        this.documentProperties = documentProperties;
        this.pageProperties = pageProperties;
    }

    public @Nonnull DocumentProperties getDocumentProperties() {
        return documentProperties;
    }

    public @Nonnull PageProperties getPageProperties() {
        return pageProperties;
    }
}

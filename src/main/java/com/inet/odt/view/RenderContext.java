package com.inet.odt.view;

/**
 * Context used when rendering the document.
 */
public interface RenderContext {

    /**
     * page is the only constant. The lowercase name is what name() and valueOf use.
     */
    public static enum CONTEXT_TYPE {
        page
    }

}

/*
 * Stand-in for the host product's class loader utilities: only the XML parser factory that this
 * library calls.
 */
package com.inet.classloader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates parser factories of the JDK.
 */
public final class LoaderUtils {

    private LoaderUtils() {
    }

    /**
     * @return a JAXP factory that loads no external DTDs and resolves no external entities
     * @throws ParserConfigurationException if the JAXP implementation does not support these features
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setXIncludeAware( false );
        factory.setExpandEntityReferences( false );
        return factory;
    }
}

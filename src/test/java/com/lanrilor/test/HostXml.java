/*
 * Feeds the string through a JAXP SAX reader into the given handler, so code calling this
 * Xml.parse overload runs on the host. I/O and parser-setup failures come back as SAXException,
 * the one checked exception the real method declares.
 */
package com.lanrilor.test;

import android.util.Xml;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Android's Xml.parse(String, ContentHandler) on the host's SAX parser: the platform's native
 * Expat parser cannot load under Robolectric.
 */
@Implements(Xml.class)
public class HostXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness a JAXP reader may pass empty local names to the handler.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}

package com.lanrilor.workspace.notification;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for reading the app id and message from a class xml.
 */
public class ClassXmlParser extends DefaultHandler {

    /** parser xml */
    private final String xml;

    /** app id from response */
    private String appId = "";

    /** Message content */
    private String message;


    public ClassXmlParser(String xml) {
        this.xml = xml;
    }

    /**
     * A null xml fails with NullPointerException before parsing starts; malformed xml surfaces as
     * SAXException from Xml.parse.
     */
    public void parse() throws SAXException, NullPointerException {
        if (xml == null) {
            throw new NullPointerException("The class xml is null.");
        }
        Xml.parse(xml, this);
    }

    @Override
    public void startElement(String ns, String localName, String qName, Attributes attr) throws SAXException {
        super.startElement(ns, localName, qName, attr);
        // check the app id
        if (localName.equalsIgnoreCase("appId")) {
            appId = attr.getValue("value");
        }
        // check the message content
        if (localName.equalsIgnoreCase("message")) {
            message = attr.getValue("value");
        }
    }

    public String getMessage () {
        return message;
    }
}

/*
 * Reads remote-view settings from an XML response with SAX. Each value is taken from the "value"
 * attribute of the type, packageid, numberofscreens and interval elements and kept as a string.
 * The numeric getters convert those strings after parseXml has run.
 */
package com.lanrilor.workspace.appwrapper;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * PARSER for Parsing http Response for RemoteViewSettings
 *
 */
public class RemoteViewSettingsParser extends DefaultHandler {

	private String type;
	private final String xml;	
    private String packageId;
    private String interval;
    private String numberOfScreens;

	public RemoteViewSettingsParser(String response) {
		this.xml = response;
	}

    public int getNumberOfScreens() {
        // Returns 0 when the element or its attribute was missing or the text is not an integer,
        // because parseInt throws on null or non-numeric input and the exception is swallowed. For
        // example, "3" gives 3 and "three" gives 0.
        int num = 0;
        try{
            num =  Integer.parseInt(this.numberOfScreens);
        }catch(Exception e){}

        return num;
    }

	public String getType() {
		return packageId;
	}

    public int getInterval() {
        // Same conversion rule as the screen count: a missing or non-numeric value gives 0.
        int interval = 0;
        try{
            interval = Integer.parseInt(this.interval);
        }catch(Exception e){}

        return interval;
    }

	public void parseXml() throws SAXException {
		if (xml == null) {
			throw new NullPointerException("The class xml message is null.");
		}
		Xml.parse(xml, this);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		// Element names match ignoring case. If an element repeats, the last one's attribute wins,
		// and a missing attribute stores null.
		if (localName.equalsIgnoreCase("type")) {
			type = attributes.getValue("value");
		} else if (localName.equalsIgnoreCase("packageid")) {
            packageId = attributes.getValue("value");
        }
        if (localName.equalsIgnoreCase("numberofscreens")) {
			numberOfScreens = attributes.getValue("value");
		}
        if (localName.equalsIgnoreCase("interval")) {
			interval = attributes.getValue("value");
		}
	}
}

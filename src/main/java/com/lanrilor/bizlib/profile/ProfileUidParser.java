/*
 * SAX handler that reads a profile uid from the "value" attribute of a profileUid element,
 * matching the element name without regard to case; the uid stays null when no such element
 * appears.
 */
package com.lanrilor.bizlib.profile;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProfileUidParser extends DefaultHandler {

	private String profileUid;
	private final String xmlMessage;

	public String getProfileUid() {
		return profileUid;
	}

	public ProfileUidParser(final String xmlMessage) {
		this.xmlMessage = xmlMessage;
	}
	
	/**
	 * A null message throws NullPointerException before any parsing.
	 */
	public void parse()  throws SAXException, NullPointerException {
		if(xmlMessage == null) {
			throw new NullPointerException("The class xml message is null.");
		}
		Xml.parse(xmlMessage, this);
	}

	@Override 
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
		// Each matching element overwrites the uid, so the last one wins, and a missing attribute
		// sets it to null.
		if (localName.equalsIgnoreCase("profileUid")) {
			profileUid = atts.getValue("value");
		}
	}
}

/*
 * Turns a bundle_array XML fragment into a Parcelable array stored under one key of a target
 * Bundle. As SAX events arrive, the markup of each top-level bundle element is rebuilt into a
 * string. When that bundle closes, the string goes to a BundleParser, which appends its result to
 * the shared items list. When the outermost bundle_array closes, the collected items are written
 * to the target Bundle in document order.
 */
package com.lanrilor.profile.parser;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class BundleArrayParser extends DefaultHandler {
	private String key;
	private Bundle bundle;
	protected ProfileSettingsBundle listener;
	protected ArrayList<Parcelable> items;
	private String bundleName;
	private int bundleDepth = 0;
	private String text;
	/**
	 * Counts bundle_array elements opened inside a bundle; the array is stored only when the outer
	 * one closes with this at 0.
	 */
	private int bundleArrayDepth = 0;
	
	public BundleArrayParser(String key, Bundle bundle, ProfileSettingsBundle listener) {
		this.key = key;
		this.bundle = bundle;
		this.items = new ArrayList<Parcelable>();
		this.listener = listener;
		text = "";
	}
	
	/**
	 * submit the bundle xml (convert to bundle)
	 * @param name
	 * @param text
	 * @throws SAXException 
	 */
	public void parseBundle(String name, String text) throws SAXException {
		Xml.parse(text, new BundleParser(name, items, listener));
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Characters are gathered at all times, but the text is reset when a top-level bundle
		// starts, so only that bundle's content reaches parseBundle.
		text += new String(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// if we are reading the bundle, read everything
		if (bundleDepth > 0) {
			text += "</" + localName + ">";
		}
		if ("bundle_array".equalsIgnoreCase(localName)) {
			if (bundleArrayDepth == 0) {
				Parcelable[] parms = new Parcelable[items.size()];
				items.toArray(parms);
				bundle.putParcelableArray(key, parms);
			}
			--bundleArrayDepth;
		} else if ("bundle".equalsIgnoreCase(localName)) {
			// For example, in <bundle_array><bundle><bundle/></bundle></bundle_array> only the
			// outer bundle closes at depth 1, so the inner one stays inside the text handed on.
			if (bundleDepth == 1) {
				// this is a top level bundle object, so we can now interpret it
				parseBundle(bundleName, text);
			}
			--bundleDepth;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (bundleDepth > 0) {
			int attLen = attributes.getLength();
			if (attLen == 0) {
				text += "<" + localName + ">";
			} else {
				text += "<" + localName;
				for (int i = 0; i < attLen; ++i) {
					text += " " + attributes.getLocalName(i) + "=\"" + attributes.getValue(i) + "\"";
				}
				text += ">";
			}
			if ("bundle_array".equalsIgnoreCase(localName)) {
				++bundleArrayDepth;
			}
		}
		if ("bundle".equalsIgnoreCase(localName)) {
			if (bundleDepth == 0) {
				bundleName = attributes.getValue("name");
				// The top-level bundle's attributes are not copied into the text; only its name is
				// kept, in bundleName.
				text = "<" + localName + ">";
			}
			++bundleDepth;
		}
	}
}

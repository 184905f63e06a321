/*
 * Builds one Bundle from a bundle XML element whose parm children carry a name, a type and a
 * value, given either as a value attribute or as the element body. A parm with a value attribute
 * is applied at once. Otherwise its body, with nested markup rebuilt as text, is collected until
 * the matching parm closes and is then applied by putParam. Nested bundle and bundle_array values
 * are parsed recursively into the same result, and unknown types go to the listener. When the
 * bundle closes, the result is added under the key or to the items list.
 */
package com.lanrilor.profile.parser;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Xml;

import com.lanrilor.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** parses a bundle object with the given key (which is usually the parm name in the xml) */
public class BundleParser extends DefaultHandler {
	protected final String key;
	protected final Bundle bundle;
	protected final ArrayList<Parcelable> items;
	protected final Bundle resultBundle;
	protected String parmName;
	/**
	 * Depth of bundle elements inside the parm body being read; a closing parm ends the current
	 * parm only when this and bundleArrayDepth are both 0.
	 */
	private int bundleDepth = 0;
	private int bundleArrayDepth = 0;
	private String text;
	private boolean inParm;
	protected String parmType;
	protected final ProfileSettingsBundle listener;

	/** 
	 * Bundles can belong either to a parm, a bundle expr, or a bundle array, so the caller can choose which one it wants to append to.
	 * @param key
	 * @param bundle
	 */
	public BundleParser(String key, Bundle bundle, ProfileSettingsBundle listener) {
		this.key = key;
		this.bundle = bundle;
		items = null;
		resultBundle = new Bundle();
		this.listener = listener;
	}

	/**
	 * @param key
	 * @param items
	 */
	public BundleParser(String key, ArrayList<Parcelable> items, ProfileSettingsBundle listener) {
		this.key = key;
		this.bundle = null; 
		this.items = items;
		resultBundle = new Bundle();
		this.listener = listener;
	}

    /**
     * Each constructor leaves the other target null, so the result normally goes to one place
     * only.
     */
    private void addBundle() {
		if (bundle != null) {
			bundle.putBundle(key, resultBundle);
		}
		if (items != null) {
			items.add(resultBundle);
		}
	}
	
	/**
	 * Converts parmValue by parmType, compared case-insensitively. For example, type integer with
	 * value "42" stores 42, while "4x" is logged and nothing is stored. A boolean is true only for
	 * "true" in any case. A null type stores the raw string, and only when both name and value are
	 * present.
	 */
	public void putParam(String parmName, String parmValue, String parmType) throws SAXException {
		if ("string".equalsIgnoreCase(parmType)) {
		    // This is a string. Decode and apply it to the resultBundle
            try {
                // String values are URL-decoded as UTF-8, so "a%20b" is stored as "a b".
                resultBundle.putString(parmName, URLDecoder.decode(parmValue, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.error("ProfileGroupBundleSettingParser",
                        "Failed to decode string parameter, configuring with un-decoded String");
                resultBundle.putString(parmName, parmValue);
            }
        } else if ("boolean".equalsIgnoreCase(parmType)) {
			resultBundle.putBoolean(parmName, Boolean.valueOf(parmValue.toLowerCase()));
		} else if ("integer".equalsIgnoreCase(parmType)) {
			try {
				resultBundle.putInt(parmName, Integer.parseInt(parmValue));
			} catch (NumberFormatException e) {
				Logger.error("ProfileGroupBundleSettingParser", "could not convert profile setting "+ parmName + " with value \"" + parmValue + "\" to integer");
			}
		} else if ("bundle".equalsIgnoreCase(parmType)) {
			// The nested parser writes into resultBundle under parmName, so a nested bundle
			// becomes a child Bundle entry of this one.
			Xml.parse(parmValue, new BundleParser(parmName, resultBundle, listener));
		} else if ("bundle_array".equalsIgnoreCase(parmType)) {
			Xml.parse(parmValue, new BundleArrayParser(parmName, resultBundle, listener));
		} else if (parmType != null) {
		    // actual type is unknown, pass it to the listener
		    listener.applyParm(resultBundle, parmType, parmName, parmValue);
		} else if ( parmName != null && parmValue != null ){
			resultBundle.putString(parmName, parmValue);
		}
		
		// Cleared so that the name and type of one parm do not carry into the next.
		this.parmType = null;
        this.parmName = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inParm) {
			text += new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (bundleArrayDepth == 0) {
			// if both are 0, then we are reading our immediate children
			if (bundleDepth == 0) {
				if (localName.equalsIgnoreCase("parm")) {
					putParam(parmName, text, parmType);
					// Cleared after putParam so the closing parm tag itself is not appended to the
					// text below.
					inParm = false;
				} else if (localName.equalsIgnoreCase("bundle")) {
					// A bundle closing with both depths at 0 adds the result; bundles inside a
					// parm body are counted in bundleDepth and so do not reach here.
					addBundle();
				}
			} else {
				if (localName.equalsIgnoreCase("bundle")) {
					--bundleDepth;
				}
			}
		} else {
			if (localName.equalsIgnoreCase("bundle_array")) {
				--bundleArrayDepth;
			} else if (localName.equalsIgnoreCase("bundle")) {
				--bundleDepth;
			}

		}
		if (inParm) {
			text += "</" + localName + ">";
		}
	}

	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// A parm nested inside a parm body is treated as ordinary markup, because inParm is
		// already set.
		if (localName.equalsIgnoreCase("parm") && !inParm) {
			String value = attributes.getValue("value");
			String name = attributes.getValue("name");
			String type = attributes.getValue("type");
			if (value != null) {
				putParam(name, value, type);
			} else {
				inParm = true;
				parmName = name;
				parmType = type;
				// Body reading restarts empty, and characters are only collected while inParm is
				// true.
				text = "";
			}
		} else if (inParm) {
			if (localName.equalsIgnoreCase("bundle")) {
				++bundleDepth;
			} else if (localName.equalsIgnoreCase("bundle_array")) {
				++bundleArrayDepth;
			}
			// prepare to continue reading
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
		}
	}
}

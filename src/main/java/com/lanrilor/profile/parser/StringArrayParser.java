/*
 * Reads a small XML value made of string, integer and boolean elements into one Bundle key.
 * Strings inside an array element are collected and written as a String[] when the array closes.
 * Integer and boolean elements outside an array, and string elements after an array has closed,
 * are put directly under the key, each replacing the last.
 */
package com.lanrilor.profile.parser;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StringArrayParser extends DefaultHandler {
	private final String key;
	private List<String> stringList = Collections.emptyList();
	private LinkedList<Integer> integerList;
	private LinkedList<Boolean> booleanList;
	private final Bundle bundle;
	private String text;
	public StringArrayParser(String key, Bundle result) {
		this.key = key;
		this.bundle = result;
	}
	
	private void storeStringArray(List<String> list) {
		bundle.putStringArray(key, list.toArray(new String[list.size()]));
	}
	
	private void addInteger(int integer) {
		if (integerList != null) {
			integerList.add(integer);
		} else {
			bundle.putInt(key, integer);
		}
	}
	
	private void addBoolean(boolean bool) {
		if (booleanList != null) {
			booleanList.add(bool);
		} else {
			bundle.putBoolean(key, bool);
		}
	}
	
	private void addString(String stringV) {
		if (stringList != null) {
			stringList.add(stringV);
		} else {
			bundle.putString(key, stringV);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text += new String(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("array")) {
			storeStringArray(stringList);
			// Lists are nulled so later elements go straight into the bundle; only the string list
			// has been written at this point.
			stringList = null;
			booleanList = null;
			integerList = null;
		} else if (localName.equalsIgnoreCase("integer")){ 
			// Integer.parseInt throws NumberFormatException for text such as "12a", which ends the
			// parse.
			addInteger(Integer.parseInt(text));
		} else if (localName.equalsIgnoreCase("boolean")) {
			// True only for "true" in any case; anything else, including empty text, gives false.
			addBoolean(Boolean.parseBoolean(text));
		} else if (localName.equalsIgnoreCase("string")) {
			addString(text);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Text restarts at every start tag, so at a closing tag it holds what followed the latest
		// start tag, for example "7" for <integer>7</integer>.
		text = "";
		if (localName.equalsIgnoreCase("array")) {
			stringList = new LinkedList<String>();
			booleanList = new LinkedList<Boolean>();
			integerList = new LinkedList<Integer>();
		}
	}
}

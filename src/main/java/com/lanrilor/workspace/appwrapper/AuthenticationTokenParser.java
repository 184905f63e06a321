/*
 * Reads the token, user id, status, description and HMAC key from an XML authentication reply
 * using SAX callbacks. Call parse before the getters, which stay null until then. startElement
 * picks a target field by element name, ignoring case, and characters stores text into that field.
 * endElement switches to a neutral tag, so text outside the recognised elements is dropped. Fatal
 * parse errors propagate out of parse, and warnings are ignored.
 */
package com.lanrilor.workspace.appwrapper;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthenticationTokenParser extends DefaultHandler {

	public enum TAG {
		STATUS, DESC, TOKEN, USERID, PARENT ,HMAC
	};

	private final String xml;
	private String token;
	private String status;
	private String description;
	private String userId;
	private TAG currentTag;
	private String hmacKey;

	public AuthenticationTokenParser(String xml) {
		super();
		this.xml = xml;
	}
	
	public String getHmacKey() {
		return hmacKey;
	}

	public String getStatus() {
		return status;
	}

	public void parse() throws SAXException {

		if (xml == null) {
			// Fails fast here rather than inside the platform parser.
			throw new NullPointerException("The class xml message is null.");
		}

		Xml.parse(this.xml, this);

	}

	@Override
	public void startDocument() {
		System.out.println("Start document: ");

	}

	@Override
	public void endDocument() {

		System.out.println("End document: ");

	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		// no op
	}

	@Override
	public void endPrefixMapping(String prefix) {
		// no op
	}

	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attr) {

		// An unrecognised element leaves the current tag as is; after any endElement that is
		// PARENT, so its text is ignored.
		if (localName.equalsIgnoreCase("AWAuthenticationToken")) {
			currentTag = TAG.TOKEN;
		} else if (localName.equalsIgnoreCase("UserId")) {
			currentTag = TAG.USERID;
		} else if (localName.equalsIgnoreCase("Status")) {
			currentTag = TAG.STATUS;
		} else if (localName.equalsIgnoreCase("Description")) {
			currentTag = TAG.DESC;
		}
		else if (localName.equalsIgnoreCase("AWHMACKey")){
			currentTag=TAG.HMAC;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		switch (currentTag) {
		case TOKEN:
			// Each call replaces the field's value rather than appending to it.
			token = new String(ch, start, length);
			break;
		case DESC:
			description = new String(ch, start, length);
			break;
		case STATUS:
			status = new String(ch, start, length);
			break;
		case USERID:
			userId = new String(ch, start, length);
			break;
		case HMAC:
			hmacKey=new String(ch,start,length);
		default:
			// no op
			break;
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
		// no op
	}

	@Override
	public void endElement(String uri, String localName, String qname) {

		// Resetting on every closing tag keeps whitespace between elements from overwriting a
		// stored value.
		currentTag = TAG.PARENT;
	}

	@Override
	public void warning(SAXParseException spe) {
		// no op
	}

	@Override
	public void fatalError(SAXParseException spe) throws SAXException {
		// Rethrowing makes parse fail with the error instead of returning partly filled fields.
		throw spe;
	}

	@Override
	public String toString() {
		return "AuthenticationTokenParser [mAuthToken=" + token
				+ "mHmacKey="+hmacKey+", mStatus=" + status + ", mDescription=" + description
				+ ", mUserId=" + userId + ", mTag=" + currentTag + "]";
	}
}

/*
 * Parses an XML response with SAX and collects the text of the certificate, user id, status and
 * description elements into fields. The constructor only keeps the raw string, and get_AuthCert
 * returns null until parseXml has run. During the parse, startElement picks the field for the text
 * that follows by setting mTag, characters writes that text, and endElement resets mTag to PARENT
 * so that text between elements is dropped.
 */
package com.lanrilor.workspace.appwrapper;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * PARSER for Parsing http Response for Client Cert .
 * 
 * 
 */
public class ClientCertResponseParser extends DefaultHandler {

    // ===========================================================
    // Fields
    // ===========================================================
    public static enum TAG {
        /**
         * PARENT marks text that belongs to no tracked element, and characters ignores it through
         * its default branch.
         */
        STATUS, DESC, CERT, USERID, PARENT;
    }

    /**
     * Holds the element whose text is being read. It is null until the first tracked element
     * starts, and endElement sets it back to PARENT.
     */
    private TAG mTag;
    private final String xml;
    private String mAuthCert;
    private String mStatus;
    private String mDescription;
    private String mUserId;

    public String get_AuthCert() {
        return mAuthCert;
    }

    // ===========================================================
    // Constructors
    // ===========================================================

    public ClientCertResponseParser(String response) {
        this.xml = response;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public void parseXml() throws SAXException {
        if (xml == null) {
            throw new NullPointerException("The class xml message is null.");
        }
        // Runs the whole parse on the calling thread and calls back into this handler, so the
        // fields hold the results once it returns.
        Xml.parse(xml, this);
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
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Local names are matched ignoring case, so "status" and "STATUS" both select TAG.STATUS.
        // Any other element leaves mTag as it was.
        if (localName.equalsIgnoreCase("AWAuthenticationCertificate")) {
            mTag = TAG.CERT;
        } else if (localName.equalsIgnoreCase("UserId")) {
            mTag = TAG.USERID;
        } else if (localName.equalsIgnoreCase("Status")) {
            mTag = TAG.STATUS;
        } else if (localName.equalsIgnoreCase("Description")) {
            mTag = TAG.DESC;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        mTag = TAG.PARENT;
    }

    @Override
    public void characters(char[] ch, int start, int length) {

        switch (mTag) {
        case CERT:
            // The certificate is appended rather than assigned because SAX may deliver one
            // element's text across several characters calls: chunks "ab" and "cd" give "abcd".
            // The field is never reset, so parsing twice with the same instance appends to the
            // earlier result.
            mAuthCert = (mAuthCert != null ? mAuthCert : "") + new String(ch, start, length);
            break;
        case DESC:
            mDescription = new String(ch, start, length);
            break;
        case STATUS:
            mStatus = new String(ch, start, length);
            break;
        case USERID:
            mUserId = new String(ch, start, length);
            break;
        default:
            break;
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void warning(SAXParseException spe) {
    }

    @Override
    public void fatalError(SAXParseException spe) throws SAXException {
        // Rethrows the fatal parse error so it reaches the caller instead of being ignored as
        // warnings are.
        throw spe;
    }

    @Override
    public String toString() {
        return "ClientCertResponseParser [mAuthCert=" + mAuthCert + ", mStatus=" + mStatus + ", mDescription=" + mDescription + ", mUserId="
                + mUserId + ", mTag=" + mTag + "]";
    }

}

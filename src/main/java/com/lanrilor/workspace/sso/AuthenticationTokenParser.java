/*
 * Parses an XML authentication response with SAX and keeps the text of the token, user id, status,
 * description and HMAC key elements. Call parse() once after construction. Xml.parse then drives
 * startElement, characters and endElement, which share currentTag: startElement picks the field
 * the next text goes to, characters stores it, and endElement resets the tag so text between
 * elements is dropped. Element names are matched by local name, ignoring case. Only the token and
 * status have getters.
 */
package com.lanrilor.workspace.sso;

import android.util.Xml;

import com.lanrilor.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthenticationTokenParser extends DefaultHandler {

    private String hmacKey;

    /**
     * PARENT marks the position after any closing tag, and characters() ignores text while it is
     * set.
     */
    public enum TAG {
        STATUS, DESC, TOKEN, USERID, PARENT,HMAC
    }

    private TAG currentTag;

    private final String tokenXml;
    private String status;
    private String description;
    private String token;
    private String userId;

    public String getToken() {
        return token;
    }

    public String getStatus() {
        return status;
    }

    public AuthenticationTokenParser(String token){
        this.tokenXml = token;
    }

    public void parse() throws SAXException {
        // Fails fast with NullPointerException before a null string reaches the SAX parser.
        if (null == tokenXml) {
            throw new NullPointerException("The class xml message is null.");
        }
        Xml.parse(tokenXml, this);
    }

    @Override
    public void startDocument() {
        Logger.debug("Start document: ");
    }

    @Override
    public void endDocument() {
        Logger.error("End document: ");
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void startElement(String uri, String localName, String qname,
                             Attributes attr) {
        // Names not listed here leave currentTag as it was. After a closing tag that is PARENT, so
        // the text is dropped. Inside an open known element, an unknown child's text goes to that
        // element's field.
        if (localName.equalsIgnoreCase("AWAuthenticationToken")) {
            currentTag = TAG.TOKEN;
        } else if (localName.equalsIgnoreCase("UserId")) {
            currentTag = TAG.USERID;
        } else if (localName.equalsIgnoreCase("Status")) {
            currentTag = TAG.STATUS;
        } else if (localName.equalsIgnoreCase("Description")) {
            currentTag = TAG.DESC;
        }  else if (localName.equalsIgnoreCase("AWHMACKey")) {
            currentTag = TAG.HMAC;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // Each call replaces the field rather than appending to it, so the value kept is the last
        // chunk delivered for the element.
        switch (currentTag) {
            case STATUS:
                status = new String(ch, start, length);
                break;
            case USERID:
                userId = new String(ch, start, length);
                break;
            case TOKEN:
                token = new String(ch, start, length);
                break;
            case DESC:
                description = new String(ch, start, length);
                break;
            case HMAC:
                hmacKey = new String(ch, start, length);
                break;
            default:
        }
    }

    @Override
    public void ignorableWhitespace(char ch[], int start, int length) {
    }

    @Override
    public void endElement(String uri, String localName, String qname) {
        // Reset on every closing tag so whitespace and text between sibling elements is not
        // written into the field of the element just closed.
        currentTag = TAG.PARENT;
    }

    @Override
    public void warning(SAXParseException spe) {
    }

    @Override
    public void fatalError(SAXParseException spe) throws SAXException {
        // Rethrowing makes parse() stop with this exception instead of continuing, while warnings
        // are dropped.
        throw spe;
    }

    @Override
    public String toString() {
        // Lists every parsed field and the current tag. The user id, description and HMAC key can
        // be read only through this string.
        final StringBuilder builder = new StringBuilder();
        builder.append("AuthenticationTokenParser [mAuthToken=");
        builder.append(token);
        builder.append("mHmacKey=");
        builder.append(hmacKey);
        builder.append(", mStatus=");
        builder.append(status);
        builder.append(", mDescription=");
        builder.append(description);
        builder.append(", mUserId=");
        builder.append(userId);
        builder.append(", mTag=");
        builder.append(currentTag);
        builder.append("]");
        return builder.toString();
    }

}

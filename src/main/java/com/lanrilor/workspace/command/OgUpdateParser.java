package com.lanrilor.workspace.command;

import android.util.Xml;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the params of an UPDATE_OG command: the new organization group code and user name, each
 * the text of its element (GroupCode, UserName; names matched without case).
 */
public class OgUpdateParser extends DefaultHandler
{
    private final String xml;
    private final StringBuilder textBuffer = new StringBuilder();
    private String groupCode;
    private String userName;

    public OgUpdateParser(String params)
    {
        xml = params;
    }

    public void parse() throws SAXException
    {
        Xml.parse(xml, this);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if (localName.equalsIgnoreCase("GroupCode"))
        {
            groupCode = textBuffer.toString().trim();
        }
        else if (localName.equalsIgnoreCase("UserName"))
        {
            userName = textBuffer.toString().trim();
        }
        textBuffer.setLength(0);
    }

    public String getGroupCode()
    {
        return groupCode;
    }

    public String getUserName()
    {
        return userName;
    }
}

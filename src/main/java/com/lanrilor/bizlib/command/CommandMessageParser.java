package com.lanrilor.bizlib.command;

import android.util.Xml;

import com.lanrilor.util.Logger;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation parser for the command servlet message.
 */
public class CommandMessageParser extends DefaultHandler
{  	
    /**
     * Holds the string representation for the Command ID of the given server xml message.
     */
    public String commandId;
    
    /**
     * Holds the command type integer value of the given server xml message.
     */
    public CommandType commandType = null;

    /**
     * Holds the command target value of the given server xml message.
     */
    public int target = 0;

    /**
     * Holds a memory representation of the xml server message.
     */
    private final String xml;

    /**
     * Stores the characters retrieved through the characters callback
     */
    private final StringBuilder textBuffer = new StringBuilder();

    /**
     * The message is only stored; nothing is read until parse is called.
     */
    public CommandMessageParser(String message)
    {
		xml = message;
	}

	private void parseId(String content)
    {
    	commandId = content.trim();    	
    }

    private void parseType(String content)
    {
    	// A non-numeric type is not caught here, so NumberFormatException propagates out of parse.
    	commandType = CommandType.Convert(Integer.parseInt(content.trim()));
    }

    private void parseTarget(String content)
    {
        // A bad target is logged and the field keeps its previous value, 0 by default.
        try {target = Integer.parseInt(content.trim());}
        catch (NumberFormatException exception)
        {Logger.error("CommandMessageParser", "Target sent in command is not a valid value!");}
    }
    
    /**
     * Parses the xml message into the fields of this parser.
     */
    public void parse() throws SAXException
    {
    	// Since the Android library is used in this project then this implementation is used
    	// for the parse function.
    	if(xml == null)
    	{
    		throw new NullPointerException("The class xml message is null.");
    	}
    	
    	Xml.parse(xml, this);
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text may arrive in several chunks, so it is accumulated until the element ends.
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement (String nameSpaceUri, String localName, String qName) throws SAXException
    {
    	super.endElement(nameSpaceUri, localName, qName);
        // Matches the local name case-insensitively; only id, type and target are read.
        if(localName.equalsIgnoreCase("id"))
        {
        	parseId(textBuffer.toString());
        }
        else if(localName.equalsIgnoreCase("type"))
        {
            // Only the first type element counts; later ones are ignored.
            if(commandType == null )
            {
                parseType(textBuffer.toString());
            }
        }
        else if(localName.equalsIgnoreCase("target"))
        {
            parseTarget(textBuffer.toString());
        }
        // Cleared at every end tag, so each element sees only the text since the previous end tag.
        textBuffer.setLength(0);  //reset the length to 0
        textBuffer.trimToSize();
    }
}

/*
 * Walks a wap-provisioningdoc XML string with SAX and reports what it finds through four abstract
 * callbacks: the document itself, each characteristic with a non-blank uuid and type, each parm
 * and each area id. A parm is reported against the uuid of the most recent characteristic. It is
 * reported at once from its value attribute, or, when that attribute is absent, after its body has
 * been gathered as text with nested markup rebuilt. Depth counters for bundle and bundle_array
 * keep a parm inside a nested bundle from ending the outer parm.
 */
package com.lanrilor.profile.parser;

import android.util.Xml;

import com.lanrilor.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses provisioning docs
 */
abstract public class ProvisioningDocParser extends DefaultHandler {
	private final String xml;
	private boolean inProvisioningDoc = false;
	private String text;
	/**
	 * True while the body of a parm without a value attribute is being gathered; characters are
	 * kept only then.
	 */
	private boolean inCharacteristic;
	private String parmName;
	private String parmType;
	protected String profileId;
	/**
	 * Uuid attribute of the latest characteristic, stored even when null or blank; parms are
	 * ignored while it is null.
	 */
	private String characteristicUuid;
	/**
	 * Set when areaIds opens and only ever set to true, so every later uuid element is reported to
	 * onAreaId.
	 */
	private boolean inAreaIds = false;
	
	private int bundleDepth = 0;
	private int bundleArrayDepth = 0;

	public ProvisioningDocParser(String xml) {
		this.xml = xml;
	}
	
	abstract protected void onCharacteristic(String id, String type, String profileUuid, String target);
	abstract protected void onAreaId(String value);
	abstract protected void onProvisioningDoc(String id, String name, String allowRemoval, String removalPassword, String allowPersist);
	abstract protected void onParm(String characteristicId, String name, String value, String xsi);
	
	/**
	 * Call parse, this is the entry point.
	 * @throws SAXException
	 */
	public void parse() throws SAXException {
		// Fails with NullPointerException before any callback runs.
		if (xml == null) {
			throw new NullPointerException("The class xml message is null.");
		}
		Xml.parse(xml, this);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inCharacteristic) {
			text += new String(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("parm") && bundleDepth == 0 && bundleArrayDepth == 0) {
			if (inCharacteristic) {
				// The gathered text is the parm body, for example "<bundle><parm
				// ...></parm></bundle>" for a nested bundle, which later parsers read again as
				// XML.
				onParm(characteristicUuid, parmName, text, parmType);
			}
			inCharacteristic = false;
		} else if (localName.equalsIgnoreCase("bundle_array")) {
			bundleArrayDepth--;
			text += "</" + localName + ">";
		} else if (localName.equalsIgnoreCase("bundle")) {
			bundleDepth--;
			text += "</" + localName + ">";
		} else if (inCharacteristic) {
			text += "</" + localName + ">";
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("wap-provisioningdoc")) {
			profileId = attributes.getValue("id");
			inProvisioningDoc = true;
			onProvisioningDoc(profileId, attributes.getValue("name"),
				attributes.getValue("allowRemoval"),
				attributes.getValue("removalPassword"),
				attributes.getValue("allowPersist")
			);
		} else if (localName.equalsIgnoreCase("characteristic") && inProvisioningDoc) {
			String uuid = attributes.getValue("uuid");
			characteristicUuid = uuid;
			String type = attributes.getValue("type");
			// A characteristic missing a uuid or type is not reported, but its uuid is still the
			// one that later parms are matched to.
			if (uuid != null && uuid.trim().length() != 0
				&& type != null && type.trim().length() != 0) {
					onCharacteristic(
						uuid,
						type,
						profileId,
						attributes.getValue("target")
					);
			}
		} else if (localName.equalsIgnoreCase("bundle_array")) {
			// Bundle and bundle_array tags are appended to the text whether or not a parm body is
			// being gathered, and without their attributes.
			bundleArrayDepth++;
			text += "<" + localName + ">";
		} else if (localName.equalsIgnoreCase("bundle")) {
			bundleDepth++;
			text += "<" + localName + ">";
		} else if (localName.equalsIgnoreCase("parm") && characteristicUuid != null && bundleDepth == 0 && bundleArrayDepth == 0) {
			String value = attributes.getValue("value");
			String name = attributes.getValue("name");
			String type = attributes.getValue("type");
			if (value != null) {
				onParm(characteristicUuid, name, value, type);
			} else {
				// prepare to continue reading
				inCharacteristic = true;
				text = "";
				parmName = name;
				parmType = type;
			}
		} else if (localName.equalsIgnoreCase("areaIds") && inProvisioningDoc) {
			inAreaIds = true;
		} else if (localName.equalsIgnoreCase("uuid") && inAreaIds) {
			String value = attributes.getValue("value");
			onAreaId(value);
		} else if (localName.equalsIgnoreCase("InvalidCustomPayload")) {
			// An InvalidCustomPayload element anywhere stops the whole parse with
			// SAXNotSupportedException.
			Logger.verbose("AbstractProfileParser", "Received an invalid custom paylaod. Throwing SAXNotSupported exception.");
			throw new SAXNotSupportedException("Received an invalid custom payload.");
		}
		
		else if (inCharacteristic) {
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

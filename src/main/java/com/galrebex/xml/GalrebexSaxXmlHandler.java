/*
 * Builds a tree of option, element and node objects, plus a string map from a resinfo section, out
 * of SAX events. Element names are lowercased before matching. Text from characters collects in
 * one shared builder and is used when a property or a resinfo child closes. With a non-null
 * Handler, the closed resinfo map and each closed option are posted as messages, and parsing
 * pauses up to a second after each option. Without a Handler, options are collected, and
 * endDocument puts resInfo at index 0 and the option list at index 1 of the result.
 */
package com.galrebex.xml;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class GalrebexSaxXmlHandler extends DefaultHandler {

	public String RES_INFO = "resinfo";
	public String BASE_INFO = "baseinfo";
	public String OPTION = "option";
	public String ELEMENT = "element";
	public String NODE = "node";
	public String TEXT = "#text";
	public String MSG = "msg";
	public int UPDATE_UI = 1000;
	public int RESULT_RES_INFO = UPDATE_UI + 1;

	/**
	 * Filled only by endDocument, and only when no Handler was given.
	 */
	private List<Object> result = new ArrayList<Object>();
	private HashMap<String, String> resInfo = null;
	private List<GalrebexXmlOption> options = null;
	private GalrebexXmlOption currentOption = null;
	private GalrebexXmlElement currentElement = null;
	private GalrebexXmlNode currentNode = null;
	private HashMap<String, GalrebexXmlProperty> currentMap = null;
	private GalrebexXmlProperty currentProperty = null;
	private Handler handler;

	public GalrebexSaxXmlHandler(Handler handler) {
		this.handler = handler;
	}

	public List<Object> getResult() {
		return result;
	}

	/**
	 * Keys are local names, so a later attribute with the same local name replaces an earlier one.
	 */
	private HashMap<String, String> attrToHashMap(Attributes attributes) {
		HashMap<String, String> attr = null;
		if (attributes == null) {
			attr = null;
		} else {
			attr = new HashMap<String, String>();
			int count = attributes.getLength();
			for (int i = 0; i < count; i++) {
				attr.put(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
		return attr;
	}

	/**
	 * Cleared only after a property or resinfo child is stored, so all text read since the last
	 * clear, including whitespace between tags, goes into the next stored value before trimming.
	 */
	private StringBuilder builder;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		options = new ArrayList<GalrebexXmlOption>();
		builder = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String name = localName.toLowerCase();
		if (name.equals(RES_INFO)) {
			resInfo = new HashMap<String, String>();
		} else if (name.equals(OPTION)) {
			currentOption = new GalrebexXmlOption();
			currentOption.setAttributes(attrToHashMap(attributes));
		} else if (name.equals(ELEMENT)) {
			currentElement = new GalrebexXmlElement();
			currentElement.setAttributes(attrToHashMap(attributes));
		} else if (name.equals(NODE)) {
			currentNode = new GalrebexXmlNode();
			currentNode.setAttributes(attrToHashMap(attributes));

			// While this map is non-null, any unrecognised tag is treated as a property of the
			// current node.
			currentMap = new HashMap<String, GalrebexXmlProperty>();
		} else if (name.equals(TEXT) || name.equals(MSG)) {

		} else if (currentMap != null) {
			// The #text and msg tags are skipped by the branch above, even inside a node.
			currentProperty = new GalrebexXmlProperty();
			currentProperty.setAttributes(attrToHashMap(attributes));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		String name = localName.toLowerCase();
		if (name.equals(RES_INFO)) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.obj = resInfo;
				// Consumers tell the two message kinds apart by what: 1001 for this resinfo map,
				// 1000 for a finished option.
				msg.what = RESULT_RES_INFO;
				msg.sendToTarget();
			}
		} else if (name.equals(OPTION)) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.obj = currentOption;
				msg.what = UPDATE_UI;
				msg.sendToTarget();

				// give the UI thread time to consume the option before parsing on
				synchronized (handler) {
					try {
						// Waits up to 1000 ms; a notify on the same handler object ends the wait
						// early, and an interrupt just lets parsing continue.
						handler.wait(1000);
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			} else {
				options.add(currentOption);
			}
		} else if (name.equals(ELEMENT)) {
			// Requires an enclosing option; otherwise currentOption is still null here.
			currentOption.getElements().add(currentElement);
		} else if (name.equals(NODE)) {
			currentNode.setData(currentMap);
			currentElement.getNodes().add(currentNode);
			// Clearing the map ends property capture, so later unknown tags fall to the resInfo
			// branch once resInfo exists.
			currentMap = null;
		} else if (name.equals(TEXT) || name.equals(MSG)) {

		} else if (currentMap != null) {
			// For example, <title>  Hi </title> inside a node stores key "title" with text "Hi"; a
			// repeated key in the same node replaces the earlier property.
			currentProperty.setText(builder.toString().trim());
			currentMap.put(name, currentProperty);
			builder.setLength(0);
		} else if (resInfo != null) {
			// resInfo is never reset, so every unknown tag outside a node after the resinfo start
			// lands here, e.g. <code>0</code> gives "code" to "0".
			resInfo.put(name, builder.toString().trim());
			builder.setLength(0);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if (handler == null) {
			// Index 0 is null if no resinfo tag appeared.
			result.add(0, resInfo);
			result.add(1, options);
		}
	}
}

/*
 * Holds an option's attributes and its elements. The element list is final and filled through
 * getElements; attributes stays null until setAttributes.
 */
package com.galrebex.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 结果文档中的一个 option: 属性(styleid, header, icon ...)和它的 element 列表。
 */
public final class GalrebexXmlOption {

	private HashMap<String, String> attributes;
	private final List<GalrebexXmlElement> elements = new ArrayList<GalrebexXmlElement>();

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public List<GalrebexXmlElement> getElements() {
		return elements;
	}
}

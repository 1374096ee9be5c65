/*
 * Holds one element's attributes and its nodes. The node list is created once and never replaced,
 * so callers add nodes through getNodes.
 */
package com.galrebex.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * option 下的一个 element: 属性和它的 node 列表。
 */
public final class GalrebexXmlElement {

	private HashMap<String, String> attributes;
	private final List<GalrebexXmlNode> nodes = new ArrayList<GalrebexXmlNode>();

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public List<GalrebexXmlNode> getNodes() {
		return nodes;
	}
}

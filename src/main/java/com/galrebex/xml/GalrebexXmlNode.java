/*
 * Holds a node's attributes and a map from child tag name to property. data starts as an empty
 * map, so getData returns null only after setData(null); attributes stays null until set.
 */
package com.galrebex.xml;

import java.util.HashMap;

/**
 * element 下的一个 node: 属性(styleid)和子标签名到内容的映射(name, url, image ...)。
 */
public final class GalrebexXmlNode {

	private HashMap<String, String> attributes;
	private HashMap<String, GalrebexXmlProperty> data = new HashMap<String, GalrebexXmlProperty>();

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public HashMap<String, GalrebexXmlProperty> getData() {
		return data;
	}

	public void setData(HashMap<String, GalrebexXmlProperty> data) {
		this.data = data;
	}
}

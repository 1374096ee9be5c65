/*
 * Holds one child tag's attributes and text. text stays null until setText, and the binders show
 * nothing for null.
 */
package com.galrebex.xml;

import java.util.HashMap;

/**
 * node 的一个子标签: 属性和去掉首尾空白的文字。
 */
public final class GalrebexXmlProperty {

	private HashMap<String, String> attributes;
	private String text;

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}

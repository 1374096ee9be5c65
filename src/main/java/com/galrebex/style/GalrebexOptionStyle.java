/*
 * Immutable style for one option: its layout, its display type, and the id of the view in that
 * layout that receives nodes, with 0 where none is used.
 */
package com.galrebex.style;

/**
 * 选项样式: 模板布局、显示方式(0 列表, 1 按钮, 2 网页)和模板中放节点的容器。
 */
public final class GalrebexOptionStyle {

	private final int template;
	private final int type;
	private final int container;

	public GalrebexOptionStyle(int template, int type, int container) {
		this.template = template;
		this.type = type;
		this.container = container;
	}

	public int getTemplate() {
		return template;
	}

	public int getType() {
		return type;
	}

	public int getContainer() {
		return container;
	}
}

/*
 * Immutable style for one node: the template layout, the data keys (from) and the view ids (to)
 * they fill, matched by index, and the click type that TemplateBinder reads.
 */
package com.galrebex.style;

/**
 * 节点样式: 模板布局,节点数据名(from)填到模板中的哪些控件(to),以及类型(0 只显示, 1 点击打开 url)。
 */
public final class GalrebexNodeStyle {

	private final int template;
	/**
	 * from[i] fills view to[i]; the binders stop at the shorter array.
	 */
	private final String[] from;
	private final int[] to;
	private final int type;

	public GalrebexNodeStyle(int template, String[] from, int[] to, int type) {
		this.template = template;
		this.from = from;
		this.to = to;
		this.type = type;
	}

	public int getTemplate() {
		return template;
	}

	public String[] getFrom() {
		return from;
	}

	public int[] getTo() {
		return to;
	}

	public int getType() {
		return type;
	}
}

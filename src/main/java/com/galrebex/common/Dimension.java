/*
 * Immutable pair of pixel width and height, set once in the constructor and read through the
 * getters.
 */
package com.galrebex.common;

/**
 * 图片尺寸（像素）
 */
public final class Dimension {
	private final int width;
	private final int height;

	public Dimension(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

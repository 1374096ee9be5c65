/*
 * Static lookup tables from the styleid and icon names in the server's result document to local
 * layouts and drawables. setAllStyles fills them and must run before any lookup; until then each
 * map is empty and get returns null. The maps are public, mutable and shared by the whole app.
 */
package com.galrebex.style;

import com.galrebex.ctmusic.R;

import java.util.HashMap;

/**
 * 服务器结果文档中 styleid 与 icon 名到本地布局和图片的对照表。
 */
public final class GalrebexStyle {

	public static HashMap<String, GalrebexOptionStyle> optionStyle = new HashMap<String, GalrebexOptionStyle>();
	public static HashMap<String, GalrebexNodeStyle> nodeStyle = new HashMap<String, GalrebexNodeStyle>();
	public static HashMap<String, Integer> icons = new HashMap<String, Integer>();

	/**
	 * synchronized serialises callers of this method. A repeated call rewrites the same keys with
	 * equal values.
	 */
	public static synchronized void setAllStyles() {
		// 选项: 1 点一行收起/展开其余各行的列表, 11 点标题栏折叠的列表, 2 按钮(显示拍摄的图片), 10 网页, 100 无匹配结果页
		optionStyle.put("1", new GalrebexOptionStyle(R.layout.option_template_1, 0, R.id.result_view));
		optionStyle.put("11", new GalrebexOptionStyle(R.layout.option_template_11, 0, R.id.result_view));
		// Button and web styles lay out no nodes, so their container id is 0.
		optionStyle.put("2", new GalrebexOptionStyle(R.layout.option_template_2, 1, 0));
		optionStyle.put("10", new GalrebexOptionStyle(R.layout.option_template_10, 2, 0));
		optionStyle.put("100", new GalrebexOptionStyle(R.layout.item_template_10, 0, R.id.item_template_10));

		// 节点: 相近的商品(图片、名称、说明),链接(名称);点击打开 url(列表 1 中点击改为收起/展开)
		nodeStyle.put("imusic_recommend_products1", new GalrebexNodeStyle(R.layout.item_template_imusic_recommend_products1,
				new String[] { "image", "name", "label" }, new int[] { R.id.image, R.id.name, R.id.label }, 1));
		nodeStyle.put("imusic_link1", new GalrebexNodeStyle(R.layout.item_template_imusic_link1,
				new String[] { "name" }, new int[] { R.id.name }, 1));

		icons.put("imusic", R.drawable.icon_imusic);
		icons.put("imusic1", R.drawable.icon_imusic1);
		icons.put("camera", R.drawable.camera);
	}
}

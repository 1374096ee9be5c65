/*
 * Adapter for the about screen's list: one row per WeiboBean, inflated from about_listview and
 * reused through convertView. The row whose id is "1" shows versionName and hides the arrow; every
 * other row hides the version text and shows the arrow.
 */
package com.galrebex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.ctmusic.R;
import com.galrebex.weibo.model.WeiboBean;

import java.util.List;

/**
 * 关于页的行：文字取 WeiboBean.getWeiboStr()；id 为 "1" 的版本行在右边显示版本号，其他行显示箭头。
 */
public class AboutListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<WeiboBean> list;
	private ListView listView;
	private String versionName;

	public AboutListAdapter(Context context, List<WeiboBean> list, ListView listView, String versionName) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.listView = listView;
		this.versionName = versionName;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position doubles as the row id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated with listView for layout params but not attached, because the
		// ListView adds it itself.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.about_listview, listView, false);
		}
		WeiboBean bean = list.get(position);
		((TextView) convertView.findViewById(R.id.suggest_str)).setText(bean.getWeiboStr());
		// Rows are recycled, so text and both visibilities are set on every call. Otherwise a
		// reused version row could show the version on another row.
		boolean versionRow = "1".equals(bean.getId());
		TextView version = (TextView) convertView.findViewById(R.id.version_text);
		version.setText(versionRow ? versionName : "");
		version.setVisibility(versionRow ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.right_coin).setVisibility(versionRow ? View.GONE : View.VISIBLE);
		return convertView;
	}
}

/*
 * Maps the two rows of WeiboDatabase's table to Weibo objects and back. fetchWeibos reads every
 * row ordered by _id, and fetchWeiboBeans builds the list rows from it in a fixed order.
 * updateWeibo writes one object's four auth columns back by id. Every call goes through the shared
 * helper, and nothing here inserts or deletes a row.
 */
package com.galrebex.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrebex.ctmusic.R;
import com.galrebex.data.Weibo;
import com.galrebex.db.WeiboDatabase;
import com.galrebex.weibo.model.WeiboBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 读写微博帐号。
 */
public class WeiboDao {

	private final Context context;
	private final WeiboDatabase database;

	public WeiboDao(Context context) {
		this.context = context;
		database = WeiboDatabase.getInstance(context);
	}

	/**
	 * @return 两个帐号：下标 0 为新浪，下标 1 为腾讯
	 */
	public List<Weibo> fetchWeibos() {
		List<Weibo> weibos = new ArrayList<Weibo>();
		SQLiteDatabase db = database.getReadableDatabase();
		// ORDER BY _id makes the list order follow the ids written when the table was created,
		// which fetchWeiboBeans and its callers index by.
		Cursor cursor = db.rawQuery("SELECT _id, token, expires_in, refresh_token, openid FROM "
				+ WeiboDatabase.TABLE + " ORDER BY _id", null);
		try {
			while (cursor.moveToNext()) {
				Weibo weibo = new Weibo();
				weibo.setId(cursor.getInt(0));
				weibo.setToken(cursor.getString(1));
				weibo.setExpires_in(cursor.getString(2));
				weibo.setRefresh_token(cursor.getString(3));
				weibo.setOpenid(cursor.getString(4));
				weibos.add(weibo);
			}
		} finally {
			// Closing in finally frees the cursor even if reading a row throws.
			cursor.close();
		}
		return weibos;
	}

	/**
	 * @return 分享、设置列表的两行：腾讯（id "1"）在前，新浪（id "2"）在后；已绑定的帐号 weiboIcon 为 "1"
	 */
	public List<WeiboBean> fetchWeiboBeans() {
		List<Weibo> weibos = fetchWeibos();
		List<WeiboBean> beans = new ArrayList<WeiboBean>();
		// weibos.get(1) is the Tencent row and get(0) is Sina, so the list order and the account
		// order are swapped here.
		beans.add(bean("1", R.string.setting_tencent_weibo, weibos.get(1)));
		beans.add(bean("2", R.string.setting_sina_weibo, weibos.get(0)));
		return beans;
	}

	private WeiboBean bean(String id, int name, Weibo weibo) {
		WeiboBean bean = new WeiboBean();
		bean.setId(id);
		bean.setWeiboStr(context.getString(name));
		bean.setWeiboIcon(weibo.isBound() ? "1" : "0");
		return bean;
	}

	public void updateWeibo(Weibo weibo) {
		SQLiteDatabase db = database.getWritableDatabase();
		// Bound arguments let nulls through, so an unbound account is stored as four NULL columns.
		// An id with no matching row updates nothing.
		db.execSQL("UPDATE " + WeiboDatabase.TABLE
				+ " SET token = ?, expires_in = ?, refresh_token = ?, openid = ? WHERE _id = ?",
				new Object[] { weibo.getToken(), weibo.getExpires_in(),
						weibo.getRefresh_token(), weibo.getOpenid(), weibo.getId() });
	}
}

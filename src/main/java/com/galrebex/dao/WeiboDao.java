package com.galrebex.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrebex.data.Weibo;
import com.galrebex.db.WeiboDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 读写微博帐号。
 */
public class WeiboDao {

	private final WeiboDatabase database;

	public WeiboDao(Context context) {
		database = WeiboDatabase.getInstance(context);
	}

	/**
	 * @return 两个帐号：下标 0 为新浪，下标 1 为腾讯
	 */
	public List<Weibo> fetchWeibos() {
		List<Weibo> weibos = new ArrayList<Weibo>();
		SQLiteDatabase db = database.getReadableDatabase();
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
			cursor.close();
		}
		return weibos;
	}

	public void updateWeibo(Weibo weibo) {
		SQLiteDatabase db = database.getWritableDatabase();
		db.execSQL("UPDATE " + WeiboDatabase.TABLE
				+ " SET token = ?, expires_in = ?, refresh_token = ?, openid = ? WHERE _id = ?",
				new Object[] { weibo.getToken(), weibo.getExpires_in(),
						weibo.getRefresh_token(), weibo.getOpenid(), weibo.getId() });
	}
}

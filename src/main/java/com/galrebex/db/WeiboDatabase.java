/*
 * Opens weibo.db through one shared helper, created lazily from the application context so it
 * outlives any Activity that asked for it. onCreate fixes the two rows. close drops the shared
 * instance so the next getInstance call builds a new helper.
 */
package com.galrebex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrebex.data.Weibo;

/**
 * 保存新浪和腾讯微博帐号的数据库，整个应用共用一个实例。
 * 建库时写入两行（新浪 id 1，腾讯 id 2），之后只更新，不增删。
 */
public final class WeiboDatabase extends SQLiteOpenHelper {

	public static final String TABLE = "weibo";
	private static final String NAME = "weibo.db";
	private static final int VERSION = 1;

	private static WeiboDatabase instance;

	private WeiboDatabase(Context context) {
		super(context, NAME, null, VERSION);
	}

	public static synchronized WeiboDatabase getInstance(Context context) {
		if (instance == null) {
			// Using the application context keeps the first caller's Activity out of this static
			// field.
			instance = new WeiboDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, token TEXT,"
				+ " expires_in TEXT, refresh_token TEXT, openid TEXT)");
		ContentValues values = new ContentValues();
		values.put("_id", Weibo.SINA);
		// values holds only _id, so each row starts with null auth columns, which means unbound.
		// Reusing values for the second insert only replaces _id.
		db.insert(TABLE, null, values);
		values.put("_id", Weibo.TENCENT);
		db.insert(TABLE, null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		super.close();
		// Locks the class, the same lock that static synchronized getInstance uses, so clearing
		// cannot interleave with creation. The instance check avoids clearing a newer helper.
		synchronized (WeiboDatabase.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}

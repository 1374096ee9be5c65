/*
 * Keeps a per-user history of image files in the "image" table of the same database file, with
 * each row identified by a file path. Reads filter on the username from User.getUsername, and both
 * insert methods stamp that username as owner. Updates and deletes match by path alone, regardless
 * of owner, and the delete methods also remove the file at that path from disk. As in Configure,
 * each call opens and closes its own connection and turns exceptions into a null list or a false
 * result.
 */
package com.galrebex.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galrebex.common.Common;
import com.galrebex.ctmusic.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Image {
	public static final int DEFAULT_IMAGE_ID = R.drawable.default_img;
	public static final String PATH = "path";
	public static final String NAME = "name";
	public static final String CREATE_TIME = "createtime";
	public static final String URL = "url";
	public static final String SEARCH_TIME = "searchtime";
	public static final String OWNER = "owner";
	/**
	 * Unlike the other fields it is not final, so every method uses whatever table name it holds
	 * at call time.
	 */
	public static String IMG_TABLE = "image";

	/**
	 * The owner is read once before the query. String.valueOf turns a null username into the text
	 * "null", so only rows whose owner is that text would match.
	 */
	public static List<HashMap<String, String>> getAllImages() {
		String owner = User.getUsername();
		List<HashMap<String, String>> listRecord = null;
		SQLiteDatabase mSQLDBDatabase = null;
		Cursor mCursor = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB,
					null, SQLiteDatabase.OPEN_READONLY);
			// Newest first by the stored createtime value; the map keys mirror the column
			// constants.
			mCursor = mSQLDBDatabase.query(IMG_TABLE,
					new String[] { PATH, NAME, CREATE_TIME, URL },
					String.format("owner=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(owner))),
					null, null, null, "createtime desc");
			// Created only after the query returns, so an open or query failure yields null while
			// no matching rows yields an empty list.
			listRecord = new ArrayList<HashMap<String,String>>();
			if (mCursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
	                map.put(PATH, mCursor.getString(0));
	                map.put(NAME, mCursor.getString(1));
					map.put(CREATE_TIME, mCursor.getString(2));
					map.put(URL, mCursor.getString(3));
	                listRecord.add(map);
				} while (mCursor.moveToNext());
			}  
		} catch (Exception e) {
		} finally {
			if (mCursor != null)
				mCursor.close();
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return listRecord;
	}

	/**
	 * Writes the owner into the caller's ContentValues, replacing any owner already in it.
	 */
	public static boolean insert(ContentValues values) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		values.put(OWNER, User.getUsername());
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.insert(IMG_TABLE, null, values);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * The path is not checked for an existing row, so one path can appear twice; update and delete
	 * then act on every such row.
	 */
	public static boolean insert(String path, String name, String time, String url) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		ContentValues values = new ContentValues();
		values.put(PATH, path);
		values.put(NAME, name);
		values.put(CREATE_TIME, time);
		values.put(URL, url);
		values.put(OWNER, User.getUsername());
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.insert(IMG_TABLE, null, values);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	public static boolean update(String path, ContentValues values) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.update(IMG_TABLE, values,
					String.format("path=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(path))), null);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * path is written back with the value it is matched by, so it stays the same; name and url are
	 * replaced, while createtime and owner are left as they were.
	 */
	public static boolean update(String path, String name, String url) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		ContentValues values = new ContentValues();
        values.put(PATH, path);
        values.put(NAME, name);
        values.put(URL, url);
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.update(IMG_TABLE, values,
					String.format("path=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(path))), null);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * One connection serves the whole list. For each path, the row is deleted before the file. An
	 * exception stops the loop and returns false, but rows and files removed earlier stay removed
	 * because no transaction is used.
	 */
	public static boolean deleteHistory(List<String> listRecordPath) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			for (int i = 0; i < listRecordPath.size(); i++) {
				String path = listRecordPath.get(i);
				mSQLDBDatabase.delete(IMG_TABLE,
						String.format("path=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(path))), null);
				File f = new File(path);
				if (f != null && f.exists()) 
					f.delete();
			}
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * The row is removed first, so a file that cannot be deleted leaves no table entry pointing at
	 * it.
	 */
	public static boolean deleteOneHistory(String path) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.delete(IMG_TABLE,
					String.format("path=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(path))), null);
			File f = new File(path);
			if (f != null && f.exists()) 
				f.delete();
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * Takes maps shaped like those from getAllImages and uses only their PATH entry. Only the
	 * listed paths are removed, not every row in the table.
	 */
	public static boolean deleteAllHistory(List<HashMap<String, String>> listRecord) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			for (int i = 0; i < listRecord.size(); i++) {
				String path = listRecord.get(i).get(PATH);
				mSQLDBDatabase.delete(IMG_TABLE,
						String.format("path=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(path))), null);
				File f = new File(path);
				if (f != null && f.exists()) 
					f.delete();
			}
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}
}

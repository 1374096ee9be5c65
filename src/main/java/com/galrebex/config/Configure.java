/*
 * Stores and reads key/value settings in the "config" table of the SQLite file at
 * Common.CONFIG_DB, and compares a server version string with the built-in VERSION. Each method
 * opens its own connection, runs one query or write, and closes it in a finally block, so no
 * connection is shared between calls. Failures are swallowed: readers return null and writers
 * return false. insertOrUpdate picks update or insert by first reading the key through get, and
 * the fixed-key getters such as getImgDir and isSaveMode are thin wrappers over get.
 */
package com.galrebex.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galrebex.common.Common;

import java.util.HashMap;

public final class Configure {
	public static final String VERSION = "2.43.5";
	public static final String IGNORE_POP_DIALOG = "ignore_pop_dialog";
	public static final String UPDATE_IGNORE_POP_DIALOG = "update_ignore_pop_dialog";
	public static final String PRO_CH = "030310";
	public static final String IMG_DIR = "img_dir";	
	public static final String CLIENT_ID = "client_id";
	public static final String SESSID = "sessid";
	public static final String SYSTEM_ADDR = "systemAddr";
	/**
	 * Boolean settings are stored as the strings "1" and "0"; isSaveMode treats only an exact "1"
	 * as on.
	 */
	public static final String TRUE = "1";
	public static final String FALSE = "0";
	public static final String LOCAL = "local";
	public static final String SAVE = "save";

	private static final String CONFIG_TABLE = "config";

	/** Check if the current version is newest.
	 *
	 * @param verServer	the newest version from the server
	 * @return true for no newer, false otherwise
	 */
	public static boolean isVersion(String verServer) {
		// Equal strings return true at once; otherwise dot-separated parts are compared as
		// integers, and the first unequal pair decides. Example against 2.43.5: "2.44.0" gives 44
		// > 43 and returns false, while "2.42.9" returns true. "2.043.5" differs as text but
		// equals part by part, so it also returns true. A non-numeric part makes Integer.valueOf
		// throw NumberFormatException, which is not caught here.
		boolean isNewest = true;
		if (!verServer.equals(Configure.VERSION)) {
			String[] strVerS = verServer.split("\\.");
			String[] strVerN = Configure.VERSION.split("\\.");
			// Only the parts both strings have are compared, so neither array is indexed past its
			// end.
			for (int i = 0; i < (strVerS.length >= strVerN.length ? strVerN.length : strVerS.length); i++) {
			    int verS = Integer.valueOf(strVerS[i]);
			    int verN = Integer.valueOf(strVerN[i]);
				if (verS > verN) {
					return false;
				} else if (verS < verN) {
					return true;
				}
			}
			if (strVerS.length > strVerN.length) {
				isNewest = false;
			}
		}
		return isNewest;
	}

	/** Get a corresponding value from the table "config".
	 *
	 * @param strKey	the key
	 * @return a corresponding value if the key is correct, or null otherwise
	 */
	public static String get(String strKey) {
		// Returns null when no row matches, when the stored value is null, or when opening or
		// querying throws.
		String strValue = null;
		SQLiteDatabase mSQLDBDatabase = null;
		Cursor mCursor = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB,
					null, SQLiteDatabase.OPEN_READONLY);
			// The key is embedded as an escaped SQL literal, and String.valueOf turns a null key
			// into the text "null". Because insert does not deduplicate, one key can have several
			// rows; "id desc" makes the most recently inserted row win.
			mCursor = mSQLDBDatabase.query(CONFIG_TABLE, new String[] { "value" },
					String.format("key=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(strKey))),
					null, null, null, "id desc");
			if (mCursor.moveToFirst())
				strValue = mCursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (mCursor != null)
				mCursor.close();
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return strValue;
	}

	/** Get the value of img_dir from table "config".
	 *
	 * @return the value of img_dir, otherwise null
	 */
	public static String getImgDir() {
		return Configure.get(Configure.IMG_DIR);
	}

	/** Get an address of configure server of setting parameters from table "config".
	 *
	 * @return an address of configure server
     */
	public static String getConfigUrl() {
		return Configure.get("configUrl");
	}

	/** Get an address of second choosing server of setting parameters from table "config".
	 *
	 * @return an address of second choosing server
	 */
	public static String getSecondConfigUrl() {
		return Configure.get("configUrl2");
	}

	/** Check whether the "save" option is on. */
	public static boolean isSaveMode() {
		String save = get(SAVE);
		if (save != null && save.equals(Configure.TRUE))
			return true;
		return false;
	}

	public static String getSessionId() {
		return Configure.get(Configure.SESSID);
	}

	public static String getLocal() {
		return Configure.get(Configure.LOCAL);
	}

	/**
	 * The values are inserted exactly as given. isSuccess stays true unless an exception is
	 * thrown; the row id returned by insert is not read.
	 */
	public static boolean insert(ContentValues values) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.insert(CONFIG_TABLE, null, values);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * No check is made for an existing key, so repeated calls add duplicate rows, which get
	 * resolves by highest id.
	 */
	public static boolean insert(String key, String value) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.insert(CONFIG_TABLE, null, values);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * Uses a bound "key=?" argument and updates every row with that key. It still returns true
	 * when no row matched.
	 */
	public static boolean update(String key, ContentValues values) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.update(CONFIG_TABLE, values, "key=?",  new String[] { key });
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * Only the value column is replaced, in every row with that key.
	 */
	public static boolean update(String key, String value) {
		boolean isSuccess = true;
		SQLiteDatabase mSQLDBDatabase = null;
		ContentValues values = new ContentValues();
		values.put("value", value);
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READWRITE);
			mSQLDBDatabase.update(CONFIG_TABLE, values,
					String.format("key=%1$s", DatabaseUtils.sqlEscapeString(String.valueOf(key))), null);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * The decision goes through get, which opens its own connection. A key whose stored value is
	 * null reads as absent, so a new row is inserted instead of updating the existing one.
	 */
	public static boolean insertOrUpdate(String key, String value) {
		boolean isSuccess = false;
		SQLiteDatabase mSQLDBDatabase = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB, null, SQLiteDatabase.OPEN_READONLY);
			if (Configure.get(key) != null)
				isSuccess = update(key, value);
			else
				isSuccess = insert(key, value);
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return isSuccess;
	}

	/**
	 * Returns null rather than an empty map when the table is empty or on error. There is no ORDER
	 * BY, so for a duplicated key the row read last overwrites earlier ones in the map.
	 */
	public static HashMap<String, String> getAllConfigs() {
		HashMap<String, String> config = null;
		SQLiteDatabase mSQLDBDatabase = null;
		Cursor mCursor = null;
		try {
			mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB,
					null, SQLiteDatabase.OPEN_READONLY);
			mCursor = mSQLDBDatabase.query(CONFIG_TABLE, new String[] { "key", "value" },
					null, null, null, null, null);
			if (mCursor.moveToFirst()) {
				config = new HashMap<String, String>();
				do {
					config.put(mCursor.getString(0), mCursor.getString(1));
				} while (mCursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (mCursor != null)
				mCursor.close();
			if (mSQLDBDatabase != null)
				mSQLDBDatabase.close();
		}
		return config;
	}
}

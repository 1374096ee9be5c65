package com.galrebex.config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrebex.common.Common;

import java.util.HashMap;

/**
 * The current user is cached in a static map that getUser() fills as a side effect.
 */
public final class User {
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ISREMEMBERED = "isremembered";
    public static final String AUTOLOGIN = "autologin";
 
    private static final String USER_TABLE = "user";

    private static HashMap<String, Object> currentUser = null;

    /** Get the current user.
     *
     * @return the current user, otherwise null
     */
    public static HashMap<String, Object> getCurrentUser() {
        // With no cache, one arbitrary row from "user" becomes the current user, because the query
        // has no filter and no order.
        return currentUser != null ? currentUser : getUser(null);
    }

    /** Get the current username of the current user. */
    public static String getUsername() {
        if (currentUser == null)
            getCurrentUser();
        // This depends on getCurrentUser() having set currentUser, not on its return value.
        return currentUser == null ? null : (String) currentUser.get(USERNAME);
    }

    /** Check if the current user has selected "remember account and password".
     *
     * @return true for yes, false otherwise
     */
    public static boolean isRemembered() {
        boolean isRemembered = false;
        if (currentUser == null)
        	getCurrentUser();
        // The flag is stored as an Integer read by getInt(). Unlike isAutoLogin(), this check
        // assumes the key is present.
        if (currentUser != null && Integer.parseInt(currentUser.get(ISREMEMBERED).toString()) == 1)
        	isRemembered = true;
        return isRemembered;
    }

    /** Check if the current user has selected "automatic login".
     *
     * @return true for yes, false otherwise
     */
    public static boolean isAutoLogin() {
        boolean isAutoLogin = true;
        if (currentUser == null)
        	getCurrentUser();
        if (currentUser == null || currentUser.get(AUTOLOGIN) == null ||
        		Integer.parseInt(currentUser.get(AUTOLOGIN).toString()) != 1)
        	isAutoLogin = false;
        return isAutoLogin;
    }

    /** Get the user by the username.
     *
     * @param strUsername	an existed username or null
     * @return "current user"; if strUsername is null, it got one user from table "user", or null otherwise
     */
    public static HashMap<String, Object> getUser(String strUsername) {
    	SQLiteDatabase mSQLDBDatabase = null;
    	Cursor mCursor = null;
    	HashMap<String, Object> user = null;
    	try {
    		mSQLDBDatabase = SQLiteDatabase.openDatabase(Common.CONFIG_DB,
        			null, SQLiteDatabase.OPEN_READONLY);
    		if (strUsername == null)	// get one user from the table
    			mCursor = mSQLDBDatabase.query(USER_TABLE, new String[] { USERNAME, PASSWORD, ISREMEMBERED, AUTOLOGIN },
        				null, null, null, null, null);
    		else	// get the user by the username
    			mCursor = mSQLDBDatabase.query(USER_TABLE, new String[] { USERNAME, PASSWORD, ISREMEMBERED, AUTOLOGIN },
    					USERNAME + " = ?", new String[] { strUsername }, null, null, null);
			// The cache is replaced only when a row is found. Otherwise null is returned and the
			// previously cached user stays.
			if (mCursor.moveToFirst()) {
				currentUser = user = new HashMap<String, Object>();
				currentUser.put(USERNAME, mCursor.getString(0));
		    	currentUser.put(PASSWORD, mCursor.getString(1));
		    	currentUser.put(ISREMEMBERED, mCursor.getInt(2));
		    	currentUser.put(AUTOLOGIN, mCursor.getInt(3));
			}
    	} catch (Exception e) {
    	} finally {
    		if (mCursor != null)
    			mCursor.close();
    		if (mSQLDBDatabase != null)
    			mSQLDBDatabase.close();
    	}
        return user;
    }
}

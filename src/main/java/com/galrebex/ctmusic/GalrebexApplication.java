/*
 * Sets up process-wide shared state when the application starts: the application context, one
 * image loader, the default preferences with their defaults filled in, and the database instance,
 * all held in static fields for the rest of the app.
 */
package com.galrebex.ctmusic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrebex.db.WeiboDatabase;
import com.galrebex.image.LazyImageLoader;
import com.galrebex.preferences.Preferences;

public class GalrebexApplication extends Application {

    public static Context mContext;
    public static LazyImageLoader mImageLoader;
    public static SharedPreferences mPrefs;
    public static WeiboDatabase mDb;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mImageLoader = new LazyImageLoader();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Preferences.setupDefaults(mPrefs, getResources());
        mDb = WeiboDatabase.getInstance(this);
    }

    @Override
    public void onTerminate() {
        // Closes the database instance opened in onCreate.
        mDb.close();
        super.onTerminate();
    }

}

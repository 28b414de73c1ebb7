/*
 * Reads favourite songs out of the ResentPlay table through the SQLite helper that the application
 * object holds. getInstance hands out one shared store, and the first construction copies that
 * helper from the application into a static field. getFavoriteSongs then runs a raw query on the
 * helper's database.
 */
package com.sylator.khmersongpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylator.khmersongpro.ApplicationKSPlayer;

public class FavoriteSongStore {
	private SQLiteDatabase database;

	private static FavoriteSongStore instance;
	private static SongDatabaseHelper dbHelper = null;
	public Context context;

	public static synchronized FavoriteSongStore getInstance(Context context){

		if (instance == null) {

			instance = new FavoriteSongStore(context);

		}

		return instance;

	}

	public FavoriteSongStore(Context ctx) {
		context = ctx;

		if (dbHelper == null) {
			dbHelper = ((ApplicationKSPlayer)context.getApplicationContext()).appCache;
		}

	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Returns an open cursor over rows whose isfavorite is 1, which the caller must close, or null
	 * when the query throws.
	 */
	public Cursor getFavoriteSongs(){
		
        Cursor resentCursor = null;
        try {
        	database= dbHelper.getDatabase();
            
            String select = "Select * from ResentPlay where isfavorite=1";
            resentCursor = database.rawQuery(select, null);
            
	        } catch (Exception e) {
	        	closeCursor(null);	
	            e.printStackTrace();
	            
	        }
	        return resentCursor;
	}
	
}

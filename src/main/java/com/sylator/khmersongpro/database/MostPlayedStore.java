/*
 * Reads frequently played songs from the MostPlay table. getInstance shares one store, whose first
 * construction takes the SQLite helper from the application object into a static field for the
 * query to use.
 */
package com.sylator.khmersongpro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylator.khmersongpro.ApplicationKSPlayer;

public class MostPlayedStore {
	private SQLiteDatabase database;

	private static MostPlayedStore instance;
	private static SongDatabaseHelper dbHelper = null;
	public Context context;

	public static synchronized MostPlayedStore getInstance(Context context){

		if (instance == null) {

			instance = new MostPlayedStore(context);

		}

		return instance;

	}

	public MostPlayedStore(Context ctx) {
		context = ctx;

		if (dbHelper == null) {
			dbHelper = ((ApplicationKSPlayer)context.getApplicationContext()).appCache;
		}

	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}
	
	public Cursor getMostPlayedSongs(){
		
        Cursor resentCursor = null;
        try {
        	database= dbHelper.getDatabase();
            
            // Keeps rows played at least twice, so a count of 2 is in and 1 is out, and returns at
            // most 20 of them; lastplaytime is a TEXT column, so the sort compares strings,
            // smallest first.
            String select = "Select * from MostPlay where playcount>=2 order by lastplaytime ASC limit 20";
            resentCursor = database.rawQuery(select, null);
            
	        } catch (Exception e) {
	        	closeCursor(null);	
	            e.printStackTrace();
	            
	        }
	        return resentCursor;
	}
}

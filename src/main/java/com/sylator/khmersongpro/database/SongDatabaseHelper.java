/*
 * SQLite helper that defines the two play-history tables, MostPlay and ResentPlay, which share the
 * same song columns and differ only in a final playcount or isfavorite column. onCreate builds
 * both tables from the static SQL builders, and onUpgrade drops and rebuilds them. getDatabase
 * returns the database held in a field, which the stores in this package query directly.
 */
package com.sylator.khmersongpro.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SongDatabaseHelper extends SQLiteOpenHelper {

	private static int version = 0;
	private static String name = "";
	private SQLiteDatabase database;

	public SQLiteDatabase getDatabase()
	{
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String mosplay_table = createMostPlayTableSql();
			db.execSQL(mosplay_table);

			String resentplay_table = createResentPlayTableSql();
			db.execSQL(resentplay_table);

		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
        	// Upgrading discards every stored row in both tables, since the tables are dropped and
        	// then recreated empty by onCreate.
        	db.execSQL("DROP TABLE IF EXISTS MostPlay");
        	db.execSQL("DROP TABLE IF EXISTS ResentPlay");
        	onCreate(db);
        	
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

	/**
	 * Closes the held database before the base class closes its own, and skips that first step
	 * when the field is null.
	 */
	@Override
	public synchronized void close() {

		if (getDatabase() != null) {
			getDatabase().close();
		}

		super.close();

	}

	public static String createMostPlayTableSql() {
		String sql = "CREATE TABLE MostPlay "
				+ "(_id INTEGER NOT NULL PRIMARY KEY,"
				+ "album_id INTEGER NOT NULL,"
				+ "artist TEXT NOT NULL,"
				+ "title TEXT NOT NULL,"
				+ "display_name TEXT NOT NULL,"
				+ "duration TEXT NOT NULL,"
				+ "path TEXT NOT NULL,"
				+ "audioProgress TEXT NOT NULL,"
				+ "audioProgressSec INTEGER NOT NULL,"
				+ "lastplaytime TEXT NOT NULL,"
				+ "playcount INTEGER NOT NULL"
				+ ");";
		return sql;

	}


	public static String createResentPlayTableSql() {
		String sql = "CREATE TABLE ResentPlay "
				+ "(_id INTEGER NOT NULL PRIMARY KEY,"
				+ "album_id INTEGER NOT NULL,"
				+ "artist TEXT NOT NULL,"
				+ "title TEXT NOT NULL,"
				+ "display_name TEXT NOT NULL,"
				+ "duration TEXT NOT NULL,"
				+ "path TEXT NOT NULL,"
				+ "audioProgress TEXT NOT NULL,"
				+ "audioProgressSec INTEGER NOT NULL,"
				+ "lastplaytime TEXT NOT NULL,"
				+ "isfavorite INTEGER NOT NULL"
				+ ");";
		return sql;

	}
	
	protected SongDatabaseHelper() {
		super(null, null, null, 1);
	}

}

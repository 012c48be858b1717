/*
 * Opens the wallpapers SQLite database under DB_NAME. When no file exists yet, onCreate makes an
 * empty wallpapers table with category and name columns. hasAnyDatas reports whether that table
 * holds any rows.
 */
package com.calralor.wallpaper.background;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The bundled wallpapers, the file that Activity_Categories.readDBFile copies from the asset
 * wp.mp3, whose user_version is DB_VERSION.
 */
public class MyDB extends SQLiteOpenHelper {

	static final String DB_NAME = "wp.mp3";
	static final int DB_VERSION = 1;

	public MyDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE wallpapers (category TEXT, name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Reads at most one row and closes the cursor before returning, so an empty table, such as the
	 * one onCreate makes, gives false.
	 */
	public boolean hasAnyDatas() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM wallpapers LIMIT 1", null);
		boolean hasAnyDatas = cursor.moveToFirst();
		cursor.close();
		return hasAnyDatas;
	}
}

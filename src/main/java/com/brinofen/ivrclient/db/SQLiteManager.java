/*
 * A SQLiteOpenHelper for ivrclient.db, rebuilt when the application object changes. Both tables
 * are created with one TEXT column per DBTableInfo.COL_BUSINESS_DETAIL_RECORD name. Records move
 * in and out as BaseInfo or JSON, and toValues keeps only keys that are columns, with values
 * stored as strings.
 */
package com.brinofen.ivrclient.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.data.ConstantTools;

import java.util.Map;

import org.json.JSONArray;

/**
 * The app's database: TB_DOWNLOAD_LIST and TB_PLAYLIST, both with the
 * DBTableInfo.COL_BUSINESS_DETAIL_RECORD columns.
 */
public class SQLiteManager extends SQLiteOpenHelper {

	private static SQLiteManager instance;
	private final MyApplication app;

	private SQLiteManager(MyApplication app) {
		// Version 1 with an empty onUpgrade, so the schema is only ever built by onCreate.
		super(app, "ivrclient.db", null, 1);
		this.app = app;
	}

	/** The database of the running application. */
	public static synchronized SQLiteManager getInstance() {
		// A new helper is made the first time and whenever MyApplication.getInstance() returns a
		// different application object.
		if (instance == null || instance.app != MyApplication.getInstance())
			instance = new SQLiteManager(MyApplication.getInstance());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Gives "id TEXT, name TEXT, ..., DL_STATE TEXT"; the helper calls onCreate only when the
		// database file is first created.
		String columns = String.join(" TEXT, ", DBTableInfo.COL_BUSINESS_DETAIL_RECORD) + " TEXT";
		db.execSQL("CREATE TABLE TB_DOWNLOAD_LIST (" + columns + ")");
		db.execSQL("CREATE TABLE TB_PLAYLIST (" + columns + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isHasInfors(String table, String voiceurl) {
		// A null URL is searched as the text "null".
		Cursor c = getReadableDatabase().query(table, null, "voiceurl=?", new String[] { String.valueOf(voiceurl) }, null, null, null);
		boolean has = c.getCount() > 0;
		c.close();
		return has;
	}

	/** The first row that matches, or null. */
	public BaseInfo getBaseInfo(String table, String[] columns, String where) {
		// The where clause is used as given, with no bound arguments.
		Cursor c = getReadableDatabase().query(table, columns, where, null, null, null, null);
		BaseInfo info = null;
		// Only the first matching row is read; no match returns null.
		if (c.moveToFirst()) {
			info = new BaseInfo();
			for (int i = 0; i < c.getColumnCount(); i++)
				info.saveInfo(c.getColumnName(i), c.getString(i));
		}
		c.close();
		return info;
	}

	/** Writes the info's fields that are columns. */
	public void updateBaseInfo(String table, BaseInfo info, String where, String... whereArgs) {
		getWritableDatabase().update(table, toValues(info.getInfoMap()), where, whereArgs);
	}

	public void insertBaseInfo(String table, BaseInfo info) {
		getWritableDatabase().insert(table, null, toValues(info.getInfoMap()));
	}

	/** Makes the table hold the array's entries alone. */
	public void replaceAll(String table, JSONArray array) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete and all inserts succeed or fail together, so the table never holds a partial
		// list.
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			for (int i = 0; i < array.length(); i++) {
				db.insert(table, null, toValues(ConstantTools.jsonToBaseInfo(array.optJSONObject(i)).getInfoMap()));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static ContentValues toValues(Map<String, Object> fields) {
		ContentValues values = new ContentValues();
		for (String column : DBTableInfo.COL_BUSINESS_DETAIL_RECORD)
			if (fields.containsKey(column))
				values.put(column, String.valueOf(fields.get(column)));
		return values;
	}
}

/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (served only as a
 * native Android library). It hands every call on to android.database.sqlite.SQLiteDatabase.
 * It can't encrypt: the password arguments are ignored and files are plain SQLite. SQLCipher-only
 * SQL (ATTACH ... KEY, sqlcipher_export) fails as an SQL error.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

	private final android.database.sqlite.SQLiteDatabase mDb;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		mDb = db;
	}

	/** SQLCipher loads its native libraries here; the platform SQLite needs none. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openDatabase(String path, String password,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
	}

	public void execSQL(String sql) {
		mDb.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		mDb.execSQL(sql, bindArgs);
	}

	/** SQLCipher runs this SQL unprepared; here it goes through execSQL. */
	public void rawExecSQL(String sql) {
		mDb.execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDb.insert(table, nullColumnHack, values);
	}

	public int getVersion() {
		return mDb.getVersion();
	}

	public void setVersion(int version) {
		mDb.setVersion(version);
	}

	public boolean isOpen() {
		return mDb.isOpen();
	}

	public void close() {
		mDb.close();
	}
}

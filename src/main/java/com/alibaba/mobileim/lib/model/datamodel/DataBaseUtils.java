/*
 * Gives static table access per user id. Each call opens or reuses that account's writable SQLite
 * database, then runs a query, insert, update, batch update or delete on the table named by the
 * Uri's last path segment. Helpers are cached by full database path under the class lock, one per
 * file for the life of the process. The schema is created once at version 1 with four tables.
 */
package com.alibaba.mobileim.lib.model.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每个账号一个数据库（文件名带账号id），表名取自Uri的最后一段，重复行按各表的ON CONFLICT处理；按文件路径缓存helper
 */
public class DataBaseUtils {
	/**
	 * A plain HashMap, guarded only by getDatabase being synchronized.
	 */
	private static final Map<String, SQLiteOpenHelper> sHelpers = new HashMap<String, SQLiteOpenHelper>();

	private static synchronized SQLiteDatabase getDatabase(Context context, String userId) {
		// Example: userId "u1" gives file wx_u1.db in the app's database directory.
		String name = "wx_" + userId + ".db";
		String path = context.getDatabasePath(name).getPath();
		SQLiteOpenHelper helper = sHelpers.get(path);
		if (helper == null) {
			// Built with the application context, since the helper is cached statically and must
			// not hold a shorter-lived context.
			helper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// After the first row, a row with the same messageId and sendId is silently
					// skipped on insert.
					db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, messageId INTEGER, sendId TEXT, conversationId TEXT, subType INTEGER, content TEXT, time INTEGER, hasRead INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, UNIQUE(messageId, sendId) ON CONFLICT IGNORE)");
					// Inserting an existing conversationId deletes the old row and inserts the new
					// one, so columns left out of the values fall back to their defaults.
					db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY, conversationId TEXT UNIQUE ON CONFLICT REPLACE, conversationType INTEGER, userIds TEXT, content TEXT, messageTime INTEGER, unreadCount INTEGER DEFAULT 0, top INTEGER DEFAULT 0, setTopTime INTEGER DEFAULT 0, draft TEXT, draft_time INTEGER DEFAULT 0)");
					db.execSQL("CREATE TABLE atmessages (_id INTEGER PRIMARY KEY, msgId INTEGER, senderId TEXT, conversationId TEXT, direction INTEGER, readState INTEGER DEFAULT 0, UNIQUE(msgId, senderId) ON CONFLICT IGNORE)");
					db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, userId TEXT UNIQUE ON CONFLICT REPLACE, blocked INTEGER DEFAULT 0, seller INTEGER DEFAULT 0)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			sHelpers.put(path, helper);
		}
		// Opens or creates the file on first use; later calls get the helper's already open
		// database.
		return helper.getWritableDatabase();
	}

	public static Cursor doContentResolverQueryWrapper(Context context, Uri uri, String userId, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// The table comes from the Uri, so Constract.Messages.CONTENT_URI gives messages; groupBy
		// and having are passed as null.
		return getDatabase(context, userId).query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	public static void insertValue(Context context, Uri uri, String userId, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on error rather than throwing, and that result is not
		// passed back.
		getDatabase(context, userId).insert(uri.getLastPathSegment(), null, values);
	}

	public static void updateValue(Context context, Uri uri, String userId, String where, String[] whereArgs, ContentValues values) {
		getDatabase(context, userId).update(uri.getLastPathSegment(), values, where, whereArgs);
	}

	/**
	 * 批量更新：values[i]用whereArgsList.get(i)
	 */
	public static void updateValue(Context context, Uri uri, String userId, String where, List<String[]> whereArgsList,
			ContentValues[] values) {
		SQLiteDatabase db = getDatabase(context, userId);
		// Updates run in one transaction, so either every row commits or none does;
		// setTransactionSuccessful is reached only if no update throws.
		db.beginTransaction();
		try {
			// whereArgsList needs at least values.length entries; the same where clause is reused
			// with each row's own arguments.
			for (int i = 0; i < values.length; i++) {
				db.update(uri.getLastPathSegment(), values[i], where, whereArgsList.get(i));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void deleteValue(Context context, Uri uri, String userId, String where, String[] whereArgs) {
		getDatabase(context, userId).delete(uri.getLastPathSegment(), where, whereArgs);
	}
}

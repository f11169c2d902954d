package com.garrator.tolink.Library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local tables. Screens build one in a field initialiser, so the constructor only
 * stores; the database is opened on first use and one connection is shared by every helper,
 * so UI and worker threads never lock each other out.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static SQLiteDatabase shared;
	private final Context context;
	private final String name;

	// Every table: wid INTEGER PRIMARY KEY AUTOINCREMENT, then TEXT columns
	private static final String[][] TABLES = {
		{"item_top", "uid", "ptopid", "zenable", "ztypename", "zorder"},
		{"item_tree", "uid", "ptopid", "ztypename", "zorder", "zcomuse", "ztypenote"},
		{"currency", "cuid", "cht", "eng", "rate", "decimal", "update_date"},
		{"diary", "uid", "ztitle", "ztype", "ztags", "zstartdate", "zenddate", "zstatus", "zinlist", "zeditdate", "zcontent"},
		{"locs", "uid", "location", "ifuse", "name", "tags", "lat", "lng", "zoom", "address", "tel", "city", "city_string"},
		{"account_data", "uid", "pgbaccid", "pgbaccid_string", "pgcurrency", "zaccname", "zdefmoney", "zaccnote", "zstatus", "zorder",
			"zbalance", "zbalance_excg", "zenddate", "zpaydate", "zvisamoney", "zvisarate", "zbasedate", "zbasemoney"},
		{"expense", "uid", "ptopid", "pitemid", "paccid", "zdate", "zmoney", "zifins DEFAULT 'N'", "zinvoice1", "zinvoice2", "zexpnote",
			"pprjuid", "pimgurl", "zinsnums", "ztotal", "property DEFAULT ''", "plocation", "zlat", "zlng", "zinstype", "mcreatedate"},
		{"income", "uid", "ptopid", "pitemid", "paccid", "zdate", "zmoney", "zexpnote", "pprjuid", "pimgurl", "property",
			"plocation", "zlat", "zlng", "mcreatedate"},
		{"transfer", "uid", "ptopid", "pitemid", "pfromaccid", "ptoaccid", "zdate", "zmoney", "zfee DEFAULT '0'", "ztomoney",
			"zexpnote", "pprjuid", "zlat", "zlng", "mcreatedate"}
	};

	public MySQLiteOpenHelper(Context context, String name, CursorFactory factory) {
		super(context, name, factory, VERSION);
		this.context = context;
		this.name = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String[] t : TABLES) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + t[0] + " (wid INTEGER PRIMARY KEY AUTOINCREMENT");
			for (int i = 1; i < t.length; i++) {
				String[] col = t[i].split(" ", 2);
				sql.append(", ").append(col[0]).append(" TEXT").append(col.length > 1 ? " " + col[1] : "");
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private SQLiteDatabase db() {
		synchronized (MySQLiteOpenHelper.class) {
			String path = context.getDatabasePath(name).getPath();
			if (shared == null || !shared.isOpen() || !shared.getPath().equals(path)) {
				if (shared != null && shared.isOpen())
					shared.close();   // the data folder changed: let the old file go
				shared = getWritableDatabase();
			}
			return shared;
		}
	}

	// Like SQLiteDatabase.query; "" or null selects all. The caller closes the cursor.
	public Cursor select(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	// Null values are left out, so the column keeps its default
	public long insert(String table, String[] columns, String[] values) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			if (values[i] != null)
				cv.put(columns[i], values[i]);
		}
		return db().insert(table, null, cv);
	}

	public int update(String table, String[] columns, String[] values, String where, String[] whereArgs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columns.length; i++)
			cv.put(columns[i], values[i]);
		return db().update(table, cv, where, whereArgs);
	}

	// "" with {} deletes every row
	public int delete(String table, String where, String[] whereArgs) {
		return db().delete(table, where, whereArgs);
	}
}

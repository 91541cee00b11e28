/*
 * Creates and manages the SQLite database that holds calibration settings in one `calibration`
 * table. The table has an autoincrement id, a text id, three integer flags, four pen points and
 * four screen points as REAL x/y pairs, and a 3x3 transform as nine REALs. Upgrading drops the
 * table and builds it again.
 */
package com.nortenix.usb.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the single calibration row. The column order is the one CalibraionLoadData reads by
 * index: leftDevice is column 2, XP1 column 5 and Transform_m00 column 21.
 */
public class XAUsbDataBase extends SQLiteOpenHelper {

	static private final String DATABASE_NAME = "xausb.db";
	static private final int DATABASE_VERSION = 1;

	public XAUsbDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The nine Transform columns run row by row from m00 to m22, so they take indices 21
		// through 29.
		db.execSQL("CREATE TABLE calibration (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
				" ,mac_id TEXT" +
				" ,leftDevice INTEGER ,alwayasShowCalibration INTEGER ,alwayasPenConnectShowCalibration INTEGER" +
				" ,XP1 REAL ,YP1 REAL ,XP2 REAL ,YP2 REAL ,XP3 REAL ,YP3 REAL ,XP4 REAL ,YP4 REAL" +
				" ,XS1 REAL ,YS1 REAL ,XS2 REAL ,YS2 REAL ,XS3 REAL ,YS3 REAL ,XS4 REAL ,YS4 REAL" +
				" ,Transform_m00 REAL ,Transform_m01 REAL ,Transform_m02 REAL" +
				" ,Transform_m10 REAL ,Transform_m11 REAL ,Transform_m12 REAL" +
				" ,Transform_m20 REAL ,Transform_m21 REAL ,Transform_m22 REAL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DATABASE_VERSION discards any stored calibration instead of migrating it,
		// because the old table is dropped before being recreated empty.
		db.execSQL("DROP TABLE IF EXISTS calibration;");
		onCreate(db);
	}
}

/*
 * Defines the SQLite schema behind the device cache: one table maps a Bluetooth address and
 * command to a cached response, one maps an address to a device id, and one holds package names.
 * The public column and table constants are what callers use to build selections such as address =
 * ? AND command = ?. onCreate builds all three tables on a fresh database, and onUpgrade discards
 * them and rebuilds from scratch.
 */
package svc.creative.deviceimage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Sqlite open helper for the device cache tables
 * 
 */
public class DevicesSqliteOpenHelper extends SQLiteOpenHelper{


	public static final String BLUETOOTH_ADDRESS = "bluetooth_address";
	public static final String COMMAND = "command";
	public static final String RESPONSE = "response";
	public static final String DEVICE_ID = "device_id";
    /**
     * Each table's autoincrement primary key; the schema puts no unique constraint on address or
     * command, so uniqueness is left to whoever writes rows.
     */
    public static final String ROW_ID = "row_id";
    public static final String PACKAGE_NAME = "package_name";

	public static final String TABLE_FEATURE = "table_device_feature";
	public static final String TABLE_DEVICE_ID = "table_device_id";
	public static final String TABLE_PACKAGE_NAMES = "table_package_names";


	private static final String DATABASE_NAME = "device_features.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which drops every table, so all
	 * cached responses and device ids are lost.
	 */
	private static final int DATABASE_VERSION = 1;

	/*
	 * CREATE table for storing the response cache
	 */
	private static final String CREATE_TABLE_DEVICE_FEATURE = "create table " 
			+ TABLE_FEATURE + "(" + ROW_ID
			+ " integer primary key autoincrement, " + BLUETOOTH_ADDRESS
			+ " text not null, " + COMMAND + " text not null, "+RESPONSE+" text not null);";

	/*
	 * CREATE table for storing the device ids
	 */
	private static final String CREATE_TABLE_DEVICE_ID = "create table " 
			+ TABLE_DEVICE_ID + "(" + ROW_ID
			+ " integer primary key autoincrement, " + BLUETOOTH_ADDRESS
			+ " text not null, " + DEVICE_ID + " text not null);";

	/*
	 * CREATE table for storing the package names
	 */
	private static final String CREATE_TABLE_SECURE_PACKAGES = "create table " 
			+ TABLE_PACKAGE_NAMES + "(" + ROW_ID
			+ " integer primary key autoincrement, "
			+ PACKAGE_NAME + " text not null);";



	public DevicesSqliteOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// Every column except row_id is not null, so a row with a null response or device id is
		// rejected.
		database.execSQL(CREATE_TABLE_DEVICE_FEATURE);
		database.execSQL(CREATE_TABLE_DEVICE_ID);
		database.execSQL(CREATE_TABLE_SECURE_PACKAGES);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		CtUtilityLogger.w(DevicesSqliteOpenHelper.class.getName(),"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// IF EXISTS lets the upgrade succeed even when a table was never created; onCreate below
		// then rebuilds all three.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEATURE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE_ID);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PACKAGE_NAMES);
		onCreate(db);
	}

}

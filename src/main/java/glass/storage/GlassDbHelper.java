/*
 * Owns the SQLite file db_glass.db at schema version 1, placed in the caller's directory through
 * DatabaseDirContext, and defines the media and network tables.
 */
package glass.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import glass.GlassLog;

public class GlassDbHelper extends SQLiteOpenHelper
{
	@Override
	public void onCreate ( SQLiteDatabase db )
	{
		GlassLog.debug ( "GlassDbHelper", "onCreate" );
		// IF NOT EXISTS lets onDowngrade call this after its drops and makes a second run
		// harmless.
		db.execSQL ( "CREATE TABLE if not exists t_medias(id integer PRIMARY KEY AUTOINCREMENT, media_type integer, raw_path text, remote_name text, thumb_path text, load_state integer, media_duration integer, media_new_label integer, media_creation_time integer)" );
		db.execSQL ( "CREATE TABLE if not exists t_networks(id integer PRIMARY KEY AUTOINCREMENT, ssid text, password text, ip_address text)" );
	}

	/**
	 * Empty: existing tables are left as they are.
	 */
	@Override
	public void onUpgrade ( SQLiteDatabase db, int oldVersion, int newVersion )
	{
	}

	@Override
	public void onDowngrade ( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		// Downgrade drops both tables and rebuilds them empty in one transaction; on any failure
		// the warning is logged and endTransaction runs without success, so the drops roll back.
		db.beginTransaction ();
		try {

			GlassLog.debugFormat ( "GlassDbHelper", "database downgrade from version %s to %s, reCreate", oldVersion, newVersion );
			db.execSQL ( "DROP TABLE IF EXISTS t_medias" );
			db.execSQL ( "DROP TABLE IF EXISTS t_networks" );
			onCreate ( db );
			db.setTransactionSuccessful ();

		} catch ( Throwable t ) {
			GlassLog.warnFormat ( "GlassDbHelper", "database downgrade failed: %s", t.getMessage () );
		} finally {
			db.endTransaction ();
		}
	}

	public GlassDbHelper ( Context context, String directory )
	{
		super ( new DatabaseDirContext ( context, directory ), "db_glass.db", null, 1 );
	}
}

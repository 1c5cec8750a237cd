/*
 * Reads and writes t_networks through GlassDbHelper, checking ssid before inserting and caching by
 * row id in the inherited copy cache. saveNetwork inserts and notifies only for a new ssid,
 * queries cache every row they return, and updateNetwork drops the cache entry after writing and
 * always notifies.
 */
package glass.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import glass.GlassLog;

public class NetworkInfoStorage extends EntityCache<GlassNetworkInfo>
{
	private GlassDbHelper helper;

	public NetworkInfoStorage ( GlassDbHelper helper )
	{
		this.helper = helper;
	}

	@Override
	protected GlassNetworkInfo copyEntity ( GlassNetworkInfo entity )
	{
		try {
			return entity.clone ();
		} catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Inserts only when no row has the same ssid; for a known ssid nothing is written, cached or
	 * notified. The new row id becomes the item's id and its cache key.
	 */
	public void saveNetwork ( GlassNetworkInfo item )
	{
		SQLiteDatabase db = helper.getWritableDatabase ();
		// Only the id column is fetched; finding any row is enough, and the cursor is closed
		// before inserting.
		Cursor cursor = db.query ( "t_networks", new String[] { "id" }
				, "ssid=?",
				new String[] { item.getSsid () }, null, null, null );

		boolean contains = cursor.moveToFirst ();
		cursor.close ();

		if ( ! contains ) {
			item.setId ( db.insert ( "t_networks", null, item.toContentValues () ) );
			putEntry(item.getId(), item);
			// operation type 0: insert
			notifyListeners ( 0, -1, -1 );
		}
	}

	@NonNull
	public List<GlassNetworkInfo> queryNetworks ( @Nullable String selection, @Nullable String[] selectionArgs, String limit )
	{
		// Rows come newest first by id; each is cached as a copy and returned as the freshly read
		// object. A conversion failure stops the walk and returns the rows read so far.
		Cursor cursor = helper.getReadableDatabase ().query ( "t_networks", null, selection, selectionArgs
				, null, null, "id desc", limit );

		List<GlassNetworkInfo> list = new ArrayList<> ();
		try {
			if ( cursor.moveToFirst () ) {
				do {
					GlassNetworkInfo item = new GlassNetworkInfo ().readCursor ( cursor );
					putEntry(item.getId(), item);
					list.add ( item );
				} while ( cursor.moveToNext () );
			}
		} catch ( CursorConvertException e ) {
			GlassLog.warnWithStack ( "NetworkInfoStorage", "query networkInfos failed", e );
		} finally {
			cursor.close ();
		}

		return list;
	}

	@Nullable
	public GlassNetworkInfo findBySsid ( String ssid )
	{
		// Limit 1 with id desc returns the newest row with this ssid.
		List<GlassNetworkInfo> list = queryNetworks (
				"ssid=?", new String[] { ssid }, String.valueOf ( 1 ) );
		GlassNetworkInfo item = list.size () == 0 ? null : list.get ( 0 );
		if ( null != item )
			putEntry(item.getId(), item);
		return item;
	}

	public boolean updateNetwork ( GlassNetworkInfo item )
	{
		boolean updated = false;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase ();
			// The row is matched by the item's current ssid, not its id, and only dirty columns
			// are written; the cache entry under the item's id is then dropped and listeners are
			// told even if nothing changed. True only when exactly one row changed.
			int changedRows = db.update ( "t_networks", item.toContentValues (), "ssid=?"
					, new String[] { item.getSsid () } );

			removeEntry (item.getId());

			// operation type 2: update
			notifyListeners ( 2, item.getId(), item.getDirtyFlags () );
			updated = 1 == changedRows;
		}
		catch ( Exception ex )
		{
			GlassLog.warnWithStack ( "NetworkInfoStorage", "update NetworkInfo failed", ex );
		}
		return updated;
	}
}

/*
 * Reads and writes t_medias through GlassDbHelper and keeps recently read items in the inherited
 * copy cache. Load state 4 marks a row as unloaded: construction flips every row not in state 2 to
 * 4, queries hide state-4 rows unless asked, and updateMedia refuses them. Writes drop or refresh
 * cache entries and then fire the listeners for insert (0), delete (1) or update (2).
 */
package glass.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import glass.GlassLog;

public class GlassMediasStorage extends EntityCache<GlassMediaItem>
{
	private GlassDbHelper helper;

	public GlassMediasStorage ( GlassDbHelper helper )
	{
		this.helper = helper;
		// A database write runs inside the constructor, so building this object opens the writable
		// database.
		markUnloadedOnStart ();
	}

	@Override
	public void addListener ( int operationType, ChangeListener listener )
	{
		super.addListener ( operationType, listener );
	}

	@Override
	protected GlassMediaItem copyEntity ( GlassMediaItem entity )
	{
		try {
			return entity.clone ();
		} catch ( Exception e ) {
			return null;
		}
	}

	public boolean deleteMedia ( long id ) 
	{
		boolean deleted = false;
		try
		{
			int deletedRows = helper.getWritableDatabase ().delete ( "t_medias", "id=?", new String[] { String.valueOf ( id ) } );
			// The cache entry is dropped and listeners are told even when no row matched; only the
			// return value reflects whether a row was deleted.
			removeEntry ( id );
			// operation type 1: delete
			notifyListeners ( 1, id, -1 );
			deleted = deletedRows > 0;
		} 
		catch ( Exception ex ) 
		{
			GlassLog.warnWithStack ( "GlassMediasStorage", "delete medias failed", ex );
		}
		return deleted;
	}

	public List<GlassMediaItem> getAll ()
	{
		return queryMedias ( null, null, false, null );
	}

	@Nullable
	public GlassMediaItem getById ( long id )
	{
		return findById ( id, false );
	}

	public List<GlassMediaItem> getPhotos ()
	{
		return listPhotos ( -1 );
	}

	@NonNull
	public List<GlassMediaItem> getUnsyncedItems ()
	{
		return listPending ( -1 );
	}

	@NonNull
	public List<Long> getUnloadedIds ()
	{
		// load state 4: unloaded
		Cursor cursor = helper.getReadableDatabase ().query ( "t_medias",
				new String[] { "id" },
				"load_state=?",
				new String[] { String.valueOf ( 4 ) },
				null, null, null, null );

		List<Long> ids = new ArrayList<> ();
		if ( cursor.moveToFirst () ) {
			do {
				ids.add ( cursor.getLong ( 0 ) );
			} while ( cursor.moveToNext () );
		}
		cursor.close ();
		return ids;
	}

	public List<GlassMediaItem> getVideos ()
	{
		return listVideos(-1);
	}

	public int insertMedias ( List<GlassMediaItem> items, boolean ignoreRepeat )
	{
		int count = 0;
		// A transaction is opened only for two or more items, so a batch commits as one; a single
		// item is inserted on its own.
		boolean inTransaction = items.size () > 1;
		SQLiteDatabase db = helper.getWritableDatabase ();
		if ( inTransaction )
			db.beginTransaction ();

		for ( GlassMediaItem item : items ) {
			// With ignoreRepeat, an item is skipped when hasRemoteName finds a row with that name
			// whose load state is not 4.
			if ( ignoreRepeat && hasRemoteName (item.getRemoteName()) )
				continue;

			long result = db.insert ( "t_medias", null, item.toContentValues () );
			// insert returns -1 on failure; only successful rows get the new id, a cache copy and
			// a place in the count. Listeners are notified once per call, with -1 for id and
			// flags.
			if ( result >= 0 ) {
				item.setId ( result );
				putEntry(item.getId(), item);
				count++;
			}
		}

		if ( inTransaction ) {
			db.setTransactionSuccessful ();
			db.endTransaction ();
		}
		// operation type 0: insert
		notifyListeners ( 0, -1, -1 );
		return count;
	}

	public boolean hasRemoteName ( String remoteName )
	{
		// Empty or null names never match.
		if ( TextUtils.isEmpty ( remoteName ) )
			return false;
		// queryMedias applies the limit of 1 in SQL before hiding unloaded rows, so only the
		// newest row with this name counts; if it is unloaded, the result is false.
		List<GlassMediaItem> list = queryMedias ( "remote_name=?", new String[] { remoteName }
				, false, String.valueOf ( 1 ) );
		GlassMediaItem media = list.isEmpty () ? null : list.get ( 0 );
		return null != media && 4 != media.getLoadState ();
	}

	public boolean isDownloaded ( String remoteName )
	{
		if ( TextUtils.isEmpty ( remoteName ) )
			return false;
		List<GlassMediaItem> list = queryMedias ( "remote_name=?", new String[] { remoteName }
				, false, String.valueOf ( 1 ) );
		GlassMediaItem media = list.isEmpty () ? null : list.get ( 0 );
		return null != media && 2 == media.getLoadState ();
	}

	public void markUnloaded ( List<Long> ids )
	{
		SQLiteDatabase db = helper.getWritableDatabase ();
		// Builds UPDATE t_medias SET load_state=4 WHERE id=?, compiled once and rebound for each
		// id inside one transaction.
		String sql = String.format ( Locale.ENGLISH, "UPDATE %s SET %s=%d WHERE %s=?",
				"t_medias", "load_state", 4, "id" );
		SQLiteStatement statement = db.compileStatement ( sql );

		db.beginTransaction ();
		try {
			for ( long id : ids ) {
				statement.bindLong ( 1, id );
				statement.executeUpdateDelete ();
			}
			db.setTransactionSuccessful ();
		} finally {
			db.endTransaction ();
		}

		// The whole cache is cleared, since any cached copy may still carry an old load state.
		clearCache();
	}

	/**
	 * Drops the cached copies, so the next reads come from the table.
	 */
	public void reset ()
	{
		clearCache ();
	}

	public void markUnloadedOnStart ()
	{
		long time = System.currentTimeMillis ();

		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase ();
		ContentValues values = new ContentValues ();
		values.put ( "load_state", 4 );
		// Rows whose load state is null or anything but 2 become 4; the log reports how many and
		// how long it took.
		int count = sqLiteDatabase.update ( "t_medias", values, "load_state!=? OR load_state IS NULL", new String[] { String.valueOf ( 2 ) } );
		GlassLog.debugFormat ( "GlassMediasStorage", "update %d unloaded media to delay delete, cost: %d", count, System.currentTimeMillis () - time );
	}

	@NonNull
	public List<GlassMediaItem> queryMedias ( @Nullable String selection, @Nullable String[] selectionArgs, boolean includeUnloaded, String limit )
	{
		Cursor cursor = helper.getReadableDatabase ().query ( "t_medias", null, selection, selectionArgs
				, null, null, "id desc", limit );

		List<GlassMediaItem> list = new ArrayList<> ();
		try {
			if ( cursor.moveToFirst () ) {
				do {
					GlassMediaItem item = new GlassMediaItem ().readCursor ( cursor );
					// Rows in state 4 are skipped unless includeUnloaded is set; callers get the
					// freshly read objects, with all dirty bits set, while the cache gets copies.
					if ( ! includeUnloaded && item.getLoadState () == 4 )
						continue;
					putEntry(item.getId(), item);
					list.add ( item );
				} while ( cursor.moveToNext () );
			}
		} catch ( CursorConvertException e ) {
			// A conversion failure ends the walk; rows read before it are still returned.
			GlassLog.warnWithStack ( "GlassMediasStorage", "query medias failed", e );
		} finally {
			cursor.close ();
		}

		return list;
	}

	/**
	 * can also search unloaded items, judge from loadState field
	 */
	@Nullable
	public GlassMediaItem findById ( long id, boolean includeUnloaded )
	{
		// A cache hit is returned whatever includeUnloaded says; only a miss reaches the table.
		GlassMediaItem item = getEntry(id);
		if ( null != item )
			return item;

		List<GlassMediaItem> list = queryMedias ( "id=?", new String[] { String.valueOf ( id ) }
				, includeUnloaded, String.valueOf ( 1 ) );
		item = list.size () == 0 ? null : list.get ( 0 );
		if ( null != item )
			putEntry(item.getId(), item);

		return item;
	}

	@Nullable
	public GlassMediaItem getByRawPath ( String rawPath )
	{
		List<GlassMediaItem> list = queryMedias ( "raw_path=?",
				new String[] { rawPath }, false, String.valueOf ( 1 ) );
		GlassMediaItem item = list.isEmpty () ? null : list.get ( 0 );
		if ( null != item )
			putEntry(item.getId(), item);

		return item;
	}

	public List<GlassMediaItem> listPhotos ( int limit )
	{
		// A limit of -1 means no LIMIT clause; any other value goes to SQL as text. Photos are
		// media type 1.
		return queryMedias ( "media_type=?", new String[] { String.valueOf ( 1 ) }
				, false, limit == -1 ? null : String.valueOf ( limit ) );
	}

	@NonNull
	public List<GlassMediaItem> listPending ( int limit )
	{
		// Pending means no raw path yet or a load state other than 2; state-4 rows are still
		// hidden by queryMedias.
		return queryMedias ( "raw_path is NULL or load_state<>?"
				, new String[] { String.valueOf ( 2 ) }
				, false, limit == -1 ? null : String.valueOf ( limit ) );
	}

	public List<GlassMediaItem> listVideos (int limit)
	{
		return queryMedias ( "media_type=?", new String[] { String.valueOf ( 2 ) }
				, false, limit == -1 ? null : String.valueOf ( limit ) );
	}

	@Override
	public void removeListener ( int operationType, ChangeListener listener )
	{
		super.removeListener ( operationType, listener );
	}

	public boolean updateMedia ( GlassMediaItem item )
	{
		long id = item.getId();

		// The lookup includes unloaded rows, so a row in state 4 is found and the update refused
		// with false.
		GlassMediaItem orig = findById (id, true);
		if ( null != orig && orig.getLoadState () == 4 )
			return false;

		boolean updated = false;
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase ();
			// Only dirty fields are written; the cache entry is then dropped so the next read
			// comes from the table, and listeners get the item's dirty flags. The result is true
			// only when exactly one row changed.
			int changedRows = db.update ( "t_medias", item.toContentValues (), "id=?"
					, new String[] { String.valueOf ( item.getId() ) } );

			removeEntry (item.getId());

			// operation type 2: update
			notifyListeners ( 2, item.getId(), item.getDirtyFlags () );
			updated = 1 == changedRows;
		}
		catch ( Exception ex )
		{
			GlassLog.warnWithStack ( "GlassMediasStorage", "update medias failed", ex );
		}
		return updated;
	}
}

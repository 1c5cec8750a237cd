/*
 * Holds one row of t_medias as a mutable object that records which fields were set. Every setter
 * ORs its field's bit into dirtyFlags, readCursor fills all fields through those setters, and
 * toContentValues turns the dirty bits into column values, so a write covers only fields set since
 * the object was made. A sort key parsed from remoteName orders items by the digit groups in the
 * name.
 */
package glass.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class GlassMediaItem implements Cloneable
{

	/**
	 * One bit per column; toValues selects columns by them and dirtyFlags collects them.
	 */
	public static final int FLAG_ID = 0x01;
	public static final int FLAG_REMOTE_NAME = 0x02;
	public static final int FLAG_THUMB_PATH = 0x04;
	public static final int FLAG_RAW_PATH = 0x08;
	public static final int FLAG_MEDIA_TYPE = 0x10;
	public static final int FLAG_LOAD_STATE = 0x20;
	public static final int FLAG_MEDIA_DURATION = 0x40;
	public static final int FLAG_MEDIA_NEW_LABEL = 0x80;
	public static final int FLAG_MEDIA_CREATION_TIME = 0x100;

	private long mediaId;
	private String remoteName;

	private String thumbPath;
	private String rawPath;
	private int mediaType;
	private int loadState;
	private long mediaDuration;
	private int newLabel;
	private long creationTime;

	// bit set of the fields changed through the setters
	private int dirtyFlags = 0;
	// cached sort key parsed from the remote name
	private String timestamp = null;

	@Override
	protected GlassMediaItem clone () throws CloneNotSupportedException
	{
		// The result of super.clone is discarded; the copy is built field by field, so its
		// dirtyFlags start at 0 and its timestamp is parsed anew on demand.
		super.clone ();
		GlassMediaItem copy = new GlassMediaItem ();
		copy.mediaId = mediaId;
		copy.remoteName = remoteName;
		copy.thumbPath = thumbPath;
		copy.rawPath = rawPath;
		copy.mediaType = mediaType;
		copy.loadState = loadState;
		copy.mediaDuration = mediaDuration;
		copy.newLabel = newLabel;
		copy.creationTime = creationTime;
		return copy;
	}

	public GlassMediaItem readCursor ( Cursor cursor ) throws CursorConvertException
	{
		try {
			// Fields are filled through the setters, so after a read all nine dirty bits are set;
			// any exception from the cursor, such as a missing column, comes out as a
			// CursorConvertException wrapping the cause.
			setId ( cursor.getInt ( cursor.getColumnIndex ( "id" ) ) );
			setRemoteName ( cursor.getString ( cursor.getColumnIndex ( "remote_name" ) ) );
			setThumbPath ( cursor.getString ( cursor.getColumnIndex ( "thumb_path" ) ) );
			setRawPath ( cursor.getString ( cursor.getColumnIndex ( "raw_path" ) ) );
			setMediaType ( cursor.getInt ( cursor.getColumnIndex ( "media_type" ) ) );
			setLoadState ( cursor.getInt ( cursor.getColumnIndex ( "load_state" ) ) );
			setMediaDuration ( cursor.getLong ( cursor.getColumnIndex ( "media_duration" ) ) );
			setNewLabel ( cursor.getInt ( cursor.getColumnIndex ( "media_new_label" ) ) );
			setCreationTime ( cursor.getLong ( cursor.getColumnIndex ( "media_creation_time" ) ) );
			return this;
		} catch ( Exception e ) {
			throw new CursorConvertException ( "CursorConvertException on GlassMediaItem", e );
		}
	}

	public GlassMediaItem ()
	{

	}

	public String getTimestamp ()
	{
		// The parsed key is kept until setRemoteName clears it.
		if ( !TextUtils.isEmpty ( timestamp ) )
			return timestamp;

		Matcher matcher = MediaNamePattern.pattern.matcher ( remoteName );
		// Example: the name ABC_12345678_654321_x matches and yields 12345678654321, the 8-digit
		// and 6-digit groups joined; a name that does not match gets the fixed fallback key, so
		// such items sort together.
		if ( matcher.matches () && matcher.groupCount () == 3 )
			timestamp = matcher.group ( 2 ) + matcher.group ( 3 );
		else
			timestamp = "20130101000000";
		return timestamp;
	}

	private static interface MediaNamePattern
	{
		Pattern pattern = Pattern.compile ( "([A-Z]{3})_([0-9]{8})_([0-9]{6})_.*" );
	}

	public static class MediaTimestampComparator implements Comparator<GlassMediaItem>
	{
		@Override
		public int compare ( GlassMediaItem lhs, GlassMediaItem rhs )
		{
			// Keys are 14 digits in each case, so this string comparison gives ascending numeric
			// order.
			return lhs.getTimestamp ().compareTo ( rhs.getTimestamp () );
		}
	}

	public ContentValues toValues ( int flags )
	{
		ContentValues values = new ContentValues ();
		// A column is written only when its bit is set; for example flags 0x22 put remote_name and
		// load_state and nothing else.
		if ( ( flags & FLAG_ID ) > 0 )
			values.put ( "id", getId () );
		if ( ( flags & FLAG_REMOTE_NAME ) > 0 )
			values.put ( "remote_name", getRemoteName () );
		if ( ( flags & FLAG_THUMB_PATH ) > 0 )
			values.put ( "thumb_path", getThumbPath () );
		if ( ( flags & FLAG_RAW_PATH ) > 0 )
			values.put ( "raw_path", getRawPath () );
		if ( ( flags & FLAG_MEDIA_TYPE ) > 0 )
			values.put ( "media_type", getMediaType () );
		if ( ( flags & FLAG_LOAD_STATE ) > 0 )
			values.put ( "load_state", getLoadState () );
		if ( ( flags & FLAG_MEDIA_DURATION ) > 0 )
			values.put ( "media_duration", getMediaDuration () );
		if ( ( flags & FLAG_MEDIA_NEW_LABEL ) > 0 )
			values.put ( "media_new_label", getNewLabel () );
		if ( ( flags & FLAG_MEDIA_CREATION_TIME ) > 0 )
			values.put ( "media_creation_time", getCreationTime () );
		return values;
	}

	public void setMediaType ( int mediaType )
	{
		this.dirtyFlags |= FLAG_MEDIA_TYPE;
		this.mediaType = mediaType;
	}

	public void setRawPath ( String rawPath )
	{
		this.dirtyFlags |= FLAG_RAW_PATH;
		this.rawPath = rawPath;
	}

	public void setRemoteName ( String remoteName )
	{
		this.dirtyFlags |= FLAG_REMOTE_NAME;
		this.remoteName = remoteName;
		// Clearing the cached key makes getTimestamp parse the new name.
		this.timestamp = null;
	}

	public void setThumbPath ( String thumbPath )
	{
		this.dirtyFlags |= FLAG_THUMB_PATH;
		this.thumbPath = thumbPath;
	}

	public void setCreationTime ( long creationTime )
	{
		this.dirtyFlags |= FLAG_MEDIA_CREATION_TIME;
		this.creationTime = creationTime;
	}

	public void setId ( long id )
	{
		this.dirtyFlags |= FLAG_ID;
		this.mediaId = id;
	}

	public void setLoadState ( int loadState )
	{
		this.dirtyFlags |= FLAG_LOAD_STATE;
		this.loadState = loadState;
	}

	public void setMediaDuration ( long mediaDuration )
	{
		this.dirtyFlags |= FLAG_MEDIA_DURATION;
		this.mediaDuration = mediaDuration;
	}

	public void setNewLabel ( int newLabel )
	{
		this.dirtyFlags |= FLAG_MEDIA_NEW_LABEL;
		this.newLabel = newLabel;
	}

	public int getDirtyFlags ()
	{
		return dirtyFlags;
	}

	public long getCreationTime ()
	{
		return creationTime;
	}

	public ContentValues toContentValues ()
	{
		// An object fresh from readCursor has every bit set and writes all columns, while a clone
		// has none until setters run.
		return toValues ( dirtyFlags );
	}

	public long getId ()
	{
		return mediaId;
	}

	public int getLoadState ()
	{
		return loadState;
	}

	public long getMediaDuration ()
	{
		return mediaDuration;
	}

	public int getNewLabel ()
	{
		return newLabel;
	}

	public int getMediaType ()
	{
		return mediaType;
	}

	public String getRawPath ()
	{
		return rawPath;
	}

	public String getRemoteName ()
	{
		return remoteName;
	}

	public String getThumbPath ()
	{
		return thumbPath;
	}

	public boolean isVideo ()
	{
		// Media type 2 is the value listVideos filters on; listPhotos uses 1.
		return mediaType == 2;
	}
}

/*
 * Holds one row of t_networks and records in dirtyFlags which fields its setters touched.
 * readCursor fills every field through the setters, and toContentValues writes just the flagged
 * columns, which is what NetworkInfoStorage inserts and updates.
 */
package glass.storage;

import android.content.ContentValues;
import android.database.Cursor;

public class GlassNetworkInfo implements Cloneable
{
	/**
	 * One bit per column; toValues includes a column when its bit is set, for example 0x06 gives
	 * ssid and password.
	 */
	public static final int FLAG_ID = 0x01;
	public static final int FLAG_SSID = 0x02;
	public static final int FLAG_PASSWORD = 0x04;
	public static final int FLAG_IP_ADDRESS = 0x08;

	private long id;
	private String ssid;
	private String password;
	private String ipAddress;

	private int dirtyFlags = 0;

	@Override
	protected GlassNetworkInfo clone () throws CloneNotSupportedException
	{
		// The result of super.clone is discarded; the copy is built field by field, so its
		// dirtyFlags start at 0.
		super.clone ();
		GlassNetworkInfo copy = new GlassNetworkInfo ();
		copy.id = id;
		copy.ssid = ssid;
		copy.password = password;
		copy.ipAddress = ipAddress;
		return copy;
	}

	public GlassNetworkInfo readCursor ( Cursor cursor ) throws CursorConvertException
	{
		try {
			// Any cursor failure, such as a missing column, is rethrown as CursorConvertException;
			// on success all four dirty bits are set.
			setId ( cursor.getInt ( cursor.getColumnIndex ( "id" ) ) );
			setSsid ( cursor.getString ( cursor.getColumnIndex ( "ssid" ) ) );
			setPassword ( cursor.getString ( cursor.getColumnIndex ( "password" ) ) );
			setIpAddress ( cursor.getString ( cursor.getColumnIndex ( "ip_address" ) ) );
			return this;
		} catch ( Exception e ) {
			throw new CursorConvertException ( "CursorConvertException on GlassNetworkInfo", e );
		}
	}

	public ContentValues toValues ( int flags )
	{
		ContentValues values = new ContentValues ();
		if ( ( flags & FLAG_ID ) > 0 )
			values.put ( "id", getId () );
		if ( ( flags & FLAG_SSID ) > 0 )
			values.put ( "ssid", getSsid () );
		if ( ( flags & FLAG_PASSWORD ) > 0 )
			values.put ( "password", getPassword () );
		if ( ( flags & FLAG_IP_ADDRESS ) > 0 )
			values.put ( "ip_address", getIpAddress () );
		return values;
	}

	public void setId ( long id )
	{
		this.dirtyFlags |= FLAG_ID;
		this.id = id;
	}

	public void setIpAddress ( String ipAddress )
	{
		this.dirtyFlags |= FLAG_IP_ADDRESS;
		this.ipAddress = ipAddress;
	}

	public void setPassword ( String password )
	{
		this.dirtyFlags |= FLAG_PASSWORD;
		this.password = password;
	}

	public void setSsid ( String ssid )
	{
		this.dirtyFlags |= FLAG_SSID;
		this.ssid = ssid;
	}

	public int getDirtyFlags ()
	{
		return this.dirtyFlags;
	}

	public ContentValues toContentValues ()
	{
		// If setId was called, the id column is written as well.
		return toValues ( dirtyFlags );
	}

	public long getId ()
	{
		return this.id;
	}

	public String getIpAddress ()
	{
		return this.ipAddress;
	}

	public String getPassword ()
	{
		return this.password;
	}

	public String getSsid ()
	{
		return this.ssid;
	}
}

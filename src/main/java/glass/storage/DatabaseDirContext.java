/*
 * Redirects database file lookups and opens into one fixed directory, so a SQLiteOpenHelper built
 * on this wrapper keeps its database file there instead of in the default location.
 */
package glass.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import glass.GlassUtils;

/**
 * Context Wrapper, database directory redirector
 */

public class DatabaseDirContext extends ContextWrapper
{
	private String directory;

	public DatabaseDirContext ( Context base, String directory )
	{
		super ( base );
		this.directory = directory;
	}

	@Override
	public File getDatabasePath ( String name )
	{
		// GlassUtils.ensureDirectory runs on every lookup, before the path is built; the path is
		// just directory, separator and name joined.
		GlassUtils.ensureDirectory ( directory );
		return new File ( directory + File.separator + name );
	}
	
	@Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode argument is ignored in both overloads; opening goes straight to SQLiteDatabase
        // with the redirected path.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

	@Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}

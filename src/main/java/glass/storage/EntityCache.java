/*
 * Keeps a small LRU map from entity id to a private copy of each entity, plus per-operation
 * listener lists that subclasses fire after database writes. Copies go through copyEntity both
 * when stored and when read, so callers never hold the cached instance itself.
 */
package glass.storage;

import android.util.LruCache;

import java.util.LinkedList;

public abstract class EntityCache<T>
{
	// one listener list per operation type: 0 insert, 1 delete, 2 update
	private LinkedList<EntityCache.ChangeListener>[] listeners = (LinkedList<ChangeListener>[]) new LinkedList[3];
	private LruCache<Long, T> cache;

	public EntityCache ( final int maxSize )
	{
		for ( int i = 0; i < 3; i++ )
			listeners[i] = new LinkedList<> ();

		cache = new LruCache<> ( maxSize );
	}

	public EntityCache ()
	{
		// The default cache holds five entries; LruCache counts entries here because sizeOf is not
		// overridden.
		this ( 5 );
	}

	protected void addListener ( int operationType, ChangeListener listener )
	{
		synchronized ( this ) {
			listeners[operationType].add ( listener );
		}
	}

	protected void removeListener ( int operationType, ChangeListener listener )
	{
		synchronized ( this ) {
			listeners[operationType].remove ( listener );
		}
	}

	protected abstract T copyEntity ( T entity );

	protected void clearCache ()
	{
		cache.evictAll ();
	}
	
	protected T getEntry ( long id )
	{
		T t = cache.get ( id );
		if ( null == t )
			return null;

		t = copyEntity ( t );
		return t;
	}

	protected void notifyListeners ( int operationType, long entityId, int changedFlags )
	{
		// The listener list is copied under the lock and callbacks run outside it, so a listener
		// may add or remove listeners without disturbing this loop.
		LinkedList<ChangeListener> list = new LinkedList<> ();
		synchronized ( this ) {
			list.addAll ( listeners[operationType] );
		}

		for ( ChangeListener listener : list )
			listener.onChanged ( operationType, entityId, changedFlags );
	}

	protected void removeEntry ( long id )
	{
		cache.remove ( id );
	}
	
	protected void putEntry ( long id, T entry )
	{
		cache.put ( id, copyEntity ( entry ) );
	}

	public interface ChangeListener
	{
		void onChanged ( int operationType, long entityId, int changedFlags );
	}
}

// Stand-in for the billing host's Iter (iteration over a JDBC result set): only the members the ipn module calls.
package seltevo.billing.server.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Iter
{
	public interface LoadFromRS<T>
	{
		public T getFromRS( ResultSet rs )
			throws SQLException;
	}

	/** one pass over the rows; the statement is closed when the rows are exhausted */
	public static class ResultSetIterator<T>
		implements Iterable<T>, Iterator<T>
	{
		private final ResultSet rs;
		private final LoadFromRS<T> loader;
		private final PreparedStatement ps;
		private Boolean hasNext;

		public ResultSetIterator( ResultSet rs, LoadFromRS<T> loader, PreparedStatement ps )
		{
			this.rs = rs;
			this.loader = loader;
			this.ps = ps;
		}

		@Override
		public Iterator<T> iterator()
		{
			return this;
		}

		@Override
		public boolean hasNext()
		{
			if( hasNext == null )
			{
				try
				{
					hasNext = rs.next();
					if( !hasNext && ps != null )
					{
						ps.close();
					}
				}
				catch( SQLException e )
				{
					throw new IllegalStateException( e );
				}
			}
			return hasNext;
		}

		@Override
		public T next()
		{
			if( !hasNext() )
			{
				throw new NoSuchElementException();
			}
			hasNext = null;
			try
			{
				return loader.getFromRS( rs );
			}
			catch( SQLException e )
			{
				throw new IllegalStateException( e );
			}
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}

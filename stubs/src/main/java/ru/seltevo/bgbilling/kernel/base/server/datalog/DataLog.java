// Stand-in for the billing host's DataLog: only the typed parameter key that data-log writers carry.
package ru.seltevo.bgbilling.kernel.base.server.datalog;

public class DataLog
{
	public static class Parameter<T>
	{
		private final String name;

		public Parameter( String name )
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}

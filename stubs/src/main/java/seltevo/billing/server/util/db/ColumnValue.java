// Stand-in for the billing host's ColumnValue (a column's new value for TableCopier): only the members the ipn module calls.
package seltevo.billing.server.util.db;

public class ColumnValue
{
	private final boolean parameter;
	private final Object value;

	/** parameter true: value is bound as a statement parameter; false: value is SQL text */
	public ColumnValue( boolean parameter, Object value )
	{
		this.parameter = parameter;
		this.value = value;
	}

	public boolean isParameter()
	{
		return parameter;
	}

	public Object getValue()
	{
		return value;
	}
}

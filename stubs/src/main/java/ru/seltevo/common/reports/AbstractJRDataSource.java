// Stand-in for the billing host's AbstractJRDataSource: a JasperReports data source whose field values are read
// from the current row by one JRDataSourceField per report field.
package ru.seltevo.common.reports;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public abstract class AbstractJRDataSource<F extends AbstractJRDataSource.JRDataSourceField<D, ?>, D>
	implements JRDataSource
{
	public static interface JRDataSourceField<D, V>
	{
		public V getValue( D val )
			throws JRException;
	}

	protected D current;
	private final Map<String, F> fields = new HashMap<String, F>();

	protected abstract F newField( JRField jrField );

	public Object getFieldValue( JRField jrField )
		throws JRException
	{
		F field = fields.get( jrField.getName() );
		if( field == null )
		{
			fields.put( jrField.getName(), field = newField( jrField ) );
		}
		return field.getValue( current );
	}
}

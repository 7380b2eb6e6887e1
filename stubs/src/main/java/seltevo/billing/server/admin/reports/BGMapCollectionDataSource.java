// Stand-in for the billing host's BGMapCollectionDataSource: report rows given as maps of field values.
package seltevo.billing.server.admin.reports;

import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public class BGMapCollectionDataSource
	extends JRMapCollectionDataSource
{
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public BGMapCollectionDataSource( Collection<Map<String, Object>> rows )
	{
		super( (Collection)rows );
	}
}

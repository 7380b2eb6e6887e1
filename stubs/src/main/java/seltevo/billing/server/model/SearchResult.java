// Stand-in for the billing host's SearchResult (a search's filter period, page and found rows): only the members the ipn module calls.
package seltevo.billing.server.model;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class SearchResult<T>
{
	/** null: a search for all rows */
	private Page page;
	private Period period = new Period();
	private List<T> list = new ArrayList<T>();

	public Page getPage()
	{
		return page;
	}

	public Period getPeriod()
	{
		return period;
	}

	public List<T> getList()
	{
		return list;
	}
}

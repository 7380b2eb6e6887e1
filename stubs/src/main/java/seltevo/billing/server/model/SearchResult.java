// Stand-in for the billing host's SearchResult (a search's filter period, page and found rows): only the members the ipn module calls.
package seltevo.billing.server.model;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class SearchResult<T>
{
	private Page page;
	private Period period = new Period();
	private List<T> list = new ArrayList<T>();

	/** a search for all rows */
	public SearchResult()
	{
	}

	public SearchResult( Page page )
	{
		this.page = page;
	}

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

// Stand-in for the billing host's contract ActionBase: a web cabinet action of a contract, with an error message for the page.
package seltevo.billing.server.contract.action.base;

import javax.servlet.http.HttpServletResponse;

public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/** Shown on the page as the root's "error" attribute. */
	public void setWebErrorMessage( String message )
	{
		rootNode.setAttribute( "error", message );
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}
}

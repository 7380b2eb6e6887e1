// Stand-in for the billing kernel's tariff request: parameters in, answer out, accepted flag and errors.
package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Map;

public class TariffRequest
{
    private Map<String, Object> requestParams = new HashMap<String, Object>();
    private Map<String, Object> responseParams = new HashMap<String, Object>();
    private boolean accepted = false;
    private StringBuilder errors = new StringBuilder();

    public void setRequestParam( String key, Object value )
    {
        requestParams.put( key, value );
    }

    public Object getRequestParam( String key )
    {
        return requestParams.get( key );
    }

    public void setResponseParam( String key, Object value )
    {
        responseParams.put( key, value );
    }

    public Object getResponseParam( String key )
    {
        return responseParams.get( key );
    }

    public void setAccepted()
    {
        accepted = true;
    }

    public boolean wasAccepted()
    {
        return accepted;
    }

    public void addError( String error )
    {
        errors.append( error ).append( "\n" );
    }

    public String getErors()
    {
        return errors.toString();
    }

    @Override
    public String toString()
    {
        return "request=" + requestParams + "; response=" + responseParams;
    }
}

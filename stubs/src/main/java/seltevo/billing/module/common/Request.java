// Stand-in for the host client's request: the parameters of one call to the server's /executer.
package seltevo.billing.module.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request
{
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public void setModule(String module)
    {
        setAttribute("module", module);
    }

    public void setAction(String action)
    {
        setAttribute("action", action);
    }

    public void setModuleID(int mid)
    {
        setAttribute("mid", mid);
    }

    public void setModuleId(int mid)
    {
        setModuleID(mid);
    }

    public void setContractID(int cid)
    {
        setAttribute("cid", cid);
    }

    public void setAttribute(String name, Object value)
    {
        if(value == null)
            params.remove(name);
        else
            params.put(name, String.valueOf(value));
    }

    public Map<String, String> getParams()
    {
        return params;
    }
}

/*
 * Monitor panel that shows, for one gate, which port belongs to which contract. setData sends a
 * GatePort request with operation getPortMonitor and the current gateId, then fills the two-column
 * table with the returned DataMap rows; a null result keeps the previous rows.
 */
package ru.seltevo.bgbilling.modules.ipn.client;

import seltevo.billing.module.common.Request;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.Result;

public class PortMonitorPanel extends AbstractMonitorPanel
{
    public PortMonitorPanel()
    {
        super();

        model = new BGTableModel<DataMap>("accounts")
        {
            protected void initColumns()
            {
                this.addColumn("порт", -1, 150, 200, null, false);
                this.addColumn("Договор", -1, 150, -1, null, true);
            }

            @Override
            public Object getValue(DataMap val, int column)
            {
                Object result = null;

                // The column index follows the order in initColumns: 0 reads the row's port key
                // and 1 its title key; any other index yields null.
                switch (column)
                {
                    case 0:
                        result = val.get("port");
                        break;
                    case 1:
                        result = val.get("title");
                        break;
                    default:
                        break;
                }
                return result;
            }
        };
    }

    public void setData()
    {
        Request req = ((ClientContext) getContext()).newRequest("GatePort");
        req.setAttribute("operation", "getPortMonitor");
        req.setAttribute("gateId", gateId);
        Result<DataMap> result = ((ClientContext) getContext()).getResponseResult(req, DataMap.class);
        if (result != null)
        {
            model.setData(result.getList());
        }
    }
}

/*
 * Monitor panel that lists the contracts of one gate in a single-column table. setData sends a
 * GateContract request with operation getContractMonitor and the current gateId, then loads the
 * returned strings into the model; a null result leaves the table as it was.
 */
package ru.seltevo.bgbilling.modules.ipn.client;

import seltevo.billing.module.common.Request;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Result;

public class ContractMonitorPanel extends AbstractMonitorPanel
{
    public ContractMonitorPanel()
    {
        super();

        model = new BGTableModel<String>("contracts")
        {
            protected void initColumns()
            {
                addColumn("Договор", -1, 150, -1, null, true);
            }

            @Override
            public Object getValue(String val, int column)
            {
                // Rows are plain strings, so the row itself is the cell value.
                return val;
            }
        };
    }

    public void setData()
    {
        Request req = ((ClientContext) getContext()).newRequest("GateContract");
        req.setAttribute("operation", "getContractMonitor");
        req.setAttribute("gateId", gateId);
        Result<String> result = ((ClientContext) getContext()).getResponseResult(req, String.class);
        if (result != null)
        {
            model.setData(result.getList());
        }
    }
}

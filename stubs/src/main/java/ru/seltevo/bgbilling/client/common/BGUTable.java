// Stand-in for the host client's new-style table; a BGTableModel gets the table for its selection
// and its column widths.
package ru.seltevo.bgbilling.client.common;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import ru.seltevo.common.client.table.BGTableModel;

public class BGUTable extends JTable
{
    public BGUTable(TableModel model)
    {
        super(model);
        if (model instanceof BGTableModel)
            ((BGTableModel<?>)model).setTable(this);
    }
}

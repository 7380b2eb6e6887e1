// Stand-in for the host client's table model over a list of row objects.
package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public abstract class BGTableModel<T> extends AbstractTableModel
{
    private List<String> titles = new ArrayList<String>();
    private List<int[]> widths = new ArrayList<int[]>();
    private List<T> rows = new ArrayList<T>();
    private JTable table;

    public BGTableModel(String name)
    {
        initColumns();
    }

    protected abstract void initColumns();

    public abstract Object getValue(T row, int column);

    /** Widths of -1 are left unset. */
    protected void addColumn(String title, int minWidth, int prefWidth, int maxWidth, String format, boolean resizable)
    {
        titles.add(title);
        widths.add(new int[]{ minWidth, prefWidth, maxWidth, resizable ? 1 : 0 });
    }

    public void setTable(JTable table)
    {
        this.table = table;
        for (int i = 0; i < widths.size(); i++)
        {
            TableColumn column = table.getColumnModel().getColumn(i);
            int[] w = widths.get(i);
            if (w[0] >= 0)
                column.setMinWidth(w[0]);
            if (w[2] >= 0)
                column.setMaxWidth(w[2]);
            if (w[1] >= 0)
                column.setPreferredWidth(w[1]);
            column.setResizable(w[3] == 1);
        }
    }

    @SuppressWarnings("unchecked")
    public void setData(List<?> data)
    {
        rows = data == null ? new ArrayList<T>() : new ArrayList<T>((List<T>)data);
        fireTableDataChanged();
    }

    public T getSelectedRow()
    {
        int row = table == null ? -1 : table.getSelectedRow();
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return titles.size();
    }

    public String getColumnName(int column)
    {
        return titles.get(column);
    }

    public Object getValueAt(int row, int column)
    {
        return getValue(rows.get(row), column);
    }
}

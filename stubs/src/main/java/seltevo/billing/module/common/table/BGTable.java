// Stand-in for the host client's table: columns are defined in the module descriptor
// (<tables><table id=".."><column id=".." title=".." width=".." [editable="true"]/>), rows come from
// <data><row attr=".."/> replies, one cell per column id.
package seltevo.billing.module.common.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class BGTable extends JTable
{
    private List<String> columnIds = new ArrayList<String>();
    private List<Boolean> editable = new ArrayList<Boolean>();

    public BGTable()
    {
        setModel(new DefaultTableModel()
        {
            public boolean isCellEditable(int row, int column)
            {
                return column < editable.size() && editable.get(column);
            }
        });
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public void setHeader(String rbName, String tableId)
    {
        setHeader(rbName, ClientUtils.loadModuleDoc(rbName), tableId);
    }

    public void setHeader(String rbName, Document moduleDoc, String tableId)
    {
        columnIds.clear();
        editable.clear();
        Vector<String> titles = new Vector<String>();
        List<Integer> widths = new ArrayList<Integer>();
        NodeList tables = moduleDoc.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++)
        {
            Element table = (Element)tables.item(i);
            if (!tableId.equals(table.getAttribute("id")))
                continue;
            NodeList columns = table.getElementsByTagName("column");
            for (int j = 0; j < columns.getLength(); j++)
            {
                Element column = (Element)columns.item(j);
                columnIds.add(column.getAttribute("id"));
                titles.add(column.getAttribute("title"));
                editable.add("true".equals(column.getAttribute("editable")));
                widths.add(column.hasAttribute("width") ? Integer.parseInt(column.getAttribute("width")) : -1);
            }
        }
        ((DefaultTableModel)getModel()).setDataVector(new Vector<Vector<Object>>(), titles);
        for (int i = 0; i < widths.size(); i++)
        {
            if (widths.get(i) > 0)
                getColumnModel().getColumn(i).setPreferredWidth(widths.get(i));
        }
    }

    /** Rows from the "data" child of the given node (or the node itself when it is the data element). */
    public void updateData(Node node)
    {
        removeRows();
        if (node == null)
            return;
        Node data = "data".equals(node.getNodeName()) ? node : null;
        for (Node n = node.getFirstChild(); n != null && data == null; n = n.getNextSibling())
        {
            if ("data".equals(n.getNodeName()))
                data = n;
        }
        if (data == null)
            return;
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!"row".equals(n.getNodeName()))
                continue;
            Vector<Object> row = new Vector<Object>();
            for (String id : columnIds)
                row.add(((Element)n).getAttribute(id));
            addRow(row);
        }
    }

    public void addRow(Vector<?> row)
    {
        ((DefaultTableModel)getModel()).addRow(row);
    }

    public void removeRow(int row)
    {
        ((DefaultTableModel)getModel()).removeRow(row);
    }

    public void removeRows()
    {
        ((DefaultTableModel)getModel()).setRowCount(0);
    }

    public String getColumnValueString(int row, String columnId)
    {
        int column = columnIds.indexOf(columnId);
        if (column < 0 || row < 0 || row >= getRowCount())
            return null;
        Object value = getModel().getValueAt(row, column);
        return value == null ? null : value.toString();
    }

    public void setColumnValue(int row, String columnId, Object value)
    {
        int column = columnIds.indexOf(columnId);
        if (column >= 0)
            getModel().setValueAt(value, row, column);
    }

    public String getRowID(int row, String columnId)
    {
        return getColumnValueString(row, columnId);
    }

    /** The row's id: its "id" column, else its first column. */
    public String getRowID(int row)
    {
        return columnIds.contains("id") ? getColumnValueString(row, "id") : getColumnValueString(row, columnIds.get(0));
    }
}

// Stand-in for the host client's helpers: reply status, lists, combo boxes, table ids, icons and
// the module descriptor (module.xml next to the module's client classes).
package ru.seltevo.bgbilling.client.util;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.table.BGTable;

public class ClientUtils
{
    private static final Map<String, Document> moduleDocs = new HashMap<String, Document>();

    /** False for no document (nothing was sent) and, after showing its text, for an error reply. */
    public static boolean checkStatus(Component parent, Document doc)
    {
        if (doc == null)
            return false;
        if ("ok".equals(doc.getDocumentElement().getAttribute("status")))
            return true;
        JOptionPane.showMessageDialog(parent, doc.getDocumentElement().getTextContent().trim(), "Ошибка", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    public static boolean checkStatus(Document doc)
    {
        return checkStatus(null, doc);
    }

    /** The id of the selected row; with no selection the message is shown and null returned. */
    public static String getRowID(Component parent, JTable table, String message)
    {
        int row = table.getSelectedRow();
        if (row < 0)
        {
            JOptionPane.showMessageDialog(parent, message, "Сообщение", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return ((BGTable)table).getRowID(row);
    }

    public static String getRowID(BGTable table, String column)
    {
        int row = table.getSelectedRow();
        return row < 0 ? null : table.getColumnValueString(row, column);
    }

    /** Ctrl+I on the table shows the selected row's id. */
    public static void addShowCodeListener(final BGTable table)
    {
        table.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_I && table.getSelectedRow() >= 0)
                    JOptionPane.showMessageDialog(table, "Код = " + table.getRowID(table.getSelectedRow()), "Код",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    public static DefaultComboBoxModel buildComboBox(Node list, String selectId)
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                Element e = (Element)n;
                ComboBoxItem item = new ComboBoxItem(e.getAttribute("id"), e.getAttribute("title"));
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                    item.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                model.addElement(item);
                if (e.getAttribute("id").equals(selectId))
                    model.setSelectedItem(item);
            }
        }
        return model;
    }

    public static void buildComboBox(JComboBox combo, Node list, String selectId)
    {
        combo.setModel(buildComboBox(list, selectId));
    }

    public static boolean setComboBoxSelection(JComboBox combo, String id)
    {
        for (int i = 0; id != null && i < combo.getItemCount(); i++)
        {
            Object item = combo.getItemAt(i);
            if (item instanceof ComboBoxItem && id.equals(String.valueOf(((ComboBoxItem)item).getObject())))
            {
                combo.setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    public static String getIDFromComboBox(JComboBox combo)
    {
        Object item = combo.getSelectedItem();
        return item instanceof ComboBoxItem ? String.valueOf(((ComboBoxItem)item).getObject()) : null;
    }

    /** Items with the title as text and every attribute of the element. */
    public static void buildList(JList list, Node node)
    {
        DefaultListModel model = new DefaultListModel();
        for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                Element e = (Element)n;
                ListItem item = new ListItem(e.getAttribute("title"));
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                    item.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                model.addElement(item);
            }
        }
        list.setModel(model);
    }

    public static void setListSelection(JList list, String id)
    {
        for (int i = 0; id != null && i < list.getModel().getSize(); i++)
        {
            if (id.equals(String.valueOf(((ListItem)list.getModel().getElementAt(i)).getAttribute("id"))))
            {
                list.setSelectedIndex(i);
                return;
            }
        }
    }

    public static String getIDFromList(JList list)
    {
        Object item = list.getSelectedValue();
        return item == null ? null : String.valueOf(((ListItem)item).getAttribute("id"));
    }

    /** The text of the element's line children joined with "\n". */
    public static String linesToString(Element element)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Node n = element == null ? null : element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                if (!first)
                    sb.append("\n");
                sb.append(n.getTextContent());
                first = false;
            }
        }
        return sb.toString();
    }

    /** Icons come from /img/<name>.png on the classpath; a missing icon is a blank placeholder. */
    public static Icon getIcon(String name)
    {
        URL url = ClientUtils.class.getResource("/img/" + name + ".png");
        return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /** The resource name of the module descriptor for a client class: module.xml in its package or above. */
    public static String getModuleDocName(Class<?> cls)
    {
        String path = cls.getPackage() == null ? "" : cls.getPackage().getName().replace('.', '/');
        while (path.length() > 0)
        {
            if (ClientUtils.class.getClassLoader().getResource(path + "/module.xml") != null)
                return path + "/module.xml";
            path = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        }
        return null;
    }

    public static Document getModuleDoc(Class<?> cls)
    {
        return loadModuleDoc(getModuleDocName(cls));
    }

    public static synchronized Document loadModuleDoc(String name)
    {
        if (name == null)
            return null;
        Document doc = moduleDocs.get(name);
        if (doc == null)
        {
            try (InputStream in = ClientUtils.class.getClassLoader().getResourceAsStream(name))
            {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                moduleDocs.put(name, doc);
            }
            catch (Exception e)
            {
                throw new RuntimeException("module descriptor " + name, e);
            }
        }
        return doc;
    }
}

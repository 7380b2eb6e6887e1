/*
 * Edits a DLink gate contract rule as a table with one row per IP address of the contract. setData
 * loads the contract's address ranges and, for an existing rule, its stored text. It then expands
 * each range into rows and fills the port and MAC columns from the rule. stopEdit reads the table
 * back into rule text of the form port[:mac]:ip joined by ";", sends it with the action from
 * getUpdateAction, and returns to the gate list. Subclasses change the table layout through
 * getTableName and can transform the loaded rule text through getRule.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Редактор контрактных правил для шлюза DLink
 */
public class DlinkContractRuleEditor
    extends ContractRuleEditorPanel
{
    /**
     * Column 0 holds the IP, column 1 the port and, when the header has one, column 2 the MAC;
     * stopEdit reads them in that order.
     */
    private BGTable ipPortTable = new BGTable();

    public DlinkContractRuleEditor()
    {
        jbInit();
        // getTableName is called from the constructor, before subclass fields are initialised, so
        // overrides must return a constant.
        ipPortTable.setHeader(rb_name, moduleDoc, getTableName());
    }

    private void jbInit()
    {
        this.setLayout(new GridBagLayout());

        JPanel topPanel = new JPanel(new GridBagLayout());
        this.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        addRulePanel();

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        this.add(okCancel, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        okCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any action command other than "ok" is handled as cancel.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
    }

    protected void addRulePanel()
    {
        JPanel rulePanel = new JPanel(new GridBagLayout());
        rulePanel.setBorder( new BGTitleBorder(" Правило "));
        JScrollPane ruleScroll = new JScrollPane(ipPortTable);
        rulePanel.add(ruleScroll, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        this.add(rulePanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData()
    {
        Request req = new Request();
        req.setModule(module);
        req.setAction("AddressContractInfo");
        req.setModuleID(mid);
        req.setContractID(cid);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        req.setAttribute("date", sdf.format(new Date()));

        Document mainDoc = getDocument(req);

        if(ClientUtils.checkStatus(this, mainDoc))
        {
            String data = "";

            // An id of "0" means a new rule: nothing is fetched and data stays empty, so every row
            // gets only its IP.
            if(!"0".equals(id))
            {
                req = new Request();
                req.setModule(module);
                req.setAction("GetContractRule");
                req.setModuleID(mid);
                req.setAttribute("id", id);
                req.setContractID(cid);

                Document doc = getDocument(req);

                if(ClientUtils.checkStatus(this, doc))
                {
                    Element rule = XMLUtils.getElement(doc, "rule");
                    data = getRule(ClientUtils.linesToString(rule));
                }
            }

            Map<String, String> ipDataMap = new HashMap<>();
            StringTokenizer st = new StringTokenizer(data, ";");
            while(st.hasMoreTokens())
            {
                String token = st.nextToken().trim();

                int pos = token.lastIndexOf(':');

                if(pos > 0)
                {
                    ipDataMap.put(token.substring(pos + 1), token.substring(0, pos));
                }
            }

            // Cleared first so that calling setData again does not append to the old rows.
            ipPortTable.removeRows();

            NodeList rows = XMLUtils.selectNodesFromDocElement(mainDoc, "/data/table/data/row");

            for(int i = 0, size = rows.getLength(); i < size; i++)
            {
                Element row = (Element)rows.item(i);

                String addressRange = row.getAttribute("address_range");
                String comment = row.getAttribute("comment");

                // Only ranges written as "a.b.c.d - e.f.g.h", with whitespace around the dash,
                // split into two parts; any other form is skipped.
                String[] addresses = addressRange.split("\\s+\\-\\s+");
                if(addresses.length == 2)
                {
                    long address1 = IPUtils.convertStringIPtoLong(addresses[0].trim(), 0);
                    long address2 = IPUtils.convertStringIPtoLong(addresses[1].trim(), 0);

                    if(addresses[0].trim().equals("0.0.0.0") || addresses[1].trim().equals("255.255.255.255"))
                    {
                        continue;
                    }

                    ModTreeNode rangeNode = new ModTreeNode();
                    rangeNode.setAttribute("id", "0");
                    rangeNode.setEn(true);
                    rangeNode.setText(addressRange + " [" + comment + "]");
                    rangeNode.setIcon("closed");

                    if(address2 - address1 > 200)
                    {
                        address2 = address1 + 200;
                    }

                    for(long address = address1; address <= address2; address++)
                    {
                        String addressString = IPUtils.convertLongIpToString(address);

                        String ipData = ipDataMap.get(addressString);

                        Vector<String> rowData = new Vector<String>(2);

                        rowData.add(addressString);

                        if(ipData != null)
                        {
                            // The stored parts become the columns after the IP, in their stored
                            // order: the port, then the MAC if present.
                            for(String param : ipData.split(":"))
                            {
                                rowData.add(param);
                            }
                        }

                        ipPortTable.addRow(rowData);
                    }
                }
            }
        }
    }

    /**
     * On save, builds the rule from the table and refreshes the gate list only when the server
     * reports success; on cancel it returns to the list at once. contractGates must be set before
     * either path runs.
     */
    private void stopEdit(boolean save)
    {
        if(save)
        {
            StringBuilder rule = new StringBuilder();

            String ip;
            String port;
            String mac;

            for(int i = 0, size = ipPortTable.getRowCount(); i < size; i++)
            {
                ip = (String)ipPortTable.getValueAt(i, 0);
                port = (String)ipPortTable.getValueAt(i, 1);

                mac = null;

                // проверка MAC
                if(ipPortTable.getColumnCount() > 2 && !Utils.isEmptyString((String)ipPortTable.getValueAt(i, 2)))
                {
                    mac = (String)ipPortTable.getValueAt(i, 2);
                    // Colons become dashes because ':' separates the fields of the rule, and
                    // setData splits on it when reloading.
                    mac = mac.replace(':', '-');
                    if(!Utils.checkMacAddres(mac))
                    {
                        JOptionPane.showMessageDialog(this, mac, "Неверный MAC адрес", JOptionPane.ERROR_MESSAGE);
                        // One bad MAC aborts the whole save, and no request is sent.
                        return;
                    }
                }

                if(Utils.notBlankString(port) && Utils.parseInt(port) > 0)
                {
                    if(rule.length() > 0)
                    {
                        rule.append(";");
                    }

                    rule.append(port);
                    if(Utils.notBlankString(mac))
                    {
                        rule.append(":");
                        rule.append(mac);
                    }
                    rule.append(":");
                    rule.append(ip);
                }
            }

            Request req = new Request();
            req.setModule(module);
            req.setAction(getUpdateAction());
            req.setModuleID(mid);
            req.setAttribute("id", id);
            req.setContractID(cid);

            req.setAttribute("fwid", gateId);
            req.setAttribute("rtid", "0");

            req.setAttribute("rule", rule.toString());

            Document doc = getDocument(req);

            if(ClientUtils.checkStatus(this, doc))
            {
                contractGates.showGates();
            }
        }
        else
        {
            contractGates.showGates();
        }
    }

    protected String getUpdateAction()
    {
        return "UpdateDlinkContractRule";
    }

    protected String getRule(String rule)
    {
        return rule;
    }

    protected String getTableName()
    {
        return "dlink_ip_port";
    }
}

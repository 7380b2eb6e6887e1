/*
 * Edits one contract's RADIUS PPPoE rule: a login, a password and a table of realm rows, each
 * tying a rule type to a VRF, one single IP address and a set of networks. setData pulls the
 * contract's address ranges, the rule types and the VRFs from the server, sorts the ranges into
 * single addresses and exact subnets, and loads the rows and credentials of an existing rule.
 * Toolbar buttons and double-clicks open an inline edit panel whose choices leave out values other
 * rows already use, and its OK writes the row into the table. The outer OK turns every row into
 * one string, sends it with the credentials, then returns to the gate list.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * setData fills the fields below and startEditRealm reads them, while currentRow links the
 * toolbar, the edit panel and deletion; module, mid, cid, id, gateId, gateTypeId and contractGates
 * are inherited.
 */
public class RadiusPPPoEContractRuleEditor extends ContractRuleEditorPanel
{
    /**
     * Maps rule type id to title from the RuleTypeList reply; the realm combo is built from its
     * keys.
     */
    private Map<Integer, String> ruleTypes = new HashMap<Integer, String>();
    private BGTextField loginTf = new BGTextField();
    private JPasswordField passwordTf = new JPasswordField();
    /**
     * Addresses of contract ranges whose two ends are equal, in dotted form; these are the
     * candidates for the IP combo.
     */
    private List<String> singleAddressList = new ArrayList<String>();
    private List<String> netList = new ArrayList<String>();
    private BGComboBox realmCb = new BGComboBox();
    private BGComboBox ipCb = new BGComboBox();
    private BGComboBox vrfCb = new BGComboBox();
    /**
     * Checkable list of networks; startEditRealm rebuilds its model, and its ticked values become
     * a row's network column.
     */
    private BGControlPanelListSelect netSelect = new BGControlPanelListSelect();
    /**
     * Inline editor for one table row, shown by startEditRealm and hidden again by stopEditRealm.
     */
    private JPanel editPanel = new JPanel(new GridBagLayout());
    private BGTable table = new BGTable();

    public RadiusPPPoEContractRuleEditor()
    {
        super();
        jbInit();
        // Builds the table columns from the "pppoe_realm" header; stopEditRealm writes rows by
        // index as rule type id, rule title, vrfID, VRF title, address, networks, so the columns
        // must keep that order.
        table.setHeader(rb_name, moduleDoc, "pppoe_realm");
    }

    private void jbInit()
    {
        // Three grid rows: login and password on row 0; the toolbar, table and hidden edit panel
        // on row 1; the OK/Cancel bar for the whole rule on row 2.
        this.setLayout(new GridBagLayout());

        // Gives the password field the login field's sizes so the two fields on row 0 line up.
        passwordTf.setMinimumSize(loginTf.getMinimumSize());
        passwordTf.setPreferredSize(loginTf.getPreferredSize());
        this.add(new JLabel("Логин:"), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        this.add(loginTf, new GridBagConstraints( 1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        this.add(new JLabel("Пароль:"), new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        this.add(passwordTf, new GridBagConstraints( 3, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        JPanel panel = new JPanel(new GridBagLayout());
        DialogToolBar toolBar = new DialogToolBar();
        // Every toolbar button's command goes through actionMapper.
        toolBar.setDefaultButtons( new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                actionMapper(e.getActionCommand());
            }
        });
        toolBar.setToolBar( new String[] { "newItem", "editItem", "deleteItem" } );
        toolBar.setFloatable(false);
        toolBar.setOrientation(JToolBar.VERTICAL);

        panel.add(toolBar, new GridBagConstraints( 0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets( 5, 0, 0, 5 ), 0, 0 ) );

        panel.add(new JScrollPane(table), new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 0, 0, 0 ), 0, 0 ) );

        editPanel.add(new JLabel("Реалм:"), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        editPanel.add(realmCb, new GridBagConstraints( 0, 1, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        editPanel.add(new JLabel("IP:"), new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        editPanel.add(ipCb, new GridBagConstraints( 0, 3, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        editPanel.add(new JLabel("VRF:"), new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        editPanel.add(vrfCb, new GridBagConstraints( 0, 5, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        // The glue takes the spare height of the left column, so the three combos stay packed at
        // the top while the network list on the right spans rows 0 to 6.
        editPanel.add(Box.createVerticalGlue(), new GridBagConstraints( 0, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        netSelect.setMinimumSize(new Dimension(0, 200));
        netSelect.setBorder(new BGTitleBorder("Сети"));
        editPanel.add(netSelect, new GridBagConstraints( 1, 0, 1, 7, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        editPanel.add(okCancel, new GridBagConstraints( 0, 7, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        // This inner OK/Cancel only ends the row edit: OK commits the row to the table and Cancel
        // discards it, and neither contacts the server.
        okCancel.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                stopEditRealm( e.getActionCommand().equals( "ok" ) );
            }
        });
        editPanel.setBorder(new BGTitleBorder(" Редактирование "));
        editPanel.setVisible(false);
        panel.add(editPanel, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 0, 0, 0 ), 0, 0 ) );

        this.add(panel, new GridBagConstraints( 0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 0, 5, 5 ), 0, 0 ) );

        // The variable is reused for a second, outer OK/Cancel that ends editing of the whole rule
        // through stopEdit.
        okCancel = new BGButtonPanelOkCancel();
        this.add(okCancel, new GridBagConstraints( 0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        okCancel.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                stopEdit( e.getActionCommand().equals( "ok" ) );
            }
        });
        // A double-click edits the selected row like the editItem button but skips its
        // no-selection check; a row index of -1 makes startEditRealm prepare a new row instead.
        table.addMouseListener( new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                if( e.getClickCount() == 2 ) {
                    currentRow = table.getSelectedRow();
                    startEditRealm();
                }
            }
        });
    }

    @Override
    public void setData()
    {
        // Loads the contract's address ranges as of today's date, formatted dd.MM.yyyy.
        Request req = new Request();
        req.setModule( module );
        req.setAction( "AddressContractInfo" );
        req.setModuleID( mid );
        req.setContractID( cid );
        req.setAttribute("date", new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() ) );
        Document doc = getDocument( req );
        // If this first request fails, nothing else is loaded, so rule types, VRFs and the
        // existing rule stay empty.
        if( ClientUtils.checkStatus( this, doc ) )
        {
            NodeList rows = XMLUtils.selectNodesFromDocElement( doc, "/data/table/data/row" );

            int size = rows.getLength();
            for( int i = 0; i < size; i++ )
            {
                Element row = (Element)rows.item( i );
                String addressRange = row.getAttribute( "address_range" );
                String[] addresses = addressRange.split( "\\s+\\-\\s+" );
                if ( addresses.length != 2 )
                    continue;

                long address1 = IPUtils.convertStringIPtoLong( addresses[0].trim(), 0 );
                long address2 = IPUtils.convertStringIPtoLong( addresses[1].trim(), 0 );

                if ( addresses[0].trim().equals( "0.0.0.0" ) || ( addresses[1].trim().equals( "255.255.255.255" ) ) )
                    continue;

                //Если адреса равны, то добавляем его в список одиночных адресов
                if ( address1 == address2 )
                {
                    singleAddressList.add( IPUtils.convertLongIpToString( address1 ) );
                    continue;
                }

                //Вычисляем количество совпадающих старших бит
                int equalPos = 0;
                for ( equalPos = 0; equalPos < 32; equalPos++ )
                {
                    int offset = 31 - equalPos;
                    boolean eq = ( address1 & ( 1 << offset ) ) == ( address2 & ( 1 << offset ) );
                    if ( !eq ) break;
                }
                //Если mask == 0.0.0.0 - то пропускаем
                if ( equalPos <= 0 )
                    continue;

                /*
                  Проверяем оставшиеся 32 - equalPos младших бит, например:
                  address1 = 172.16.35.128
                  address2 = 172.16.35.255

                  Если в address1 они нулевые, а в address2 единичные, то адреса 1 и 2 лежат в одной подсети,
                  и адрес2 является бродкастом этой сети
                  */
                boolean mask = true;
                for ( int p = equalPos; p < 32 && mask; p++ )
                {
                    //в адресе 1 младшие биты должны быть нулевыми
                    if ( ( address1 >> 31 - p & 1 ) != 0 ){
                        mask = false;
                    }
                    //в адресе 2 младшие биты должны быть единичными
                    if( ( address2 >> 31 - p & 1 ) == 0 ) {
                        mask = false;
                    }
                }
                //если диапазон не является подсетью
                if ( !mask )
                    continue;

                //Сеть в виде "адрес маска"
                final StringBuilder net = new StringBuilder( 50 );
                //Добавляем адрес
                net.append( IPUtils.convertLongIpToString( address1 ) );
                net.append( ' ' );
                //Добавляем маску
                net.append( IPUtils.convertLongIpToString( ( 0xFFFFFFFFL << ( 32 - equalPos ) ) & 0xFFFFFFFFL ) );
                String temp = net.toString();
                netList.add(temp);
            }
            req = new Request();
            req.setModule(module);
            // Fetches rule type ids and titles for this gate type; they become the realms offered
            // in the edit panel.
            req.setAction("RuleTypeList");
            req.setModuleID(mid);
            req.setAttribute("gtid",gateTypeId);
            doc = getDocument(req);
            if(ClientUtils.checkStatus(this, doc)) {
                NodeList nodeList = doc.getElementsByTagName("item");
                for(int i=0;i<nodeList.getLength();i++){
                    Element item = (Element)nodeList.item(i);
                    int id = Utils.parseInt(item.getAttribute("id"));
                    String title = item.getAttribute("title");
                    ruleTypes.put(id, title);
                }
            }

            req = new Request();
            req.setModule(module);
            req.setAction("RadiusPPPoEVRFList");
            req.setModuleID(mid);
            req.setAttribute("gtid", gateTypeId);
            doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc))
            {
                ClientUtils.buildComboBox(vrfCb, XMLUtils.getNode( doc, "list" ), null);
            }
            // Inserted even when the VRF request fails, so the combo always holds the "-" entry
            // with id -1 at index 0, which startEditRealm selects by default.
            vrfCb.insertItemAt(new ComboBoxItem("-1", "-"), 0);

            // With id "0" the existing-rule request is skipped, so the table and credentials start
            // empty.
            if(!"0".equals(this.id)) {
                req = new Request();
                req.setModule(module);
                req.setAction("RadiusPPPoEGetContractRule");
                req.setModuleID(mid);
                req.setAttribute("id", this.id);
                req.setAttribute("gtid", gateTypeId);
                doc = getDocument(req);
                if(ClientUtils.checkStatus(this,doc)) {
                    Element tableEl = XMLUtils.getElement(doc,"table");
                    // Fills the realm rows from the reply's table element; its login and pswd
                    // attributes carry the stored credentials.
                    table.updateData(tableEl);
                    loginTf.setText(tableEl.getAttribute("login"));
                    passwordTf.setText(tableEl.getAttribute("pswd"));
                }
            }
        }
    }

    /**
     * Возвращает данные из таблицы в формате:
     * ID;vrfID;адрес;сети_через_запятую, строки разделены двумя табуляциями
     */
    private String serializeTableData(){
        StringBuilder result = new StringBuilder();
        for(int i=0;i<table.getRowCount();i++) {
            result.append(table.getColumnValueString(i,"ID"));
            result.append(";");
            result.append(table.getColumnValueString(i,"vrfID"));
            result.append(";");
            result.append(table.getColumnValueString(i,"address"));
            result.append(";");
            StringBuilder netList = new StringBuilder();
            // Each entry of the row's net_list, as split by Utils.stringToList, is re-joined with
            // commas; the trailing comma is then dropped, and an empty list leaves the last field
            // empty.
            for(String net : Utils.stringToList(table.getColumnValueString(i,"net_list"))){
                netList.append(net).append(',');
            }
            if(netList.length()>0) {
                netList.setLength(netList.length()-1);
            }
            result.append(netList);
            result.append("\t\t");
        }
        // Drops the trailing two tabs. This needs at least one row: on an empty table the length
        // would be negative and setLength throws StringIndexOutOfBoundsException, and stopEdit
        // rejects an empty table before calling this.
        result.setLength(result.length()-2);
        return result.toString();
    }

    /**
     * Prepares the edit panel for the row at currentRow, or for a new row when currentRow is
     * negative. Any address, rule type or network already used by another row is left out of the
     * choices, so two rows cannot share one; the edited row is skipped in that check so its own
     * values stay selectable.
     */
    private void startEditRealm(){
        ((DefaultComboBoxModel)ipCb.getModel()).removeAllElements();
        ((DefaultComboBoxModel)realmCb.getModel()).removeAllElements();
        DefaultListModel model = (DefaultListModel)netSelect.getList().getModel();
        model.removeAllElements();
        List<String> temp = new ArrayList<>();
        List<String> tempNetList = new ArrayList<>();
        for(int i=0;i<table.getRowCount();i++){
            if(i!=currentRow){
                temp.add(table.getRowID(i,"address"));
                // Other rows' net_list values are split on commas, with optional spaces around
                // them.
                for(String net : table.getRowID(i,"net_list").split("\\s*,\\s*")){
                    tempNetList.add(net);
                }
            }
        }
        for(String ip : singleAddressList) {
            boolean isNew = true;
            for(String t:temp){
                if(t.equals(ip)){
                    isNew = false;
                    break;
                }
            }
            if(isNew){
                ((DefaultComboBoxModel) ipCb.getModel()).addElement(new ComboBoxItem(ip, ip));
            }
        }
        List<Integer> temp2 = new ArrayList<>();
        for(int i=0;i<table.getRowCount();i++){
            if(i!=currentRow){
                temp2.add(Utils.parseInt(table.getRowID(i,"ID")));
            }
        }
        // Realms appear in HashMap key iteration order, not in the order the server sent them.
        for(Integer id : ruleTypes.keySet()) {
            boolean isNew = true;
            for(Integer id2:temp2){
                if(id2.equals(id)){
                    isNew = false;
                    break;
                }
            }
            if(isNew){
                ((DefaultComboBoxModel)realmCb.getModel()).addElement(new ComboBoxItem(String.valueOf(id), ruleTypes.get(id)));
            }
        }
        for(String net:netList){
            boolean isNew = true;
            for(String net2:tempNetList){
                if(net.equals(net2)) {
                    isNew = false;
                    break;
                }
            }
            if(isNew) {
                ListItem item = new ListItem(net);
                item.setAttribute("id", net);
                model.addElement(item);
            }
        }
        // Defaults the VRF to the "-" entry at index 0; for an existing row the selection below
        // overrides it.
        vrfCb.setSelectedIndex(0);
        // A new row starts with no network ticked, while an existing row preselects its address,
        // realm, VRF and networks.
        if(currentRow<0){
            for(int i=0;i<model.getSize();i++){
                ((ListItem)model.getElementAt(i)).setSelected(false);
            } 
        } else {
            ClientUtils.setComboBoxSelection(ipCb, table.getColumnValueString(currentRow,"address"));
            ClientUtils.setComboBoxSelection(realmCb, table.getColumnValueString(currentRow,"ID"));
            ClientUtils.setComboBoxSelection(vrfCb, table.getColumnValueString(currentRow,"vrfID"));
            netSelect.setListValues(table.getColumnValueString(currentRow,"net_list"));
        }
        editPanel.setVisible(true);
    }

    /**
     * On OK, reads the three combos and the ticked networks, then either appends a row (currentRow
     * -1) or overwrites all six columns of the edited row; on Cancel it only hides the panel.
     */
    private void stopEditRealm(boolean save){
        if(save){
            ComboBoxItem item = (ComboBoxItem)ipCb.getSelectedItem();
            // A missing address is reported, while a missing realm or VRF below returns silently;
            // in both cases the panel stays open. The IP combo is empty when every single address
            // is taken by other rows.
            if(item==null) {
                JOptionPane.showMessageDialog(this, "Вы должны указать ip-адрес", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            final String ip = (String)item.getObject();
            final String nets = netSelect.getListValues().trim();

            item = (ComboBoxItem)realmCb.getSelectedItem();
            if(item==null) {
                return;
            }
            final String ruleTypeId = (String)item.getObject();
            final String ruleTitle = item.toString();

            item = (ComboBoxItem)vrfCb.getSelectedItem();
            if(item==null) {
                return;
            }
            final String vrfID = (String)item.getObject();
            final String vrfTitle = item.toString();

            // Values go in column order 0 to 5: rule type id, rule title, VRF id, VRF title,
            // address, networks; setValueAt below uses the same indexes.
            if(currentRow==-1){
                Vector<Object> vector = new Vector<Object>();
                vector.add(ruleTypeId);
                vector.add(ruleTitle);
                vector.add(vrfID);
                vector.add(vrfTitle);
                vector.add(ip);
                vector.add(nets);
                ((DefaultTableModel)table.getModel()).addRow(vector);
            } else {
                table.setValueAt(ruleTypeId,currentRow,0);
                table.setValueAt(ruleTitle,currentRow,1);
                table.setValueAt(vrfID,currentRow,2);
                table.setValueAt(vrfTitle,currentRow,3);
                table.setValueAt(ip,currentRow,4);
                table.setValueAt(nets,currentRow,5);
            }
        }
        editPanel.setVisible(false);
    }

    /**
     * OK sends the whole rule and goes back to the gate list only if the server accepts it;
     * otherwise the editor stays open. Cancel goes back at once without saving.
     */
    private void stopEdit(boolean save) {
        if(save){
            if(table.getRowCount()==0){
                JOptionPane.showMessageDialog(this,"Вы должны добавить хотя бы один реалм!","Ошибка",JOptionPane.ERROR_MESSAGE);
                return;
            }
            final Request req = new Request();
            req.setModule(module);
            req.setAction("RadiusPPPoEUpdateContractRule");
            req.setModuleID(mid);
            req.setAttribute("id", id);
            req.setContractID (cid);
            // fwid carries the gate id and rtid is always sent as "0"; the realm rows travel in
            // rule, in the form serializeTableData builds.
            req.setAttribute("fwid", gateId);
            req.setAttribute("rtid", "0");
            req.setAttribute("rule", serializeTableData());
            req.setAttribute("login", loginTf.getText());
            req.setAttribute("pswd", new String(passwordTf.getPassword()));
            final Document doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc))
            {
                contractGates.showGates();
            }
        } else {
            contractGates.showGates();
        }
    }

    /**
     * Removes the row from the table only; the server sees the change when the outer OK is
     * pressed. It also moves currentRow to the selected row.
     */
    @Override
    public void deleteItem(){
        currentRow = table.getSelectedRow();
        if(currentRow==-1) {
            JOptionPane.showMessageDialog(this,"Выберите строку!","Сообщение",JOptionPane.ERROR_MESSAGE);
        } else {
            int n = JOptionPane.showConfirmDialog(this,"Удалить реалм?","Удаление", JOptionPane.YES_NO_OPTION);
            // 0 is JOptionPane.YES_OPTION.
            if(n==0) {
                final DefaultTableModel model = (DefaultTableModel)table.getModel();
                model.removeRow(currentRow);
            }
        }
    }

    /**
     * Row index the edit panel works on: -1 for a new row, otherwise a table index. newItem,
     * editItem, a double-click and deleteItem set it before use.
     */
    int currentRow = 0;

    /**
     * Dispatches commands by exact string match; "refresh" reloads through setData.
     */
    private void actionMapper(String command){
        if(command.compareTo("newItem") == 0){
            currentRow = -1;
            startEditRealm();
        } else
        if(command.compareTo("editItem") == 0){
            currentRow = table.getSelectedRow();
            if(currentRow==-1) {
                JOptionPane.showMessageDialog(this,"Выберите строку!","Сообщение",JOptionPane.ERROR_MESSAGE);
            } else {
                startEditRealm();
            }
        } else
        if(command.compareTo("deleteItem") == 0) {
            deleteItem();
        } else
        if(command.compareTo("refresh") == 0){
            setData();
        }
    }

}

/*
 * Provides a Swing panel for listing, creating, editing and deleting gate types of a billing
 * module through requests to the server. The upper half of a vertical split holds a table of gate
 * types, filled by setData. newItem and editItem load a record into an editor panel docked below
 * the table, while deleteItem removes a type and refreshes the table. The editor has a title, a
 * comment and four tabs for configuration text, commands, the chosen rule types and a script. save
 * sends every field in one UpdateGateType request and can send it again with validation turned off
 * if the server rejects the script. The id inherited field carries the record being edited, with
 * "0" meaning a new one, from startEdit through save.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class IPNServiceConfigGateTypes extends ServiceConfigTabbedPanel{
    /**
     * Lists the gate types. setData refills it from the server's GateTypeTable reply, and the
     * selected row supplies the id for editItem and deleteItem.
     */
    private BGTable table = new BGTable();
    /**
     * Stays hidden and outside the split pane until startEdit docks it. stopEdit hides it and
     * detaches it again.
     */
    private JPanel editor = new JPanel( new GridBagLayout() );
    private BGTextField title_TF = new BGTextField();
    private JTextArea comment_TA = new JTextArea();
    private ConfigEditorPane config = new ConfigEditorPane();
    private JTextPane rule = new JTextPane();
    /**
     * Holds the rule types assigned to the edited gate type, as ListItems whose "id" attribute
     * carries the rule type id. ruleTypeCmb holds the remaining rule types, and the two are kept
     * disjoint.
     */
    private JList ruleTypeList = new JList();
    private JComboBox ruleTypeCmb = new JComboBox();
    private DialogToolBar ruleTypeToolBar = new DialogToolBar();
    /**
     * Created in jbInit. startEdit and stopEdit then swap the editor in and out as its bottom
     * component.
     */
    private JSplitPane splitPane = null;
    private BSHEditor script = new BSHEditor();
    private JTabbedPane tabbedPane = new JTabbedPane();

    public IPNServiceConfigGateTypes() {
        try
        {
            jbInit();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // Runs even when jbInit threw, because the exception is only printed, so the table header
        // is set on whatever layout was built.
        table.setHeader(rb_name, moduleDoc,"gate_type");
    }

    private void jbInit() throws Exception {
        this.setLayout( new GridBagLayout() );
        JScrollPane jScrollPane = new JScrollPane();
        // Mouse clicks on the table are passed to table_mouseClicked, which is inherited rather
        // than declared here.
        table.addMouseListener( new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                table_mouseClicked(e);
            }
        } );
        jScrollPane.setViewportView(table);
        ClientUtils.addShowCodeListener(table);

        // Only the top component is set here. The bottom stays empty until startEdit places the
        // editor there.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        splitPane.setTopComponent(jScrollPane);
        this.add( splitPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // The editor is built once. Every later edit reuses the same components and only resets
        // their contents.
        createEditor();
    }

    /**
     * Lays out the editor grid. Column 0 stacks the title label, title field, comment label and
     * comment area in rows 0 to 3, and the tabs span columns 1 to 4 over the same rows. Row 4
     * holds the buttons.
     */
    private void createEditor() {
        editor.setBorder(new BGTitleBorder( " Редактор " ) );
        title_TF.setMinimumSize( new Dimension( 300, 24 ) );
        title_TF.setPreferredSize( new Dimension( 300, 24 ) );
        editor.add( new JLabel( "Название" ),
                new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        editor.add( title_TF, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        editor.add( new JLabel( "Комментарий" ),
                new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(comment_TA);
        // Only the comment area has vertical weight in column 0, so it takes all extra height
        // there.
        editor.add( scroll, new GridBagConstraints( 0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        // The order of these calls fixes the tab indexes: configuration 0, commands 1, rule types
        // 2, script 3. save depends on the script tab being index 3.
        createConfigTab(tabbedPane);
        createRuleTab(tabbedPane);
        createRuleTypeTab(tabbedPane);
        createScriptTab(tabbedPane);

        editor.setMinimumSize( new Dimension( 100, 300) );
        editor.setPreferredSize( new Dimension( 100, 300) );

        JButton saveButton = new JButton("Сохранить");
        saveButton.setActionCommand("save");
        JButton saveAndExitButton = new JButton("Сохранить и закрыть");        
        saveAndExitButton.setActionCommand("saveandexit");
        JButton exitButton = new JButton("Закрыть не сохраняя");
        exitButton.setActionCommand("exit");

        editor.add(Box.createHorizontalGlue(), new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );

        // The glue in column 1 has horizontal weight 1.0. It takes the free width, so the three
        // buttons in columns 2 to 4 sit at the right edge.
        editor.add(Box.createHorizontalGlue(), new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        editor.add(saveButton, new GridBagConstraints( 2, 4, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        editor.add(saveAndExitButton, new GridBagConstraints( 3, 4, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        editor.add(exitButton, new GridBagConstraints( 4, 4, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );

        // "save" keeps the editor open after saving. "saveandexit" closes it only if save
        // succeeds, and "exit" closes it without sending anything.
        ActionListener buttonListener = new ActionListener()
        {
            public void actionPerformed(final ActionEvent e) {
                if("save".equals(e.getActionCommand()))
                    save();
                else if("saveandexit".equals(e.getActionCommand()))
                    stopEdit(true);
                else if("exit".equals(e.getActionCommand()))
                    stopEdit(false);
            }
        };
        saveButton.addActionListener(buttonListener);
        saveAndExitButton.addActionListener(buttonListener);
        exitButton.addActionListener(buttonListener);

        editor.add( tabbedPane, new GridBagConstraints( 1, 0, 4, 4, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        editor.setVisible( false );
        // Hiding the editor reloads the table. Any path that calls editor.setVisible(false)
        // therefore also triggers setData.
        editor.addComponentListener(new ComponentAdapter()
        {
            public void componentHidden(ComponentEvent e)
            {
                setData();
            }
        });
    }

    /**
     * Builds a tab in which rule types are moved between the combo (available) and the list
     * (assigned) with the toolbar's new and delete buttons.
     */
    private void createRuleTypeTab(JTabbedPane tabbedPane) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add( new JLabel( "Тип правила" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( ruleTypeCmb, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        ruleTypeToolBar.setOrientation(JToolBar.HORIZONTAL);
        ruleTypeToolBar.setMargin(new Insets(5, 5, 5, 5));
        ruleTypeToolBar.setBorderPainted(false);
        ruleTypeToolBar.setFloatable(false);
        buildRuleToolBar();
        panel.add( ruleTypeToolBar, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(ruleTypeList);
        panel.add( scroll, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        tabbedPane.add(panel,"Типы правил");
    }

    private void createRuleTab( JTabbedPane tabbedPane )
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(rule);
        panel.add(scroll, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        tabbedPane.add(panel, "Команды" );
    }

    private void createConfigTab( JTabbedPane tabbedPane )
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(config);
        panel.add(scroll, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        tabbedPane.add( panel, "Конфигурация" );
    }

    private void createScriptTab( JTabbedPane tabbedPane )
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add(script, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        tabbedPane.add( panel, "Скрипт" );
    }

    /**
     * One listener instance is used both for the default buttons and as the toolbar's action
     * listener.
     */
    private void buildRuleToolBar()
    {
        ActionListener actionListener= new PropertyToolBarActionListener();
        ruleTypeToolBar.setDefaultButtons( actionListener );
        ruleTypeToolBar.setToolBar( new String[]{DialogToolBar.NEW_ITEM
                ,DialogToolBar.DELETE_ITEM} );
        ruleTypeToolBar.setActionListener( actionListener );
    }

    /**
     * Handles the toolbar's "newItem" and "deleteItem" commands. Other commands fall through with
     * no effect.
     */
    class PropertyToolBarActionListener implements ActionListener{
        public void actionPerformed( ActionEvent e )
        {
            String actionCommand = e.getActionCommand();
            // Moves the chosen rule type from the combo into the list, keeping the two disjoint.
            // With an empty combo the selected item is null, and nothing is moved.
            if( actionCommand.equals("newItem") ){
                DefaultComboBoxModel cmbModel =(DefaultComboBoxModel)ruleTypeCmb.getModel();
                ComboBoxItem cmbItem = (ComboBoxItem)cmbModel.getSelectedItem();
                if( cmbItem == null )
                    return;
                cmbModel.removeElement(cmbModel.getSelectedItem());
                DefaultListModel listModel = (DefaultListModel)ruleTypeList.getModel();
                ListItem listItem = new ListItem(cmbItem.toString());
                listItem.setAttribute("id",cmbItem.getObject());
                listModel.addElement(listItem);
                // Keeps the list alphabetical after each addition, because addElement appends at
                // the end.
                sortRuleTypeList();
            }
            else if( actionCommand.equals("deleteItem") )
            {
                // Moves the selected list entry back into the combo as a ComboBoxItem built from
                // its "id" attribute and text. When no entry is selected the branch returns
                // without changes.
                DefaultListModel listModel = (DefaultListModel)ruleTypeList.getModel();
                ListItem listItem = (ListItem)ruleTypeList.getSelectedValue();
                if( listItem == null )
                    return;
                listModel.getElementAt(ruleTypeList.getSelectedIndex());
                listModel.removeElement(listItem);
                DefaultComboBoxModel cmbModel =(DefaultComboBoxModel)ruleTypeCmb.getModel();
                ComboBoxItem cmbItem = new ComboBoxItem(listItem.getAttribute("id"),listItem.getText());
                cmbModel.addElement(cmbItem);
                // Re-sorts the combo, because addElement appends the returned entry at the end.
                sortRuleTypeCmb();
            }
        }
    }

    /**
     * Requests GateTypeTable for the current module and refills the table only when checkStatus
     * accepts the reply. Otherwise the old rows stay.
     */
    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("GateTypeTable");
        request.setModuleID(mid);
        Document doc = getDocument(request);
        if( ClientUtils.checkStatus(this,doc))
            table.updateData(XMLUtils.getNode(doc,"table"));
    }

    /**
     * Setting id to "0" marks a new record: startEdit clears the fields, and save then reads the
     * assigned id from the server's "newid" element.
     */
    public void newItem() {
        id = "0";
        startEdit();
    }

    /**
     * getRowID returns null when no row is usable, and in that case the editor is not opened.
     */
    public void editItem() {
        id = ClientUtils.getRowID(this, table,"Выберите строку!");
        if (id != null)
            startEdit();
    }

    /**
     * The server is asked to delete only after the user confirms with Yes. The table is reloaded
     * only if the reply status passes.
     */
    public void deleteItem() {
        String delId = ClientUtils.getRowID(this, table,"Выберите строку!");
        if (delId != null){
            if(JOptionPane.showConfirmDialog(this, "Удалить тип шлюза?", "Удаление", JOptionPane.YES_NO_OPTION )==JOptionPane.YES_OPTION){
                Request req = new Request();
                req.setModule(module);
                req.setModuleID(mid);
                req.setAction("DeleteGateType");
                req.setAttribute( "id", delId );
                if(ClientUtils.checkStatus(this, getDocument(req)))
                    setData();
            }
        }
    }

    /**
     * Fills the editor for the current id and then shows it. The fields are filled first, then the
     * combo and list are rebuilt, and adjustRules runs last so that the combo never offers a type
     * that is already in the list.
     */
    private void startEdit() {

        // A new type starts with empty text fields, an empty rule-type list and every rule type in
        // the combo.
        if("0".equals(id)){
            title_TF.setText("");
            comment_TA.setText("");
            config.setText("");
            rule.setText("");
            script.setText("");
            ruleTypeList.setModel(new DefaultListModel());
        }
        else{
            // Each text element comes back as lines that linesToString joins for the text
            // components. The title is read from the gate_type element's attribute.
            Request req = new Request();
            req.setModule(module);
            req.setModuleID(mid);
            req.setAction("GetGateType");
            req.setAttribute("id", id);
            Document doc = getDocument(req);
            if(ClientUtils.checkStatus(this, doc))
            {
                Element type = XMLUtils.getElement(doc,"gate_type");
                title_TF.setText(type.getAttribute("title"));
                comment_TA.setText(ClientUtils.linesToString(XMLUtils.getElement(doc,"comment")));
                config.setText(ClientUtils.linesToString(XMLUtils.getElement(doc,"config")));
                rule.setText(ClientUtils.linesToString(XMLUtils.getElement(doc,"rule")));
                script.setText(ClientUtils.linesToString(XMLUtils.getElement(doc,"script")));
            }
        }
        {
            // The combo is rebuilt from the full rule type table on every edit, so adjustRules has
            // to strip the assigned ones again each time.
            Request request = new Request();
            request.setModule(module);
            request.setAction("RuleTypeTable");
            request.setModuleID(mid);
            Document doc = getDocument(request);
            if( ClientUtils.checkStatus(this,doc) ){
                Node node = XMLUtils.getElement(doc.getFirstChild(),"data");
                ClientUtils.buildComboBox(ruleTypeCmb,node,"");
            }

            request = new Request();
            request.setModule(module);
            request.setAction("RuleTypeList");
            request.setModuleID(mid);
            request.setAttribute("gtid",id);
            // A new record has no assigned rule types, so no RuleTypeList request is sent. The
            // list keeps the empty model set above.
            doc = "0".equals(id) ? null : getDocument(request);
            if( doc != null && ClientUtils.checkStatus(this,doc))
                ClientUtils.buildList(ruleTypeList,XMLUtils.getElement(doc,"list"));

            // Must run after both the combo and the list are filled. Before that, the combo would
            // still contain types that are already in the list.
            adjustRules();
        }
        // setVisible comes before docking, so the editor is visible when the split pane shows it.
        editor.setVisible(true);
        splitPane.setBottomComponent( editor );
    }

    /**
     * Removes from the combo every item whose id equals the id of a list entry. For example, with
     * list ids {2, 5} and combo ids {1, 2, 3, 5}, the combo is left with {1, 3}.
     */
    private void adjustRules()
    {
        DefaultListModel listModel = (DefaultListModel)ruleTypeList.getModel();
        DefaultComboBoxModel cmbModel =(DefaultComboBoxModel)ruleTypeCmb.getModel();
        List<ComboBoxItem> removeList = new ArrayList<>();
        for( int i=0; i<listModel.getSize(); i++)
        {
            ListItem listItem = (ListItem)listModel.getElementAt(i);
            String listId = (String)listItem.getAttribute("id");
            for( int j=0; j<cmbModel.getSize(); j++ )
            {
                ComboBoxItem cmbItem = (ComboBoxItem)cmbModel.getElementAt(j);
                String cmbId = (String)cmbItem.getObject();
                if(listId.equals(cmbId))
                    removeList.add(cmbItem);
            }
        }
        // Removal happens after the scan, so deleting items does not shift the indexes the inner
        // loop is walking.
        for( ComboBoxItem item : removeList)
            cmbModel.removeElement(item);
    }

    /**
     * Sorts the list by item text: a TreeMap keyed by text gives ascending String order, and the
     * model is then emptied and refilled in that order.
     */
    private void sortRuleTypeList()
    {
        DefaultListModel listModel = (DefaultListModel)ruleTypeList.getModel();
        SortedMap<String, ListItem> map = new TreeMap<>();
        for(int j=0; j<listModel.getSize(); j++)
        {
            ListItem listItem = (ListItem)listModel.getElementAt(j);
            map.put(listItem.getText(),listItem);
        }
        listModel.removeAllElements();
        for(String title : map.keySet())
        {
            ListItem listItem = map.get(title);
            listModel.addElement(listItem);
        }
    }

    /**
     * Same approach as sortRuleTypeList, keyed by each combo item's toString.
     */
    private void sortRuleTypeCmb()
    {
        DefaultComboBoxModel cmbModel =(DefaultComboBoxModel)ruleTypeCmb.getModel();
        SortedMap<String, ComboBoxItem> map = new TreeMap<>();
        for(int j=0; j<cmbModel.getSize(); j++)
        {
            ComboBoxItem cmbItem = (ComboBoxItem)cmbModel.getElementAt(j);
            map.put(cmbItem.toString(),cmbItem);
        }
        cmbModel.removeAllElements();
        for(String title : map.keySet())
        {
            ComboBoxItem cmbItem = map.get(title);
            cmbModel.addElement(cmbItem);
        }
    }

    /**
     * Sends the editor's contents as one UpdateGateType request and returns true only when the
     * server accepts it. When true is returned, id holds the stored record's id.
     */
    private boolean save() {
        String title = title_TF.getText();
        String comment = comment_TA.getText();
        String config = this.config.getText();
        String rule = this.rule.getText();
        StringBuffer rules = new StringBuffer();
        String script = this.script.getText();

        ListModel model = ruleTypeList.getModel();
        // Joins the assigned rule type ids with commas in list order. For example, ids 3, 7 and 12
        // give "3,7,12", and an empty list gives an empty string.
        for(int i=0; i<model.getSize(); i++)
        {
            ListItem item = (ListItem)model.getElementAt(i);
            String id = (String)item.getAttribute("id");
            rules.append(id);
            if(i!=model.getSize()-1)
                rules.append(",");
        }

        // The title check comes after the fields are read but before any request, so a blank title
        // sends nothing and keeps the editor open.
        if(Utils.isBlankString(title)){
            JOptionPane.showMessageDialog(this,"Введите название!","Ошибка",JOptionPane.ERROR_MESSAGE);
            return false;
        }

        Request req = new Request();
        req.setModule(module);
        req.setAction("UpdateGateType");
        req.setModuleID(mid);
        req.setAttribute("id",this.id);
        req.setAttribute("title",title);
        req.setAttribute("comment",comment);
        req.setAttribute("config",config);
        req.setAttribute("rule",rule);
        req.setAttribute( "rules", rules );
        req.setAttribute( "script", script );
        Document doc = getDocument(req);

        // A passing status can still carry a validationError attribute on the root element. That
        // attribute reports a script problem, not a failed request.
        if(ClientUtils.checkStatus(doc))
        {
            Element rootNode = doc.getDocumentElement();
            String validationError = rootNode.getAttribute( "validationError" );
            if( Utils.notBlankString(validationError) ) // Обрабатываем ошибку
            {
                // переключаемся на вкладку с редактором скриптов
                tabbedPane.setSelectedIndex(3);
                // A missing or unparsable position becomes -1. The values are used only to place
                // the caret in the script editor.
                int errorLine = Utils.parseInt( rootNode.getAttribute( "validationErrorEndLine" ), -1 );
                int errorColumn = Utils.parseInt( rootNode.getAttribute( "validationErrorEndColumn" ), -1 );
                validationError += "\nСохранить скрипт?";
                // Puts the caret at the reported end line and column so that the user sees where
                // the error is while answering the dialog.
                this.script.select( errorLine, errorColumn, errorLine, errorColumn );
                if( JOptionPane.showConfirmDialog( parentFrame, validationError, "Ошибка валидации скрипта",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE ) != JOptionPane.YES_OPTION )
                    return false;
                // Repeats the same request with novalid set, so the server stores the script
                // without validating it. Answering No above returns false and leaves the editor
                // open.
                req = new Request();
                req.setModule(module);
                req.setAction("UpdateGateType");
                req.setModuleID(mid);
                req.setAttribute("id",this.id);
                req.setAttribute("title",title);
                req.setAttribute("comment",comment);
                req.setAttribute("config",config);
                req.setAttribute("rule",rule);
                req.setAttribute( "rules", rules );
                req.setAttribute( "script", script );
        req.setAttribute( "novalid", true );
                doc = getDocument( req );
                if( ClientUtils.checkStatus( doc ) == false )
                    return false;
                // получаем новый id если в базу добавляется новая запись
                if( "0".equals( this.id ) )
                {
                    Element newid = XMLUtils.getElement( doc,"newid");
                    this.id = newid.getAttribute("id");
                }
            }
            else
            { // скрипт валиден и всё сохранилось
                // получаем новый id если в базу добавлен новый элемент
                if("0".equals(this.id))
                {
                    Element newid = XMLUtils.getElement(doc,"newid");
                    this.id = newid.getAttribute("id");
                }
            }

            // Reached only after an accepted reply. On either path, a new record's id has already
            // been replaced by the server's "newid" value.
            return true;
        }

        return false;
    }

    /**
     * With save true, the editor stays open if save fails, so the user's input is kept. With save
     * false, it closes and any edits are discarded.
     */
    private void stopEdit(boolean save) {
        if(save){
            if(save()){
                editor.setVisible(false);
                // Detaching the editor returns the whole split pane to the table until the next
                // startEdit.
                splitPane.setBottomComponent(null);
                setData();
            }
        }
        else{
            editor.setVisible(false);
            splitPane.setBottomComponent(null);
        }
    }
}

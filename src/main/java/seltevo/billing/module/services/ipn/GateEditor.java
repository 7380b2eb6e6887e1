/*
 * Provides a Swing editor panel for one gate record: host, port, keyword, type, comment,
 * multi-line config and an optional street address. setData fills it in three server requests:
 * gate types, then address reference data (cities and streets), then the gate itself by id. The
 * gate's stored city and street are selected only after those combos are populated. On "ok",
 * controlPanelActionPerformed checks the type and address, resolves the typed house to a house id
 * with a GetArea request, and sends an UpdateGate request. A successful save, or a cancel, is
 * reported to listeners held in a copy-on-write Vector.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.ActionPerformer;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.directory.AddressList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Uses module, mid, id, getDocument and openHelp, which are not declared in this class.
 */
public class GateEditor extends BGPanel implements ActionPerformer
{
    private JTextArea comment_TA = new JTextArea();
    private ConfigEditorPane config = new ConfigEditorPane();
    private JPasswordField keyword = new JPasswordField();
    private JTextField host = new JTextField();
    /**
     * Holds the gate's port: setData fills it from the "port" attribute and the save sends its
     * text as "port".
     */
    private IntTextField power = new IntTextField();
    /**
     * Gate type choices; the entry at index 0 has the value "0" and is inserted by setData ahead
     * of the server's list.
     */
    private BGComboBox type_CB = new BGComboBox();
 // Address 
    private BGComboBox cityComboBox = new BGComboBox();
    private BGComboBox streetComboBox = new BGComboBox();
    private JTextField houseField = new JTextField(); //House and frac. 
    private IntTextField podField = new IntTextField(); //Pod.
    private IntTextField floorField = new IntTextField(); //Floor. 
    /**
     * Streets from the GetAddressInfo reply; setAddressToFilter uses it to list only the selected
     * city's streets.
     */
    private AddressList streetsList = null;
    /**
     * Sent as "parent_id" on save; set by the caller through setParentId, otherwise null.
     */
    private String parentId;
    /**
     * A value of -1 means no house is resolved; a save sends -1 when the house field is blank.
     */
    private int houseId =-1 ; // House_id. 
    /**
     * Streets from the GetGate reply; used only to show a stored street that the city filter left
     * out.
     */
    private AddressList streets = null;
    
    
    
    public void setParentId(String parentId)
    {
    	this.parentId = parentId;
    }
    
    public GateEditor()
    {
        try
        {
            // A layout exception is printed rather than thrown, so the panel is still built,
            // possibly incomplete.
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        comment_TA.setRows(3);
    }
    private void jbInit() throws Exception
    {
        // Left column, rows 0 to 2: host and port, keyword, type. Column 1: the tabbed pane spans
        // those rows. Row 3: the button bar spans both columns.
        setLayout(new GridBagLayout());
        
        JPanel hostPortPanel = new JPanel(new GridBagLayout());
        JPanel keyPanel = new JPanel(new GridBagLayout());
        hostPortPanel.setBorder(new BGTitleBorder(" Хост и порт шлюза "));
        power.setMinimumSize(new Dimension(77, 24));
        power.setPreferredSize(new Dimension(77, 24));
        power.setColumns(7);
        power.setHorizontalAlignment(SwingConstants.CENTER);
        BGButtonPanelRestoreOkCancelHelp controlPanel = new BGButtonPanelRestoreOkCancelHelp();
        controlPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                controlPanelActionPerformed(e);
            }
        });
        keyPanel.setBorder(new BGTitleBorder(" Ключевое слово "));
        keyword.setMinimumSize(new Dimension(110, 24));
        keyword.setPreferredSize(new Dimension(110, 24));
        keyword.setColumns(10);
        
        JPanel typePanel = new JPanel(new GridBagLayout());
        typePanel.setBorder(new BGTitleBorder(" Тип шлюза "));
        typePanel.add(type_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        
        host.setMinimumSize(new Dimension(150, 24));
        host.setPreferredSize(new Dimension(150, 24));
        add(hostPortPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(keyPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(typePanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        // tabbed panel. 
        JTabbedPane tabbedPane = new JTabbedPane();
        JScrollPane commentScroll = new JScrollPane(comment_TA);
        JPanel commentPanel = new JPanel(new GridBagLayout());
        commentPanel.add(commentScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        tabbedPane.add(commentPanel,"Комментарий");
        
        JScrollPane configScroll = new JScrollPane(config);
        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.add(configScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        tabbedPane.add(configPanel,"Конфигурация");
        
        JPanel addresPanel = createAddressPanel();
        tabbedPane.add(addresPanel,"Адрес");
        
        
        // Weights of 1.0 let the tabbed pane take the extra space when the panel grows; the left
        // column keeps its preferred width.
        add(tabbedPane, new GridBagConstraints(1, 0, 1, 3, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        add(controlPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        
        keyPanel.add(keyword, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        hostPortPanel.add(host, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        // Grid column 2 stays empty, so the port sits right after the " : " label in column 1.
        hostPortPanel.add(power, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        hostPortPanel.add(new JLabel(" : ")
            , new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * Builds the address tab: city, street and house on rows 0 to 1, entrance and floor on rows 2
     * to 3. The area and quarter labels are created but not added.
     */
    private JPanel createAddressPanel(){
    	
    	JPanel addressPanel = new JPanel(new GridBagLayout());
        houseField.setColumns(7);
        houseField.setMaximumSize(new Dimension(70,25));
               
        JLabel cityLabel = new JLabel();
        JLabel streetLabel = new JLabel();
        JLabel areaLabel = new JLabel();
        JLabel quarterLabel = new JLabel();

        JLabel houseLabel = new JLabel();
        JLabel podLabel = new JLabel();
        JLabel floorLabel = new JLabel();

        cityLabel.setText(" Город: ");
        streetLabel.setText(" Улица: ");
        areaLabel.setText(" Район: ") ;
        quarterLabel.setText(" Квартал: ");

        houseLabel.setText(" Дом / Дробь: ");
        podLabel.setText("Подъезд");
        floorLabel.setText("Этаж");

        cityComboBox.setMaximumSize(new Dimension(120,24));
        cityComboBox.setPreferredSize(new Dimension(120,24));
        streetComboBox.setMaximumSize(new Dimension(120,24));
        streetComboBox.setPreferredSize(new Dimension(120,24));

        // city combo. 
        addressPanel.add(cityLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        addressPanel.add(cityComboBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // street combo. 
        addressPanel.add(streetLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        addressPanel.add(streetComboBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // house field.  
        addressPanel.add(houseLabel, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        addressPanel.add(houseField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // pod. 
        addressPanel.add(podLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        addressPanel.add(podField, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // floor. 
        addressPanel.add(floorLabel, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        addressPanel.add(floorField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
                
        // An empty panel with weighty 1.0 fills row 4, which keeps the fields pinned to the top of
        // the tab.
        addressPanel.add(new JPanel(), new GridBagConstraints(0, 4, 4, 1, 0.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        
        // Each city selection rebuilds the street combo for that city, so streetsList must be
        // loaded before the city combo first gets a selection.
        cityComboBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
            	setAddressToFilter();
            }
        });
	    
	    return addressPanel;
    }
    
    /**
     * The three requests must run in this order: the gate's city and street can only be selected
     * once the type, city and street combos hold their items. It also serves the "reset" button,
     * discarding unsaved edits.
     */
    public void setData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);    	
        request.setAction("GateTypeList");
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            ClientUtils.buildComboBox(type_CB, XMLUtils.getElement(doc, "list"), "");
            // The "0" item is always placed first and selected, so the type combo has a selection
            // even before the gate's own type is applied.
            type_CB.insertItemAt(new ComboBoxItem("0", "Папка"), 0);
            type_CB.setSelectedIndex(0);
        }
        
        request = new Request();
        request.setModule("admin");
        request.setAction("GetAddressInfo");
        doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
        	
        	// streetsList is assigned before the city combo is built and selected, because
        	// selecting index 0 fires the city listener, which reads streetsList.
        	streetsList = new AddressList(XMLUtils.getNode(doc, "streets"));
        	
            ClientUtils.buildComboBox(cityComboBox, XMLUtils.getNode(doc, "cities"),null);
            
            cityComboBox.setSelectedIndex(0);
        }
       
        
        // gate. 
         request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setAction("GetGate");
        // With no id, the request is sent without one.
        if (id != null) request.setAttribute("id", id);
         doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            Element gate = XMLUtils.getElement(doc, "gate");
            host.setText(XMLUtils.getAttributeValue(gate, "host", ""));
            power.setText(XMLUtils.getAttributeValue(gate, "port", ""));
            keyword.setText(XMLUtils.getAttributeValue(gate, "keyword", ""));
            comment_TA.setText(XMLUtils.getAttributeValue(gate, "comment", ""));

            // system config. 
            Element config = XMLUtils.getElement(gate, "config");
            this.config.setText(ClientUtils.linesToString(config));
            // If the gate's type matches no item, the default selection from the earlier block is
            // left as it is.
            ClientUtils.setComboBoxSelection(this.type_CB, gate.getAttribute("type"));
            
            // set address atributes. 
            Element address = XMLUtils.getElement(doc, "address");
            if(address!=null){
                houseField.setText(XMLUtils.getAttributeValue(address, "house", ""));
                podField.setText(XMLUtils.getAttributeValue(address, "pod", ""));
                floorField.setText(XMLUtils.getAttributeValue(address, "floor", ""));
                String cityid = XMLUtils.getAttributeValue(address, "cityId", "0");
                // A missing "hid" attribute gives -1; a value that is not an integer throws
                // NumberFormatException out of setData.
                this.houseId = Integer.parseInt(XMLUtils.getAttributeValue(address, "hid", "-1"));;                

                // Built from the GetGate reply, not the GetAddressInfo reply, so setStreetComboBox
                // can look up the gate's street even if the city filter excluded it.
                streets = new AddressList(XMLUtils.getNode(doc, "streets"));

                // The city is set first because its listener rebuilds the street list, and
                // setStreetComboBox then searches that rebuilt list.
                setCityComboBox(cityid);
                
                String streetId = XMLUtils.getAttributeValue(address, "streetId","0");
                setStreetComboBox(streetId);
            }else{
                this.houseField.setText("");
                this.podField.setText("");
                this.floorField.setText("");
                // No stored address: the fields are cleared and both combos go to the id "0", or
                // to their fallback selection.
                this.houseId = -1;

                setCityComboBox("0");
                setStreetComboBox("0");
            }
        }
    }

    /**
     * Handles the button bar commands "reset", "ok", "cancel" and "help"; any other command is
     * ignored.
     */
    private void controlPanelActionPerformed(ActionEvent actionEvent)
    {
        String actionCommand = actionEvent.getActionCommand();
        
        if ("reset".equals(actionCommand))
        {
            setData();
        }
        else if ("ok".equals(actionCommand))
        {
            // A null type (empty combo) stops the save with an error dialog before any request is
            // sent.
            ComboBoxItem type = (ComboBoxItem) type_CB.getSelectedItem();
            if (type==null)
            {
                JOptionPane.showMessageDialog(this, "Не выбран тип шлюза!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // city combo. 
            if(cityComboBox.getSelectedIndex()>0 && Utils.isBlankString(houseField.getText())){
                JOptionPane.showMessageDialog(this, "В адресе должен обязательно быть дом ", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A city beyond index 0 requires a non-blank house. houseId is then reset so a blank
            // house saves -1 and does not reuse a value loaded by setData.
            this.houseId =-1;

            if(Utils.notBlankString(houseField.getText())){
	            // get ID  form help table.  
	            Request request = new Request();
	            // GetArea turns the city id, street id and house text into a house id. For
	            // example, city 3, street 17 and house "12/1" might return hid 345, which is then
	            // sent as houseId.
	            request.setModule("admin");
	            request.setAction("GetArea");
	            request.setAttribute("cityid",((ComboBoxItem)cityComboBox.getSelectedItem()).getObject());
	            
	            ComboBoxItem streetItem = (ComboBoxItem)streetComboBox.getSelectedItem();
	            request.setAttribute("streetid",streetItem.getObject());
	            request.setAttribute("houseAndFrac", houseField.getText());
	            
	            Document doc = getDocument(request);
	            if (ClientUtils.checkStatus(this, doc)){
	                Element address = XMLUtils.getElement(doc, "address");
	                // A failed status or a missing "hid" leaves houseId at -1, and the check below
	                // then blocks the save.
	                this.houseId = Integer.parseInt(XMLUtils.getAttributeValue(address, "hid", "-1"));;                
	            }
	            
	            if(houseId < 0){
	                JOptionPane.showMessageDialog(this, "Такой дом отсуствует в справочнике домов", "Ошибка", JOptionPane.ERROR_MESSAGE);
	                return;
	            }
            }
            
            // This request is sent only after the type and house checks pass.
            Request request = new Request();
            request.setModule(module);
            request.setAction("UpdateGate");
            request.setAttribute("id", id);
            request.setModuleID(mid);
            request.setAttribute("host", host.getText().trim());
            request.setAttribute("port", power.getText().trim());
            // getPassword returns a char array, so the keyword is rebuilt as a String for the
            // request.
            request.setAttribute("keyword", new String(keyword.getPassword()));
            request.setAttribute("comment", comment_TA.getText().trim());
            request.setAttribute("type", type.getObject());
            request.setAttribute("config", config.getText());
            request.setAttribute("parent_id", parentId );
            // houseId is -1 when the house field was blank.
            request.setAttribute("houseId", houseId);
            request.setAttribute("pod", podField.getText());
            request.setAttribute("floor", floorField.getText());

            Document document = getDocument(request);
            if (ClientUtils.checkStatus(this, document))
            {
                // Listeners hear "ok" only when the server accepts the update; on failure the
                // panel stays open with the user's edits.
                fireActionPerformed(new ActionEvent(this, 0, "ok"));
            }
        }
        else if ("cancel".equals(actionCommand))
        {
            // Cancel sends nothing to the server; it only notifies listeners.
            fireActionPerformed(new ActionEvent(this, 0, "cancel"));
        }
        else if ("help".equals(actionCommand))
        {
            // The help topic is keyed by this class's fully qualified name.
            openHelp(GateEditor.class.getName());
        }
    }    

    
    /**
     * Called from the city combo's listener. The selected item's object is parsed as an int city
     * id, then streetsList fills the street combo with that city's streets.
     */
    private void setAddressToFilter(){
        int cityid = Integer.valueOf(((ComboBoxItem)cityComboBox.getSelectedItem()).getObject().toString());
        streetsList.buildComboBox(streetComboBox, cityid, false, true);
    }
    
    /**
     * Selects the city with the given id. If no item matches, it selects index 1 and then index 0,
     * which fires the city listener twice and ends on the first item. This step needs at least two
     * cities, or setSelectedIndex(1) throws IllegalArgumentException.
     */
    private void setCityComboBox(String cityId){
    	
        if( !ClientUtils.setComboBoxSelection(cityComboBox, cityId)){
            cityComboBox.setSelectedIndex(1);
            cityComboBox.setSelectedIndex(0);
        }
    }
    
    /**
     * Selects the street with the given id from the city-filtered list. If the id is absent there,
     * it falls back to the full street list in streets.
     */
    private void setStreetComboBox(String streetId){
    	
    	if( !ClientUtils.setComboBoxSelection(streetComboBox, streetId)){
    		
    		// streetId must be numeric, or Integer.valueOf throws NumberFormatException.
    		Map<String,String> val = streets.getAddressById(Integer.valueOf(streetId));
    		if(val!=null){
    			// The stored street is kept but marked as not belonging to the selected city.
    			// Every key of its map is copied into the item, so it carries the same data as a
    			// regular entry.
    			ComboBoxItem item = new ComboBoxItem(streetId,val.get("title")+"[неверный город]");
    			Set set =   val.keySet();
    			Iterator it = set.iterator();
    			
    			while(it.hasNext()){
    				String key = (String)it.next();
    				item.put(key, val.get(key));
    			}
    	    	((DefaultComboBoxModel)streetComboBox.getModel()).insertElementAt(item, 1);
    	    	// The marked street is inserted at index 1, after the first entry, and selected.
    	    	// If the id is unknown in both lists, the first entry is selected instead.
    	    	streetComboBox.setSelectedIndex(1);
    		}else
    			streetComboBox.setSelectedIndex(0);
	    }
			
    }
    
    /**
     * Copy-on-write: the list is replaced only when l is actually registered, so a
     * fireActionPerformed already running keeps iterating its own snapshot.
     */
    public synchronized void removeActionListener(ActionListener l)
    {
      if (actionListeners != null && actionListeners.contains(l))
      {
        Vector<ActionListener> v = new Vector<ActionListener>(actionListeners);
        v.removeElement(l);
        actionListeners = v;
      }
    }
    /**
     * Never modified in place; add and remove swap in a new Vector, so a snapshot reference stays
     * stable.
     */
    private transient Vector<ActionListener> actionListeners;
    /**
     * Метод для добавления слушателей события типа {@link java.awt.event.ActionListener}
     * @param l {@link java.awt.event.ActionListener}
     */
    public synchronized void addActionListener(ActionListener l)
    {
      Vector<ActionListener> v = new Vector<ActionListener>();
      if (actionListeners != null) 
        v.addAll(actionListeners);
      // A listener that is already registered is not added twice; the field is then left
      // unchanged.
      if (!v.contains(l))
      {
        v.addElement(l);
        actionListeners = v;
      }
    }
    /**
     * Метод вызывает все назначенные обработчики события
     * @param e {@link ActionEvent}
     */
    public void fireActionPerformed(ActionEvent e)
    {
      if (actionListeners != null)
      {
        // Dispatch runs over a copy, so listeners that add or remove listeners during the call do
        // not affect this round.
        Vector<ActionListener> listeners = new Vector<ActionListener>(actionListeners);
        int count = listeners.size();
        for (int i = 0; i < count; i++)
        {
          ActionListener l = (ActionListener)listeners.elementAt(i);
          l.actionPerformed(e);
        }
      }
    }
}

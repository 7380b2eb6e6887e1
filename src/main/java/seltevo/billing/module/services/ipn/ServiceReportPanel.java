/*
 * Builds a usage report screen where a left column sets a byte unit, a year/month/day period and
 * service and address filters, and a tabbed right side shows a graph, a table and a detail panel,
 * or a print view. Every change to the unit, period or list selection ends in setData. That method
 * sends a GetStatData request with the period fields and the selected ids, then passes the
 * returned id-indexed values and labels to the graph, table and print panels. The first successful
 * setData also fills the service list and, through setAddressRanges, the address list, which is
 * fetched again for each new period. The year, month and day fields are shared state, and each
 * button handler resets the finer fields to 0 before requesting.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

public class ServiceReportPanel extends ServicePanel
{
    /**
     * Currently selected period. Month and day are 1-based, and 0 means no month or day is chosen;
     * the year and month handlers set that value and it is sent to the server as is.
     */
    int year, month, day;
    /**
     * True until the first successful setData. While set, the request asks for the service list
     * too and both lists are built from the reply; it is then cleared so later requests skip this.
     */
    boolean loadList = true;
    /**
     * Background that marks the selected year, month and day buttons; the handlers reset the other
     * buttons to the look-and-feel panel background.
     */
    private Color color=Color.white;

    private BGControlPanelListSelect servicePanel = new BGControlPanelListSelect();
    private JPanel dayPanel = new JPanel();
    /**
     * Seven columns and as many rows as needed, so the 42 day buttons form a six-week grid.
     */
    private GridLayout dayPanelLayout = new GridLayout(0,7);
    private JPanel yearPanel = new JPanel();
    private JPanel monthPanel = new JPanel();
    private JPanel dayLabelPanel = new JPanel();

    /**
     * The graph and table panels get the same items, values and labels from each setData, and all
     * three output panels get the divisor from setUnit.
     */
    private GraphPanel graphPanel = new GraphPanel();
    private TablePanel tablePanel = new TablePanel();
    private PrintReportPanel printReportPanel = new PrintReportPanel();

    /**
     * Receives the address list document from each setAddressRanges call.
     */
    private GetDetailPanel detailCreatePanel=new GetDetailPanel();

    /**
     * Address filter; its selected values go into the aid attribute and are saved in selectedIds
     * whenever they change.
     */
    private BGControlPanelListSelect addressPane = new BGControlPanelListSelect();
    /**
     * Holds the service and address lists as two tabs at the bottom of the left column.
     */
    private JTabbedPane jTabbedPane1 = new JTabbedPane();
    /**
     * Right-hand tabs; switching tabs refreshes the tab that becomes visible.
     */
    private JTabbedPane workspacePane = new JTabbedPane();

    /**
     * Last address selection as returned by getListValues, applied again after the address list is
     * rebuilt for a new period.
     */
    private String selectedIds = "";

    /**
     * Creates the period buttons first, because jbInit lays out the panels they were added to. A
     * layout exception is only printed, leaving a partly built panel.
     */
    public ServiceReportPanel()
    {
        init();
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes the same frame, contract id and module id to the print and detail panels after the
     * superclass has handled them; the detail panel also receives the inherited module field.
     */
    @Override
    public void init(JFrame frame, int cid, int mid)
    {
        super.init(frame, cid, mid);
        printReportPanel.init(frame, cid, mid);
        detailCreatePanel.init(frame, module, cid, mid);
    }

    private void init()
    {
        // Registering lets the graph panel show tooltips.
        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        toolTipManager.registerComponent(graphPanel);

        Font defaultFont = new Font("Dialog", Font.PLAIN, 10);
        Font smallFont = defaultFont.deriveFont(9.0f);
        Insets defaultInsets = new Insets(0, 0, 0, 0);

        ActionListener yal = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                yearButton_actionPerformed(e);
            }
        };
        // Four year buttons run left to right from three years back to the current year; only the
        // last one, the current year, is highlighted at start.
        int yy = new GregorianCalendar().get(Calendar.YEAR);
        for (int i = 3; i>=0; i--)
        {
            JButton button = new JButton(yy-i + "");
            button.setActionCommand(yy-i + "");
            if( i==0 )
                button.setBackground( color );
            button.setFont(defaultFont);
            button.setMargin(defaultInsets);
            button.addActionListener(yal);
            yearPanel.add(button);
        }
        // Year and month must be set before buildMonth runs, since it lays out the grid from these
        // fields.
        year=yy;

        ActionListener mal = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                monthButton_actionPerformed(e);
            }
        };
        int mm = new GregorianCalendar().get(Calendar.MONTH)+1;
        for (int i = 1; i < 13; i++)
        {
            // Labels are zero-padded ("03") but the action command stays unpadded ("3"), so it
            // parses straight into month.
            JButton button = new JButton(i < 10 ? "0" + i : "" + i);
            button.setToolTipText(TimeUtils.monthNames[i-1]);
            button.setActionCommand( i+"" );
            if( i==mm )
                button.setBackground( color );
            button.setFont(defaultFont);
            button.setMargin(defaultInsets);
            button.addActionListener(mal);
            monthPanel.add(button);
        }
        month=mm;

        // Seven weekday headers from TimeUtils, one per grid column.
        for (int i = 0; i < 7; i++)
        {
            JLabel label = new JLabel(TimeUtils.weekDayName[i]);
            label.setFont(defaultFont);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            dayLabelPanel.add(label);
        }

        ActionListener dal = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dayButton_actionPerformed(e);
            }
        };
        // 42 cells fit any month: its first day lands at most six cells in, and 6 + 31 = 37 cells
        // still fit. All start hidden, and buildMonth shows and numbers the ones inside the month.
        for (int i = 0; i < 42; i++)
        {
            JButton dayButton = new JButton("  ");
            dayButton.setFont(smallFont);
            dayButton.setVisible(false);
            dayButton.setMargin(defaultInsets);
            dayButton.addActionListener(dal);
            dayPanel.add(dayButton);
        }
        buildMonth();
        // Day 0 means no single day is chosen, so the first request covers the whole current
        // month.
        day = 0;
    }


    /**
     * Lays out a split pane. Its left side stacks the unit buttons, the period panel, the show
     * button and the list tabs; its right side holds the workspace tabs. Listeners connect every
     * control to setData.
     */
    private void jbInit() throws Exception
    {
        JPanel jPanel2 = new JPanel();
        JPanel jPanel3 = new JPanel();
        JPanel jPanel5 = new JPanel();
        JPanel jPanel6 = new JPanel();
        JPanel jPanel7 = new JPanel();
        JToggleButton scaleValue_1 = new JToggleButton();
        JToggleButton scaleValue_2 = new JToggleButton();
        JToggleButton scaleValue_3 = new JToggleButton();
        JToggleButton scaleValue_4 = new JToggleButton();

        Insets defaultInsets = new Insets(0, 14, 0, 14);

        scaleValue_1.setMargin(defaultInsets);
        scaleValue_2.setMargin(defaultInsets);
        scaleValue_3.setMargin(defaultInsets);
        scaleValue_4.setMargin(defaultInsets);

        GridLayout gridLayout1 = new GridLayout();
        GridLayout gridLayout2 = new GridLayout();
        GridLayout gridLayout3 = new GridLayout();
        GridLayout gridLayout5 = new GridLayout();
        this.setLayout(
            new GridBagLayout());
        jPanel2.setLayout(
            new GridBagLayout());
        dayPanel.setLayout(dayPanelLayout);

        dayLabelPanel.setLayout(gridLayout3);
        monthPanel.setLayout(gridLayout2);
        yearPanel.setLayout(gridLayout1);
        gridLayout1.setColumns(4);
        gridLayout1.setRows(1);
        gridLayout2.setRows(2);
        gridLayout2.setColumns(6);
        gridLayout3.setColumns(7);
        jPanel6.setLayout(new GridBagLayout());
        jPanel3.setLayout(gridLayout5);
        graphPanel.setMaximumSize(new Dimension(32767, 200));
        graphPanel.setMinimumSize(new Dimension(550, 200));
        graphPanel.setPreferredSize(new Dimension(550, 200));
        servicePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        // One listener serves both lists and reacts only to their itemChange property, so other
        // property changes, such as the border set on the address pane below, do not trigger a
        // request.
        PropertyChangeListener pl = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                bGControlPanel_08_propertyChange(e);
            }
        };
        servicePanel.addPropertyChangeListener(pl);
        addressPane.addPropertyChangeListener(pl);


        gridLayout5.setRows(2);
        gridLayout5.setColumns(1);
        jPanel5.setLayout(new GridBagLayout());
        JSplitPane jSplitPane1 = new JSplitPane();
        jSplitPane1.setDividerSize(5);
        BGSwingUtilites.wrapBorder(jPanel7, " Ед. измерения ");
        jPanel7.setLayout(new GridBagLayout());

        // Each unit button's action command is the divisor for its unit, which setUnit parses: 1
        // for bytes, 1024 for KB, 1048576 (1024²) for MB and 1073741824 (1024³) for GB.
        scaleValue_1.setActionCommand("1");
        scaleValue_1.setText("байт");
        scaleValue_1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                scaleValue_1_actionPerformed(e);
            }
        });
        scaleValue_2.setActionCommand("1024");
        scaleValue_2.setText("Кб");
        scaleValue_2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                scaleValue_2_actionPerformed(e);
            }
        });
        scaleValue_3.setActionCommand("1048576");
        // MB is the preselected unit button.
        scaleValue_3.setSelected(true);
        scaleValue_3.setText("Мб");
        scaleValue_3.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                scaleValue_3_actionPerformed(e);
            }
        });
        scaleValue_4.setActionCommand("1073741824");
        scaleValue_4.setText("Гб");
        scaleValue_4.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                scaleValue_4_actionPerformed(e);
            }
        });
        jPanel2.setBorder(new BGTitleBorder(" Период "));
        yearPanel.setBorder(null);
        monthPanel.setBorder(null);
        addressPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        this.add(
            jSplitPane1,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        // Gives the left control column a starting width of 300 pixels.
        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setLeftComponent(jPanel5);
        jPanel2.add(
            yearPanel,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 3, 3, 3),
                0,
                0));
        jPanel2.add(
            monthPanel,
            new GridBagConstraints(
                0,
                2,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 3, 3, 3),
                0,
                0));
        jPanel2.add(
            jPanel6,
            new GridBagConstraints(
                0,
                3,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 3, 3, 3),
                0,
                0));
        jPanel6.add(
            dayLabelPanel,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel6.add(
            dayPanel,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel7.add(
            scaleValue_1,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel7.add(
            scaleValue_2,
            new GridBagConstraints(
                1,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel7.add(
            scaleValue_3,
            new GridBagConstraints(
                2,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel7.add(
            scaleValue_4,
            new GridBagConstraints(
                3,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));

        // The view tab stacks the graph and the table, each taking half the extra height, above
        // the detail panel, which only stretches sideways.
        JPanel showReportPanel = new JPanel(new GridBagLayout());
        showReportPanel.add(
            graphPanel,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                0.0,
                0.5,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        showReportPanel.add(
            tablePanel,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                0.0,
                0.5,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        showReportPanel.add(
            detailCreatePanel,
            new GridBagConstraints(
                0,
                2,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));

        workspacePane.addTab("Просмотр", showReportPanel);
        workspacePane.addTab("Печать", printReportPanel);
        // Refreshes the tab that becomes visible. A BGPanel tab refreshes itself through its own
        // setData, while any other tab, such as the view tab, makes this panel run its request
        // again.
        workspacePane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Component component = workspacePane.getSelectedComponent();
                if (component instanceof BGPanel) {
                    ((BGPanel) component).setData();
                } else {
                    setData();
                }
            }
        });
        jSplitPane1.setRightComponent(workspacePane);

        // The group keeps only one unit button selected at a time.
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(scaleValue_1);
        buttonGroup1.add(scaleValue_2);
        buttonGroup1.add(scaleValue_3);
        buttonGroup1.add(scaleValue_4);
        // Runs the request again with the current selection without changing any setting.
        JButton okButton = new JButton( "Вывести" );
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed( ActionEvent e )
            {
                setData();
            }
        });
        jPanel5.add(
            jPanel7,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel5.add(
            jPanel2,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel5.add(
            okButton,
            new GridBagConstraints(
                0,
                2,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        jPanel5.add(
            jTabbedPane1,
            new GridBagConstraints(
                0,
                3,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        // Services are the first tab, so that list is visible by default; both lists feed the sid
        // and aid attributes of setData.
        jTabbedPane1.add( servicePanel, "Услуги" );
        jTabbedPane1.add( addressPane, "Адреса" );

        // Second listener on the address list. On itemChange it stores the selection in
        // selectedIds so setAddressRanges can restore it after rebuilding the list.
        addressPane.addPropertyChangeListener( new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if( "itemChange".equals( evt.getPropertyName() ) )
                    selectedIds = addressPane.getListValues();

            }
        } );

    }

    /**
     * Fetches the addresses for the current year, month and day with a GetAddressesList request
     * and rebuilds the address list from the listAddress element. If the status check fails,
     * nothing changes. The same document is also handed to the detail panel.
     */
    private void setAddressRanges()
    {
        Request request = new Request();

        request.setModule(module);
        request.setModuleID(mid);
        request.setContractID(cid);
        request.setAction("GetAddressesList");
        request.setAttribute("year", String.valueOf(year));
        request.setAttribute("month", String.valueOf(month));
        request.setAttribute("day", String.valueOf(day));

        Document doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(doc))
        {
            Element listAddress = XMLUtils.getElement(doc, "listAddress");
            ClientUtils.buildList(addressPane.getList(), listAddress);
            // Rebuilding the list replaces its items, so the saved ids are applied again.
            addressPane.setListValues(selectedIds);
            detailCreatePanel.setAddressList(doc);
        }
    }


    /**
     * Sends GetStatData with the selected service ids, address ids and period. It then fills a
     * value array and a label array of length items from the reply and passes them to the output
     * panels. The reply must carry a labels node with a positive items attribute; otherwise
     * nothing is shown even when the status check passes. Children of stat and labels are matched
     * by their 1-based id attribute.
     */
    public void setData()
    {
        String sid = servicePanel.getListValues();
        String aid = addressPane.getListValues();

        Request request = new Request();
        request.setModule(module);
        request.setAction("GetStatData");
        // "1" asks the server to include the service list; it is sent only until the first
        // successful load.
        request.setAttribute("list", loadList ? "1" : "0");
        request.setAttribute("sid", sid);
        request.setAttribute("aid", aid);
        request.setModuleID(mid);
        request.setContractID(cid);
        request.setAttribute("year", String.valueOf(year));
        request.setAttribute("month", String.valueOf(month));
        request.setAttribute("day", String.valueOf(day));

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            // First load only: builds the service list, then loads addresses, and clears loadList
            // so this branch runs once per panel.
            if (loadList)
            {
            	fl=true;
                Node listServices = XMLUtils.getNode(doc, "listServices");
                ClientUtils.buildList(servicePanel.getList(), listServices);
                setAddressRanges();
                loadList = false;
                fl=false;
            }
            Node statNode = XMLUtils.getNode(doc, "stat");
            Node labelsNode = XMLUtils.getNode(doc, "labels");

            // A missing labels node or items attribute, or a non-numeric value, leaves items at
            // -1, and that skips every update below.
            int items = -1;
            try{
                String tmp = XMLUtils.getAttributeValue(labelsNode,"items",null);
                items = Integer.parseInt(tmp);
            }catch(Exception e){
                items=-1;
            }
            long[] grafDataValue=null;
            String[] labels=null;

            NodeList list=null;
            if(items>0){
                 grafDataValue=new long[items];
                 list = statNode.getChildNodes();
                 for (int j = 0; j < list.getLength(); j++)
                 {
                     Node item = list.item(j);
                     if (!item.hasAttributes()) continue;
                     NamedNodeMap att = item.getAttributes();
                     try
                     {
                         int id = Integer.parseInt(att.getNamedItem("id").getNodeValue());
                         long value = Long.parseLong(att.getNamedItem("value").getNodeValue());
                         // Ids outside 1..items are dropped, entries that do not parse are skipped
                         // by the empty catch, and slots with no entry stay 0. Example: with
                         // items=3 and stat children id=1 value=500, id=3 value=20 and id=4
                         // value=7, the array becomes [500, 0, 20].
                         if (id > 0 && id <= items)
                             grafDataValue[id-1] = value;
                     }catch(Exception e){
                     }
                 }

                 // Labels follow the same id rule, and positions with no label stay null.
                 labels = new String[items];
                 list = labelsNode.getChildNodes();
                 for (int j = 0; j < list.getLength(); j++) {
                     Node item = list.item(j);
                     if (!item.hasAttributes()) continue;
                     NamedNodeMap att = item.getAttributes();
                     try{
                         int id = Integer.parseInt(att.getNamedItem("id").getNodeValue());
                         String text = att.getNamedItem("text").getNodeValue();
                         if(id>0 && id<=items)
                         if(text!=null) labels[id-1]=text;
                     }catch(Exception e){
                     }
                 }

                 graphPanel.setData(items, grafDataValue, labels);
                 tablePanel.setData(items, grafDataValue, labels);
                 // The print panel gets only the filters and the period, not the parsed values.
                 printReportPanel.setData(sid,aid, year, month, day);
             }
        }
    }

    /**
     * Choosing a year clears all month and day highlighting, hides the day grid and sets month and
     * day to 0, so the request covers the whole year. The address list is reloaded before the
     * button row is shifted and the statistics are requested.
     */
    private void yearButton_actionPerformed(ActionEvent e)
    {


        /* clear first line */
        for (int i = 0; i < yearPanel.getComponentCount(); i++)
        {
            ((JButton)yearPanel.getComponent(i)).setBackground(UIManager.getColor("Panel.background"));
        }

        /* clear second line */
        for (int i = 0; i < monthPanel.getComponentCount(); i++)
        {
            ((JButton)monthPanel.getComponent(i)).setBackground(UIManager.getColor("Panel.background"));
        }

        /* clear day line */
        for (int i = 0; i < dayPanel.getComponentCount(); i++)
        {
            dayPanel.getComponent(i).setVisible(false);
        }

        // Falls back to the current year if the command does not parse.
        year = Utils.parseInt( e.getActionCommand(), new GregorianCalendar().get(Calendar.YEAR) );
        month = 0;
        day = 0;
        setAddressRanges();
        updateYearButtons(e.getActionCommand() );
        setData();

    }

    /**
     * Highlights the chosen year by sliding the four-button row so the chosen year sits third,
     * shifting each button's text and command by the same amount. The exception is clicking the
     * last button when it shows the current year, which only highlights it. Example: in row
     * Y-3..Y, clicking Y-3 (n=0) gives row Y-5..Y-2, and then clicking Y-2 gives Y-4..Y-1. The
     * last year grows only while it is below the current year, so the row never passes the current
     * year.
     */
    private void updateYearButtons( String cmd )
    {
            // Index of the button whose command matches; the command always comes from one of
            // these buttons.
            int n=-1;
            for( int i=0; i<yearPanel.getComponentCount(); i++ )
            {
                JButton b = (JButton)yearPanel.getComponent(i);
                if( b.getActionCommand().equals( cmd ))
                    n=i;
            }
            String yy = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));
            String ys = ((JButton) this.yearPanel.getComponent(3)).getActionCommand();
            if( n==3 && yy.equals(ys))
            {
                ((JButton) this.yearPanel.getComponent(3)).setBackground(color);
            }else
            {
                // Offset that moves index n to index 2: n=0 gives -2, n=1 gives -1, n=2 gives 0
                // and n=3 gives +1.
                int nn = n-2;
                for( int i=0; i<yearPanel.getComponentCount(); i++ )
                {
                    JButton b = (JButton)yearPanel.getComponent(i);
                    b.setActionCommand(String.valueOf( Utils.parseInt(b.getActionCommand())+ nn ));
                    b.setText(String.valueOf(Utils.parseInt(b.getText())+ nn));
                }
            ((JButton) this.yearPanel.getComponent(2)).setBackground(color);
            }
    }

    /**
     * Choosing a month highlights its button, rebuilds the day grid for the stored year, sets day
     * to 0 so the whole month is requested, reloads addresses and refreshes the statistics.
     */
    private void monthButton_actionPerformed(ActionEvent e)
    {
        for (int i = 0; i < monthPanel.getComponentCount(); i++)
        {
            ((JButton) monthPanel.getComponent(i)).setBackground(UIManager.getColor("Panel.background"));
        }
        ( (JButton) e.getSource()).setBackground(color);

        // Month stays 1-based here, as sent to the server; buildMonth converts it for Calendar.
        month = Utils.parseInt( e.getActionCommand(), 0 );
        buildMonth();
        day = 0;
        setAddressRanges();
        setData();
    }

    /**
     * Choosing a day narrows the period to that single day of the stored year and month, then
     * reloads addresses and statistics.
     */
    private void dayButton_actionPerformed(ActionEvent e)
    {
        for (int i = 0; i < dayPanel.getComponentCount(); i++)
        {
            ((JButton) dayPanel.getComponent(i)).setBackground(UIManager.getColor("Panel.background"));
        }
        ( (JButton) e.getSource()).setBackground(color);

        // The command holds the unpadded day of month that buildMonth set.
        day = Utils.parseInt( e.getActionCommand(), 0 );
        setAddressRanges();
        setData();
    }

    /**
     * Lays out the 42 day buttons as a Monday-first grid for the stored year and month, showing
     * and numbering only the cells inside that month. Any exception is printed and the grid is
     * left as far as it got.
     */
    private void buildMonth()
    {
        try
        {
            int yy = year;
            // Calendar months are 0-based, so the 1-based month is shifted down.
            int mm = month-1 ;
            Calendar calendar = new GregorianCalendar( yy, mm, 1);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
            int dow = calendar.get( Calendar.DAY_OF_WEEK );
            // Moves to the day before the first grid cell, since the loop advances one day before
            // each cell. If the 1st is a Monday (dow 2), this goes back one day, so cell 0 is the
            // 1st. If it is a Sunday, this goes back seven days, so cell 0 is the Monday before
            // and the 1st lands in cell 6, the last column of the first row.
            if( dow==1 )
                calendar.add(Calendar.DATE, -7);
            else
                calendar.add(Calendar.DATE, 1-dow);
            // Every cell is hidden and its highlight cleared first, so nothing from the previous
            // month or day choice remains.
            for( int i=0; i<dayPanel.getComponentCount(); i++ )
            {
                calendar.add( Calendar.DATE, 1 );
                JButton b = (JButton) dayPanel.getComponent( i );
                b.setVisible( false );
                b.setBackground(UIManager.getColor("Panel.background"));
                if( calendar.get( Calendar.MONTH) == mm )
                {
                    b.setVisible( true );
                    int dd = calendar.get( Calendar.DATE );
                    b.setText(dd<10 ? "0"+dd : dd+"" );
                    // Text is padded ("05"), but the command is the plain day number ("5").
                    b.setActionCommand( dd+"" );
                }

            }
        }catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses the unit divisor from a button command, using 1 (bytes) if it does not parse, and
     * passes it to the graph, table and print panels.
     */
    private void setUnit( String str )
    {
        int unit = 1;
        try
        {
            unit = Integer.parseInt( str );
        }
        catch (Exception e)
        {
            unit = 1;
        }
        graphPanel.setUnit( unit );
        tablePanel.setUnit( unit );
        printReportPanel.setUnit( unit );
    }

    /**
     * Handles property changes from both lists; only itemChange starts a new request.
     */
    private void bGControlPanel_08_propertyChange(PropertyChangeEvent e)
    {
        if( "itemChange".equals( e.getPropertyName() ) )
        {
            setData();
        }
    }

    /**
     * Each unit handler applies its divisor and then requests again, so the shown values use the
     * new unit.
     */
    private void scaleValue_1_actionPerformed(ActionEvent e)
    {
        setUnit(e.getActionCommand());
        setData();
    }

    private void scaleValue_2_actionPerformed(ActionEvent e)
    {
        setUnit(e.getActionCommand());
        setData();
    }

    private void scaleValue_3_actionPerformed(ActionEvent e)
    {
        setUnit(e.getActionCommand());
        setData();
    }

    private void scaleValue_4_actionPerformed(ActionEvent e)
    {
        setUnit(e.getActionCommand());
        setData();
    }
}

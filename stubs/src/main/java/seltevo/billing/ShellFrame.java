// Stand-in for the billing client shell: a window from which the module's entry classes open by
// class name, as the host opens them. Usage: ShellFrame <server URL> <module id> <contract id> [module name]
package seltevo.billing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.ClientContext;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.contract.ContractDispatchBaseEditor;
import seltevo.billing.module.contract.pattern.PatternModuleTabPanel;
import seltevo.billing.module.tariff.ModuleTariffConfig;
import seltevo.billing.module.tariff.TariffTree;
import seltevo.billing.module.services.ActionServiceConfigBase;
import seltevo.billing.module.services.ServicePanel;

public class ShellFrame extends JFrame
{
    private static ShellFrame frame;
    private static Map<Integer, String> openContracts = new LinkedHashMap<Integer, String>();

    private String module;
    private int mid;

    public ShellFrame(String serverURL, String module, int mid)
    {
        super("Клиент: модуль " + module + " (" + mid + "), сервер " + serverURL);
        TransferManager.setServerURL(serverURL);
        this.module = module;
        this.mid = mid;
        frame = this;
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    public static JFrame getFrame()
    {
        return frame;
    }

    public static Map<Integer, String> getOpenContracts()
    {
        return openContracts;
    }

    private String entryClass(String name)
    {
        return "seltevo.billing.module.services." + module + "." + name;
    }

    private static Object newEntry(String className)
        throws Exception
    {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The module settings window: ActionServiceConfig with its tabs (the selected tab loads itself). */
    public ActionServiceConfigBase openServiceConfig()
        throws Exception
    {
        ActionServiceConfigBase config = (ActionServiceConfigBase)newEntry(entryClass("ActionServiceConfig"));
        config.init(this, module, mid);
        show("Настройка модуля " + module, config);
        return config;
    }

    /** The data-source settings: <MODULE>ServiceConfigSourceManager. */
    public BGPanel openSourceManager()
        throws Exception
    {
        BGPanel panel = (BGPanel)newEntry(entryClass(module.toUpperCase() + "ServiceConfigSourceManager"));
        panel.init(this, module, mid);
        show("Источники данных", panel);
        panel.setData();
        return panel;
    }

    /** The contract card's module tab: ServicePropertiesPanel, with the card's toolbar. */
    public ServicePanel openContract(int cid)
        throws Exception
    {
        return openContractPanel(cid, "ServicePropertiesPanel", "Договор " + cid);
    }

    /** The contract's module report: ServiceReportPanel. */
    public ServicePanel openReport(int cid)
        throws Exception
    {
        return openContractPanel(cid, "ServiceReportPanel", "Отчёт по договору " + cid);
    }

    /** The tariff editor with the module's tree: MainTariffTreeNode and the node types of tariff_<module>.properties. */
    public TariffTree openTariff()
    {
        TariffTree tree = new TariffTree(new ModuleTariffConfig(module, mid), "Модуль " + module);
        show("Тариф", tree);
        return tree;
    }

    /** The contract pattern editor's module tab (PatternModuleTabPanelItemFactory); the pattern data is kept in the file. */
    public PatternModuleTabPanel openPattern(File patternFile)
    {
        PatternModuleTabPanel panel = new PatternModuleTabPanel(module, mid, "Модуль " + module, patternFile);
        show("Шаблон договора", panel);
        return panel;
    }

    /** A contract's subscription (id or "new") of the given kind (dispatch_reference) in its editor: ContractDispatchTrafficIPNEditor. */
    public ContractDispatchBaseEditor openDispatch(int cid, String id, int type)
        throws Exception
    {
        ContractDispatchBaseEditor editor = (ContractDispatchBaseEditor)newEntry(entryClass("ContractDispatchTrafficIPNEditor"));
        editor.init(this, module, mid);
        editor.setContractId(cid);
        editor.setID(id);
        editor.setDispatchType(type);
        show("Рассылка договора " + cid, editor);
        editor.setData();
        return editor;
    }

    private ServicePanel openContractPanel(int cid, String name, String title)
        throws Exception
    {
        openContracts.put(cid, "Договор " + cid);
        ClientContext context = new ClientContext(module, mid, cid);
        ClientContext.setCurrent(context);
        final ServicePanel panel = (ServicePanel)newEntry(entryClass(name));
        panel.init(this, cid, mid, 0);

        JPanel card = new JPanel(new BorderLayout());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        String[][] buttons = { { "Новый", "newItem" }, { "Редактировать", "editItem" }, { "Удалить", "deleteItem" },
                               { "Обновить", "setData" } };
        for (final String[] b : buttons)
        {
            JButton button = new JButton(b[0]);
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if ("setData".equals(b[1]))
                        panel.setData();
                    else
                        panel.actionPerformed(new ActionEvent(panel, 0, b[1]));
                }
            });
            toolBar.add(button);
        }
        card.add(toolBar, BorderLayout.NORTH);
        card.add(panel, BorderLayout.CENTER);
        card.putClientProperty(ClientContext.class, context);
        show(title, card);
        panel.setData();
        return panel;
    }

    /** A window with the content; without a context of its own it gets the module's (no contract). */
    private void show(String title, JComponent content)
    {
        if (content.getClientProperty(ClientContext.class) == null)
            content.putClientProperty(ClientContext.class, new ClientContext(module, mid, -1));
        JFrame window = new JFrame(title);
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // the current context follows the active window (a part not yet placed in it asks the current one)
        final ClientContext context = (ClientContext)content.getClientProperty(ClientContext.class);
        window.addWindowListener(new WindowAdapter()
        {
            public void windowActivated(WindowEvent e)
            {
                ClientContext.setCurrent(context);
            }
        });
        window.getContentPane().add(content);
        window.setSize(1000, 700);
        window.setLocationRelativeTo(this);
        window.setVisible(true);
    }

    private void buildWindow(int cid)
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JTextField cidField = new JTextField(String.valueOf(cid), 6);
        panel.add(button("Настройка модуля", new Opener()
        {
            void open() throws Exception { openServiceConfig(); }
        }));
        panel.add(button("Источники данных", new Opener()
        {
            void open() throws Exception { openSourceManager(); }
        }));
        panel.add(new JLabel("  Договор:"));
        panel.add(cidField);
        panel.add(button("Карточка договора", new Opener()
        {
            void open() throws Exception { openContract(Integer.parseInt(cidField.getText().trim())); }
        }));
        panel.add(button("Отчёт", new Opener()
        {
            void open() throws Exception { openReport(Integer.parseInt(cidField.getText().trim())); }
        }));
        panel.add(button("Рассылка", new Opener()
        {
            // kind 1: the module's traffic subscription (host_dispatch.sql)
            void open() throws Exception { openDispatch(Integer.parseInt(cidField.getText().trim()), "new", 1); }
        }));
        panel.add(button("Тариф", new Opener()
        {
            void open() throws Exception { openTariff(); }
        }));
        panel.add(button("Шаблон договора", new Opener()
        {
            void open() throws Exception { openPattern(new File("pattern_" + module + ".xml")); }
        }));
        getContentPane().add(panel);
        pack();
    }

    private abstract class Opener implements ActionListener
    {
        abstract void open() throws Exception;

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                open();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(ShellFrame.this, String.valueOf(ex), "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private JButton button(String title, ActionListener listener)
    {
        JButton button = new JButton(title);
        button.addActionListener(listener);
        return button;
    }

    public static void main(final String[] args)
    {
        if (args.length < 3)
        {
            System.err.println("Usage: ShellFrame <server URL> <module id> <contract id> [module name, default ipn]");
            System.exit(1);
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ShellFrame shell = new ShellFrame(args[0], args.length > 3 ? args[3] : "ipn", Integer.parseInt(args[1]));
                shell.buildWindow(Integer.parseInt(args[2]));
                shell.setVisible(true);
                try
                {
                    shell.openContract(Integer.parseInt(args[2]));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}

// Stands in for the host client's contract pattern editor tab of one module: the module's
// PatternModuleTabPanelItemFactory gives the items; each item reads and writes its part of the
// pattern data under <data><modules>, kept in a file (the file the server's ContractCreate event reads).
package seltevo.billing.module.contract.pattern;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PatternModuleTabPanel
    extends JPanel
{
    public interface PatternModuleTabPanelItemFactory
    {
        public Collection<PatternModuleTabPanelItem> getPatternModuleTabPanelItems(int mid, String moduleTitle);
    }

    public static abstract class PatternModuleTabPanelItem
        extends JPanel
    {
        protected int mid;

        public PatternModuleTabPanelItem(LayoutManager layout)
        {
            super(layout);
        }

        public abstract String getTitle();

        protected abstract void init();

        protected abstract void serialise(Element element);

        protected abstract void setData(Element element);

        protected abstract boolean isItemEnabled();
    }

    private List<PatternModuleTabPanelItem> items = new ArrayList<PatternModuleTabPanelItem>();
    private File dataFile;

    public PatternModuleTabPanel(String module, int mid, String moduleTitle, File dataFile)
    {
        super(new BorderLayout());
        this.dataFile = dataFile;
        JTabbedPane tabs = new JTabbedPane();
        PatternModuleTabPanelItemFactory factory = Utils.newInstance("seltevo.billing.module.services." + module + ".PatternModuleTabPanelItemFactory",
            PatternModuleTabPanelItemFactory.class);
        for (PatternModuleTabPanelItem item : factory.getPatternModuleTabPanelItems(mid, moduleTitle))
        {
            item.init();
            items.add(item);
            tabs.addTab(item.getTitle(), item);
        }
        JButton saveButton = new JButton("Сохранить");
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                save();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(saveButton);
        add(tabs, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        load();
    }

    private void load()
    {
        if (!dataFile.exists())
            return;
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
            Element modules = XMLUtils.getElement(doc, "modules");
            for (PatternModuleTabPanelItem item : items)
                item.setData(modules);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Writes the pattern data <data><modules>...</modules></data> to the pattern's file. */
    private void save()
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element data = doc.createElement("data");
            doc.appendChild(data);
            Element modules = XMLUtils.newElement(data, "modules");
            for (PatternModuleTabPanelItem item : items)
            {
                if (item.isItemEnabled())
                    item.serialise(modules);
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(dataFile));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}

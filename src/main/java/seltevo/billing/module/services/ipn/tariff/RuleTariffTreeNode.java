/*
 * Tariff tree node that picks one rule from the "ipn_rule" directory. The node's data map stores
 * the chosen code under "set_id", and the node label shows that code's title from the directory.
 * dir is set only in init, so getView, loadData and getEditorPanel all need init to have run
 * first.
 */
package seltevo.billing.module.services.ipn.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.tariff.DefaultTariffTreeNode;
import seltevo.billing.module.tariff.ModuleTariffConfig;
import seltevo.billing.module.tariff.TariffTree;
import seltevo.billing.module.tariff.TariffTreeNode;
import seltevo.billing.module.tariff.directory.Directory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class RuleTariffTreeNode extends DefaultTariffTreeNode {
    /**
     * A single static icon shared by every node of this type.
     */
    private static Icon icon = ClientUtils.getIcon("settings");

    private JLabel view = null;
    private JPanel editor = null;
    private BGComboBox cmbRule = new BGComboBox();
    /**
     * Stays null until init runs; extractData and getEditorPanel both read it.
     */
    private Directory dir = null;

    /**
     * Cached by extractData from the "set_id" value and used by loadData to select the combo item.
     */
    private int setId;
    private String setTitle;

    public RuleTariffTreeNode() {
        view = new JLabel("Правило");
        view.setIcon(icon);

        editor = new JPanel();
        editor.setLayout(new GridBagLayout());
        editor.add(new JLabel("Правило:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        editor.add(cmbRule,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray) {
        super.init(id, mtree, type, tree, config, parent, childsArray);
        // Looked up after super.init, and the nodes's later steps all depend on it.
        dir = getDirManager().getDirectory("ipn_rule");
    }

    protected JPanel getEditorPanel() {
        // The combo is refilled from the directory each time the editor panel is requested.
        buildDirectoryCombo(dir, cmbRule);
        return editor;
    }

    public Component getView() {
        // Re-reads the stored data on each call, so the label follows the latest saved set_id.
        extractData();

        StringBuilder sb = new StringBuilder();
        sb.append(setTitle);

        view.setText(sb.toString());
        return view;
    }

    protected void loadData() {
        extractData();
        // Selects the combo item whose code matches the stored set_id.
        setDirectoryItemSelection(cmbRule, setId);
    }

    @Override
    protected void saveData() {
        super.saveData();
    }

    protected void serializeData() {
        Map<String, String> data = new HashMap<String, String>();

        // The selected item's code is stored as text; for example, code 4 is saved as "4".
        data.put("set_id", String.valueOf(getIdFromDirectoryCombo(cmbRule)));

        setDataInHash(data);
    }


    private void extractData() {
        Map<String, String> data = getDataInHash();

        setId = Utils.parseInt(data.get("set_id"));
        // The title is whatever the directory returns for that code.
        setTitle = dir.getValue(setId);
    }
}

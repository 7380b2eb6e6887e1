// Stand-in for the host client's contract choice: contract ids typed as a comma list (empty: all).
package seltevo.billing.module.common;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BGControlPanelContractSelect extends JPanel
{
    private JTextField cids = new JTextField();

    public BGControlPanelContractSelect()
    {
        super(new BorderLayout(5, 0));
        add(new JLabel("Договоры (коды через запятую, пусто - все):"), BorderLayout.WEST);
        add(cids, BorderLayout.CENTER);
    }

    public void init(JFrame frame, String module, int mid)
    {
    }

    public String getContracts()
    {
        return cids.getText().replaceAll("\\s", "");
    }

}

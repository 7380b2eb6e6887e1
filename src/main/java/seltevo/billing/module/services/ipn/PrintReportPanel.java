/*
 * Shows a Jasper report fetched from the server as binary data for the service, address and date
 * the caller passes in. setData with parameters stores them and marks the report stale,
 * regenerating at once only when the panel is visible; the no-argument setData regenerates only
 * while stale, and the Обновить button always regenerates. generateReport sends GetJasperStatData,
 * turns the bytes into a JasperPrint, creates the JRViewer on the first successful load and reuses
 * it afterwards.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.JRViewer;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

/**
* Формирование отчета по Jasper.
*/
public class PrintReportPanel extends ServicePanel
{
    private String sid=null;
    private String aid=null;
    private int year;
    private int month;
    private int day;

    private JPanel viewPanel = new JPanel();
    private JRViewer viewer = null;

    /**
     * Sent with every request as the unit attribute; setUnit changes it for later reports.
     */
    int unit = 1048576;

    public void setUnit(int unit)
    {
        this.unit=unit;
    }

    public PrintReportPanel()
    {
        super();
        initialize();
    }

    private void initialize()
    {
        this.setLayout(new GridBagLayout());
        viewPanel.setLayout(new BorderLayout());
        viewPanel.setBackground(new Color(255, 255, 255));
        this.add(viewPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JButton genButton = new JButton();
        genButton.setText("Обновить");
        this.add(genButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

        genButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                generateReport();
            }
        });

        this.setSize(new Dimension(300, 300));
    }

    public void setData(String sid, String aid, int year, int month, int day)
    {
        this.aid=aid;
        this.sid=sid;
        this.year=year;
        this.month=month;
        this.day=day;

        // Marks the report stale so the next no-argument setData fetches it.
        dataShown = false;

        // A hidden panel defers the request until setData is called while it is shown.
        if (isVisible()) generateReport();
    }

    public void setData()
    {
        if (!dataShown) generateReport();
    }

    /**
     * True once generateReport has run, whether or not a report was actually shown.
     */
    private boolean dataShown = false;

    private void generateReport(){
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetJasperStatData");
        request.setAttribute("sid", sid);
        request.setAttribute("aid", aid);
        request.setModuleID(mid);
        request.setContractID(cid);
        // Date parts are sent as decimal strings, for example month 3 as "3".
        request.setAttribute("year", String.valueOf(year));
        request.setAttribute("month", String.valueOf(month));
        request.setAttribute("day", String.valueOf(day));
        request.setAttribute("contentType", "binary");
        request.setAttribute("unit", String.valueOf(unit));

        // When no bytes come back the viewer keeps its previous report.
        byte[] data = getBytes(request);

        if (data != null)
            try
            {
                // One viewer is created and added to viewPanel; later reports replace its content,
                // so viewers never pile up in the panel.
                if (viewer == null)
                {
                    viewer = new JRViewer((JasperPrint)JRLoader.loadObject(new ByteArrayInputStream(data)));
                    viewPanel.add(viewer);
                    viewer.setVisible(true);
                    viewPanel.validate();
                }
                else viewer.setReport((JasperPrint)JRLoader.loadObject(new ByteArrayInputStream(data)));
            }
            catch (Exception ex)
            {
                // A corrupt or unexpected payload only shows an error message; the old report
                // stays.
                JOptionPane.showMessageDialog(getParentFrame(), "Произошла ошибка", "Ошибка", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }

        // Set even after a failed or empty load, so the no-argument setData does not retry until
        // new parameters arrive or the button is pressed.
        dataShown = true;
    }

}

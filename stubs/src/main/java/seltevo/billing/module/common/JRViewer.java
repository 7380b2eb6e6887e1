// Stands in for the host client's report viewer; hands on to JasperReports' own Swing viewer.
package seltevo.billing.module.common;

import net.sf.jasperreports.engine.JasperPrint;

public class JRViewer
    extends net.sf.jasperreports.swing.JRViewer
{
    public JRViewer(JasperPrint print)
    {
        super(print);
    }

    public void setReport(JasperPrint print)
    {
        viewerContext.loadReport(print);
    }
}

/*
 * Shows a read-only HTML table of labelled numbers inside a scrollable text pane. setData stores
 * the item count, values and labels and builds the table, and setUnit changes the divisor and
 * rebuilds it. Each value is divided by unit and formatted before display, and a label and its
 * value share one index.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.common.BGDecimalFormat;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class TablePanel extends JPanel
{
   /**
    * Formats each divided value for display with the pattern given to the constructor.
    */
   final DecimalFormat format = new BGDecimalFormat("###,###,###,###.##");
   /**
    * Every value is divided by this before display, so the default 1048576 turns 3145728 into 3.
    */
   int                 unit   = 1024*1024;

   int                 items      = -1;
   long[]              tableValue = null;
   private String[]    labels     = null;
   private JTextPane   tablePane  = new JTextPane();


   public TablePanel()
   {
      try
      {
         jbInit();
         tablePane.setEditable(false);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   private void jbInit() throws Exception
   {
      JScrollPane jScrollPane = new JScrollPane();
      this.setLayout(new GridBagLayout());
      this.add(jScrollPane,    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      jScrollPane.setViewportView(tablePane);
   }

   public void setData(int items, long[] tableValue, String[] labels)
   {
      // If any argument is missing, the stored data and the table already shown stay as they are.
      if(items==-1 || tableValue==null || labels==null) return;

      this.items      = items;
      this.tableValue = tableValue;
      this.labels     = labels;

      buildTable();
   }

   private void buildTable()
   {
      // three columns; add rows until all items fit
      int row = 2;
      int col = 3;
      // Adds rows, starting from two, until three columns can hold all items: for 7 items, 2*3=6
      // is too few, so row becomes 3 and its 9 cells fit.
      for(;items>row*col;row++);

      tablePane.setContentType("text/html");
      StringBuffer txt = new StringBuffer();
      txt.append("<html><head>");
      txt.append("<style type='text/css'>");
      txt.append("body { font-family: arial; }");
      txt.append(".tdt { font-size: 12pt; text-align: center; background-color: #f0f0e0; }");
      txt.append(".tdv { font-size: 12pt; text-align: center; background-color: #ffffff; }");
      txt.append("</style>");
      txt.append("</head><body><center>");

      txt.append("<table border='1' cellpadding='1' width='90%'>");
      for(int r=0; r<row; r++)
      {
         txt.append("<tr>");
         for(int c=0; c<col; c++)
         {
            // Cells fill column by column: with 3 rows, column 0 holds items 0 to 2 and column 1
            // holds items 3 to 5.
            int    i  = r+c*row;
            String s1 = "";
            String s2 = "";
            // Cells past the end of labels stay blank, so a partly filled last column still
            // renders.
            if(i  < labels.length)
            {
               s1 = labels[i];
               s2 = format.format((double)tableValue[i]/unit);
            }
            txt.append("<td class='tdt' width='30'>"+s1+"</td>");
            txt.append("<td class='tdv'>"+s2+"</td>");
         }
         txt.append("</tr>");
      }
      txt.append("</table>");

      txt.append("</center></body></html>");
      tablePane.setText(txt.toString());
   }

   public void setUnit(int unit)
   {
      this.unit = unit;
      // Rebuilds at once, so the new divisor shows without another setData call.
      buildTable();
   }
}

/*
 * Lists zones in a table and edits their titles in a form below it, which stays hidden until
 * needed. setData fills the table through the Zone action. newItem opens the form empty, and
 * editItem, or a double click, loads the selected row's title through ZoneGet. currentId records
 * which zone the form belongs to, with 0 for a new one. OK sends ZoneUpdate with that id and the
 * title, and deleteItem sends ZoneDelete after a confirmation; both then replace the table rows
 * with the table element the server returns.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ZoneEditor extends BGPanel
{
   private BGTable             table       = new BGTable();

   private BGTextField         title       = new BGTextField();
   private BGButtonPanelOkCancel okCancel  = new BGButtonPanelOkCancel();

   private JPanel              editorPanel = new JPanel();


   /**
    * 0 means the form creates a new zone and a positive value names the zone being edited.
    * editItem stores -1 when no row id can be read.
    */
   private int    currentId = 0;


   public ZoneEditor()
   {
      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      table.setHeader(rb_name, moduleDoc, "zone");
   }

   private void jbInit()
         throws Exception
   {
      setLayout(new GridBagLayout());
      editorPanel.setLayout(new GridBagLayout());

      editorPanel.add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1, 1, 0
            ,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                    5, 5, 0, 5), 0, 0));
      editorPanel.add(title, new GridBagConstraints(1, 0, 1, 1, 1
            ,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                    5, 5, 0, 5), 0, 0));

      editorPanel.add(okCancel, new GridBagConstraints(0, 1, 2, 1, 1
         ,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                 5, 5, 5, 5), 0, 0));
      editorPanel.setBorder(new BGTitleBorder(" Редактирование "));

      JScrollPane scrollPane = new JScrollPane();
      scrollPane.setViewportView(table);

      // The form starts hidden: startEdit shows it and stopEdit hides it.
      editorPanel.setVisible(false);

      // Only the table row gets vertical weight, so extra height goes to the list while the form
      // keeps its preferred height.
      add(scrollPane,     new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
              5, 5, 5, 5), 0, 0));
      add(editorPanel,    new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
              0, 5, 5, 5), 0, 0));

      okCancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Only the "ok" command saves; any other command from the button panel cancels the
            // edit.
            stopEdit(e.getActionCommand().equals("ok"));
         }
      });

      table.addMouseListener(new MouseAdapter()
         {
            public void mouseClicked(MouseEvent e)
            {
               // A double click runs the same path as editItem, using the row that is selected.
               if(e.getClickCount()==2) editItem();
            }
         });

   }

   private void stopEdit(boolean save)
   {
      if(save)
      {
         // Blank or whitespace-only titles are refused and the form stays open, but a valid title
         // is sent untrimmed.
         if(Utils.isEmptyString(title.getText().trim()))
         {
            JOptionPane.showMessageDialog(this, "Введите значение!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
         }

         Request req = new Request();
         req.setModule(module);
         req.setModuleID(mid);
         req.setAction("ZoneUpdate");

         req.setContractID(cid);
         req.setAttribute("id", currentId);
         req.setAttribute("title", title.getText());

         // The form closes only when the server reports success, so after a failed save the typed
         // title is still there for another try.
         Document doc = getDocument(req);
         if(ClientUtils.checkStatus(this, doc))
         {
            table.updateData(XMLUtils.getNode(doc, "table"));
            editorPanel.setVisible(false);
         }
      }
      else
      {
         editorPanel.setVisible(false);
      }
   }

   public void deleteItem()
   {
      String id = ClientUtils.getRowID(this, table, "Выберите строку!");

      // No request is made unless a row id was obtained and the user answers yes;
      // JOptionPane.OK_OPTION has the same value as YES_OPTION.
      if(id!=null)
      if(JOptionPane.showConfirmDialog(this
            , "Удалить зону?"
            , "Удаление"
            , JOptionPane.YES_NO_OPTION
            ) == JOptionPane.OK_OPTION)
      {
         Request req = new Request();
         req.setModule(module);
         req.setModuleID(mid);

         req.setContractID(cid);
         req.setAction("ZoneDelete");
         req.setAttribute("id", id);

         // Closes any open form before the delete so it is not left open on the removed zone.
         stopEdit(false);

         Document doc = getDocument(req);
         if(ClientUtils.checkStatus(this, doc)) table.updateData(XMLUtils.getNode(doc, "table"));
      }
   }

   public void editItem()
   {
      // A missing or non-numeric row id becomes -1, so no edit starts; a row id of "12" loads zone
      // 12.
      currentId = Utils.parseInt(ClientUtils.getRowID(this, table, "Выберите строку!"), -1);
      if(currentId > 0) startEdit();
   }

   public void newItem()
   {
      currentId = 0;
      startEdit();
   }

   private void startEdit()
   {
      // Only an existing zone is fetched from the server; a new one just starts with an empty
      // title.
      if(currentId > 0)
      {
         Request req = new Request();
         req.setModule(module);
         req.setModuleID(mid);

         req.setContractID(cid);
         req.setAction("ZoneGet");
         req.setAttribute("id", currentId);

         Document doc = getDocument(req);
         if(ClientUtils.checkStatus(this, doc))
         {
            Element element = XMLUtils.getElement(doc, "zone");
            // DOM getAttribute returns an empty string when the zone element has no title
            // attribute.
            title.setText(element.getAttribute("title"));
         }
      }
      else
      {
         title.setText("");
      }
      // The form is shown even if the status check failed, and in that case the title keeps its
      // previous text.
      editorPanel.setVisible(true);
   }

   public void setData()
   {
      Request request = new Request();
      request.setModule(module);
      request.setModuleID(mid);
      request.setContractID(cid);
      request.setAction("Zone");
      Document doc = getDocument(request);

      if(ClientUtils.checkStatus(this, doc)) table.updateData(XMLUtils.getNode(doc, "table"));
   }
}

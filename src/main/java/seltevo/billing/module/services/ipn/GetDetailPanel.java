/*
 * Swing panel that requests detail for one contract on two tabs: for a single hour, sent to an
 * e-mail address, or for a period, saved to a named file. setAddressList fills both address combo
 * boxes from a server document, stores the file-name template parts and an id-to-ip map, and
 * builds the default file name. Each tab's button validates its fields and sends a Request with
 * the CreateDetail or CreateDetailMonth action through getDocument. It shows a confirmation only
 * when checkStatus accepts the reply. init stores the contract id used for the {cid} placeholder,
 * so it should precede setAddressList.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class GetDetailPanel extends BGPanel {
	
	private JTabbedPane tabPanel = new JTabbedPane();
	private BGComboBox addressSelectCb = new BGComboBox();
	private BGControlPanelDateNoB dateP = new BGControlPanelDateNoB();
	private IntTextField hourTf = new IntTextField();
	private BGTextField emailTf = new BGTextField();
	private BGComboBox addressSelectCbM = new BGComboBox();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private BGTextField fileName = new BGTextField();
	
	/**
	 * Template with placeholders such as {cid}, {ip} and {yyyy1}, read by setAddressList; when it
	 * is empty, createFileName leaves the file field untouched.
	 */
	private String fileTemplate;
	/**
	 * Text that createFileName last wrote into the file field; it is null until the first fill. If
	 * the field's text differs from it, the user has typed their own name, and later fills must
	 * not overwrite it.
	 */
	private String lastFileName = null;
	private String contractTitle = "";
	private String userName = "";
	/**
	 * Maps each address entry id to its ip attribute for the {ip} placeholder. Every
	 * setAddressList call adds entries and none are removed; a repeated id takes the newer ip.
	 */
	private Map<String, String> ipMap = new HashMap<String, String>();

	/**
	 * конструктор
	 */
	public GetDetailPanel(){
		jbInit();
	}
	
	/**
	 * Инициализация панели
	 */
	public void init(JFrame parent,String module,int contractID, int mid){
		// cid is the value createFileName substitutes for {cid}.
		this.cid = contractID;
		super.init(parent,module, mid);
	}
	
	/**
	 * Создание грфического интерфейса
	 */
	private void jbInit() {
		setLayout(new GridBagLayout());
		setBorder(new BGTitleBorder(" Запросить детализацию "));
		// The hour tab comes first and the period tab second; each tab's controls are fields of
		// this panel, and each field is added to only one tab.
		tabPanel.add(getDetailPanel(),"За час");
		tabPanel.add(getDetailPanelMonth(),"За период");
		this.add(tabPanel,new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, 10,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
	}
	
	/**
	 * Получение панели для получения дктализации за час
	 */
	private JPanel getDetailPanel(){
		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new GridBagLayout());
		detailPanel.add(new JLabel("Адреса: "),
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(addressSelectCb,
						new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 17, 2, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(new JLabel("Дата: "),
						new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(dateP,
						new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 17, 2, new Insets(5, 5, 0, 5), 0, 0));
		detailPanel.add(new JLabel("E-Mail: "),
						new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(emailTf,
						new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 17, 2, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(new JLabel("Час: "),
						new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(hourTf,
						new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, 17, 2, new Insets(5, 5, 0, 5), 0, 0));
		JButton createDetailButton = new JButton("Выполнить запрос");
		detailPanel.add(createDetailButton,
						new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, 13, 0, new Insets(5, 0, 5, 5), 0, 0));
		// Sets the bounds 0 to 23 on the hour field, the hours of a day.
		hourTf.setMinValue(0);
		hourTf.setMaxValue(23);
		createDetailButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				getDetail();
			}
		});
		return detailPanel;
	}
	
	/** 
	 * Получение панели для получения детализации за период
	 */
	private JPanel getDetailPanelMonth(){
		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new GridBagLayout());
		detailPanel.add(new JLabel("Адреса: "),
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(addressSelectCbM,
						new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 17, 2, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(new JLabel("Период: "),
						new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(period,
						new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 17, 2, new Insets(5, 0, 0, 5), 0, 0));
		detailPanel.add(new JLabel("Файл: "),
						new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5, 0, 0), 0, 0));
		detailPanel.add(fileName,
						new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0, 17, 2, new Insets(5, 5, 0, 5), 0, 0));
		JButton createDetailButton = new JButton("Выполнить запрос");
		detailPanel.add(createDetailButton,
						new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, 13, 0, new Insets(5, 0, 5, 5), 0, 0));
		createDetailButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				getDetailMonth();
			}
		});
		// Picking another address or changing either period date rebuilds the file name, so {ip},
		// {yyyy1}, {MM2} and the like follow the selection unless the user has edited the field.
		addressSelectCbM.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				createFileName();
			}
		});
		period.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent event){
				// Only the date1 and date2 properties matter; any other property change fired by
				// the period control is ignored.
				if (event.getPropertyName().equals("date1") || event.getPropertyName().equals("date2"))
					createFileName();
			}
		});
		return detailPanel;
	}
	
	/**
	 * Получение списков адресов для выбора, а так шаблона имени файла
	 * @param doc
	 */
	public void setAddressList(Document doc){
		Element list = (Element)XMLUtils.selectElement(doc, "//listAddress");
		ClientUtils.buildComboBox(addressSelectCb, list, "");
		ClientUtils.buildComboBox(addressSelectCbM, list, "");
		fileTemplate = null;
		fileTemplate = XMLUtils.selectText(doc, "//file_template/@file_template", "");
		contractTitle = XMLUtils.selectText(doc, "//file_template/@contract_title", "");
		userName = XMLUtils.selectText(doc, "//file_template/@user_name", "");
		Element item;
		String id, ip;
		// Each child element of listAddress contributes its id and ip attributes. A missing ip is
		// stored as null, which later becomes an empty {ip}.
		for (Element e : XMLUtils.elements(list.getChildNodes())){
			item = (Element)e;
			id = XMLUtils.getAttribute(item, "id", null);
			ip = XMLUtils.getAttribute(item, "ip", null);
			ipMap.put(id, ip);
		}
		// Called last, so the template, contract title, user name and ip map are all set before
		// the name is built.
		createFileName();
	}
	
	/**
	 * Получение детализации за час
	 */
	private void getDetail(){
		String addressId = ClientUtils.getIDFromComboBox(addressSelectCb);
		String date = dateP.getDateString();
		String hour = hourTf.getText();
		String email = emailTf.getText();
		// Checks run in the order address, date, hour and stop with an error dialog at the first
		// blank one. The e-mail field is not checked and is sent as typed, possibly empty.
		if (Utils.isBlankString(addressId)){
			JOptionPane.showMessageDialog(this, "Выберите диапазон адресов!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (Utils.isBlankString(date)){
			JOptionPane.showMessageDialog(this, "Выберите дату!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (Utils.isBlankString(hour)){
			JOptionPane.showMessageDialog(this, "Выберите час!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Request req = new Request();
		req.setModule(module);
		req.setAction("CreateDetail");
		req.setModuleID(mid);
		req.setAttribute("address_id", addressId);
		req.setAttribute("date", date);
		req.setAttribute("hour", hour);
		req.setAttribute("mail", email);
		// getDocument performs the request; the success message appears only when checkStatus
		// returns true for the reply.
		if (ClientUtils.checkStatus(this, getDocument(req)))
			JOptionPane.showMessageDialog(this, "Детализация будет выслана на указанный адрес", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Получение детализации за период
	 */
	private void getDetailMonth(){
		String addressId = ClientUtils.getIDFromComboBox(addressSelectCbM);
		String date1 = period.getDateString1();
		String date2 = period.getDateString2();
		String file = fileName.getText();
		if (Utils.isBlankString(addressId)){
			JOptionPane.showMessageDialog(this, "Выберите диапазон адресов!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Both ends of the period must be set; one blank end fails the whole check.
		if (Utils.isBlankString(date1) || Utils.isBlankString(date2)){
			JOptionPane.showMessageDialog(this, "Выберите период!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (Utils.isBlankString(file)){
			JOptionPane.showMessageDialog(this, "Введите имя файла!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Request req = new Request();
		req.setModule(module);
		req.setAction("CreateDetailMonth");
		req.setModuleID(mid);
		req.setAttribute("address_id", addressId);
		req.setAttribute("date1", date1);
		req.setAttribute("date2", date2);
		req.setAttribute("file", file);
		if (ClientUtils.checkStatus(this, getDocument(req)))
			JOptionPane.showMessageDialog(this, "Детализация будет сохранена в указанном файле", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Подставление данных в шаблон имени файла
	 */
	private void createFileName(){
		// Stops when there is no template, or when the field no longer holds the text last
		// generated, meaning the user typed over it. On the first call lastFileName is null, so
		// the field is always filled then.
		if (Utils.isEmptyString(fileTemplate) || (lastFileName!=null && !lastFileName.equals(fileName.getText())))
			return;
		String res = fileTemplate.replaceAll("\\{cid\\}", String.valueOf(cid));
		res = res.replaceAll("\\{cid\\}", String.valueOf(cid));
		res = res.replaceAll("\\{contract_title\\}", contractTitle);
		res = res.replaceAll("\\{user\\}", userName);
		// The ip comes from the period tab's selection; an unselected or unknown id yields an
		// empty string.
		String ip = ipMap.get(addressSelectCbM.getSelectedId());
		res = res.replaceAll("\\{ip\\}", ip!=null?ip:"");
		// Calendar months are zero-based, hence the +1, and no number is zero-padded: for the
		// third month {MM1} becomes 3, not 03. With template {cid}_{MM1} and contract id 42, that
		// gives 42_3.
		Calendar dateNow = new GregorianCalendar();
		res = res.replaceAll("\\{yyyy_now\\}", String.valueOf(dateNow.get(Calendar.YEAR)));
		res = res.replaceAll("\\{MM_now\\}", String.valueOf(dateNow.get(Calendar.MONTH) + 1));
		res = res.replaceAll("\\{dd_now\\}", String.valueOf(dateNow.get(Calendar.DAY_OF_MONTH)));
		if (period.getDate1()!=null){
			Calendar date1 = new GregorianCalendar();
			date1.setTime(period.getDate1());
			res = res.replaceAll("\\{yyyy1\\}", String.valueOf(date1.get(Calendar.YEAR)));
			res = res.replaceAll("\\{MM1\\}", String.valueOf(date1.get(Calendar.MONTH) + 1));
			res = res.replaceAll("\\{dd1\\}", String.valueOf(date1.get(Calendar.DAY_OF_MONTH)));
		} else {
			res = res.replaceAll("\\{yyyy1\\}", "");
			res = res.replaceAll("\\{MM1\\}", "");
			res = res.replaceAll("\\{dd1\\}", "");
		}
		if (period.getDate2()!=null){
			Calendar date2 = new GregorianCalendar();
			date2.setTime(period.getDate2());
			res = res.replaceAll("\\{yyyy2\\}", String.valueOf(date2.get(Calendar.YEAR)));
			res = res.replaceAll("\\{MM2\\}", String.valueOf(date2.get(Calendar.MONTH) + 1));
			res = res.replaceAll("\\{dd2\\}", String.valueOf(date2.get(Calendar.DAY_OF_MONTH)));
		} else {
			res = res.replaceAll("\\{yyyy2\\}", "");
			res = res.replaceAll("\\{MM2\\}", "");
			res = res.replaceAll("\\{dd2\\}", "");
		}
		// lastFileName is set to exactly what was written, so the next call can tell whether the
		// user has changed the field.
		fileName.setText(res);
		lastFileName = res;
	}

}

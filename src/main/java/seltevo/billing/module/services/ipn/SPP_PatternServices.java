/*
 * Swing panel for a contract template that edits whether an address range is added, with its
 * prefix length, IP resource category, port bounds and interfaces. setData(Element) walks from the
 * given element to this module's ipn child, then to addressrange and addAddressRange, and fills
 * the fields from their attributes. serializeParams writes the same six attributes back, so a
 * saved template loads into the same field values. Every field starts from the defaults in reset,
 * both in the constructor and on each load. The ipn node is chosen by the mid field inherited from
 * BGPanel, and init hands frame, module and mid on to the nested interface panel, whose tree
 * setData() then loads.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Шаблон договора: диапазон адресов, выделяемый из свободных IP-ресурсов при создании договора.
 * Пишет и читает ipn[@mid]/addressrange/addAddressRange данных шаблона.
 */
public class SPP_PatternServices extends BGPanel {

	/**
	 * Its state is saved as the "do" attribute as "true" or "false"; the other fields are saved
	 * whether or not it is ticked.
	 */
	private JCheckBox doCb = new JCheckBox("Добавить диапазон адресов");
	/**
	 * Prefix length, limited to 0..32 and 32 by default, so an untouched template asks for a
	 * single address.
	 */
	private IntTextField maskTf = new IntTextField();
	/**
	 * 0 stands for any category, as the label says; there is no upper limit.
	 */
	private IntTextField categoryTf = new IntTextField();
	/**
	 * Lower and upper port bounds, each limited to 0..65535; the defaults 0 and 65535 cover every
	 * port.
	 */
	private IntTextField port1Tf = new IntTextField();
	private IntTextField port2Tf = new IntTextField();
	/**
	 * Its interface selection travels as one string, stored in the source_id attribute.
	 */
	private RangeIfacePanel ifacePanel = new RangeIfacePanel(false);

	/**
	 * jbInit comes first so that the limits are in place before reset writes the default values.
	 */
	public SPP_PatternServices() {
		jbInit();
		reset();
	}

	private void jbInit() {
		setLayout(new GridBagLayout());
		// The limits are set here once; reset and setData only write values into these fields.
		maskTf.setMinValue(0);
		maskTf.setMaxValue(32);
		categoryTf.setMinValue(0);
		port1Tf.setMinValue(0);
		port1Tf.setMaxValue(65535);
		port2Tf.setMinValue(0);
		port2Tf.setMaxValue(65535);

		// The check box spans all four grid columns, which are the label column, the first port,
		// the dash and the second port.
		add(doCb, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		add(new JLabel("Маска (длина префикса): "), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		add(maskTf, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(new JLabel("Категория IP-ресурсов (0 - любая): "), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		add(categoryTf, new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(new JLabel("Порты: "), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		// The two port fields each get weight 0.5, so they share the row's spare width equally
		// around the dash.
		add(port1Tf, new GridBagConstraints(1, 3, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(new JLabel(" - "), new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		add(port2Tf, new GridBagConstraints(3, 3, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		ifacePanel.setBorder(new BGTitleBorder(" Интерфейсы "));
		// This is the only component with vertical weight, so the interface panel takes all the
		// extra height.
		add(ifacePanel, new GridBagConstraints(0, 4, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * Holds the defaults for an empty template; setData calls it first, and its values match the
	 * fallbacks passed when attributes are parsed.
	 */
	private void reset() {
		doCb.setSelected(false);
		maskTf.setValue(32);
		categoryTf.setValue(0);
		port1Tf.setValue(0);
		port2Tf.setValue(65535);
		ifacePanel.setIfaces("");
	}

	@Override
	public void init(JFrame frame, String module, int mid) {
		// The nested panel gets the same frame, module and mid, so both look at the same module
		// instance.
		super.init(frame, module, mid);
		ifacePanel.init(frame, module, mid);
	}

	/**
	 * Загрузка дерева интерфейсов.
	 */
	@Override
	public void setData() {
		// Only the interface tree is reloaded here; the range fields keep whatever the last
		// setData(Element) put into them.
		ifacePanel.setData();
	}

	/**
	 * Данные шаблона: element - узел, в котором лежит ipn[@mid].
	 */
	public void setData(Element element) {
		// Resetting first means that a template without an address range node shows defaults
		// rather than the previous template's values.
		reset();
		// child returns null for a null parent, so the chain stops quietly at the first missing
		// level. Only the ipn level is filtered by mid: with mid 1, an ipn element with mid="2" is
		// passed over.
		Element range = child(child(child(element, "ipn", true), "addressrange", false), "addAddressRange", false);
		if (range != null) {
			// Each fallback here equals the value reset sets, so absent or unparsable attributes
			// leave the defaults in place.
			doCb.setSelected(Utils.parseBoolean(range.getAttribute("do"), false));
			maskTf.setValue(Utils.parseLong(range.getAttribute("mask"), 32));
			categoryTf.setValue(Utils.parseLong(range.getAttribute("category_id"), 0));
			port1Tf.setValue(Utils.parseLong(range.getAttribute("port1"), 0));
			port2Tf.setValue(Utils.parseLong(range.getAttribute("port2"), 65535));
			ifacePanel.setIfaces(range.getAttribute("source_id"));
		}
	}

	public void serializeParams(Element addressrange) {
		// All six attributes are always written, including the interfaces string as the panel
		// returns it.
		Element range = XMLUtils.newElement(addressrange, "addAddressRange");
		range.setAttribute("do", String.valueOf(doCb.isSelected()));
		range.setAttribute("mask", String.valueOf(maskTf.getValue()));
		range.setAttribute("category_id", String.valueOf(categoryTf.getValue()));
		range.setAttribute("port1", String.valueOf(port1Tf.getValue()));
		range.setAttribute("port2", String.valueOf(port2Tf.getValue()));
		range.setAttribute("source_id", ifacePanel.getIfaces());
	}

	/**
	 * Returns the first direct child named name; with ofModule it must also carry a mid attribute
	 * equal to this panel's mid written in decimal, for example "1". A child with a matching name
	 * is treated as an element and cast.
	 */
	private Element child(Element parent, String name, boolean ofModule) {
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (name.equals(n.getNodeName()) && (!ofModule || String.valueOf(mid).equals(((Element)n).getAttribute("mid")))) {
					return (Element)n;
				}
			}
		}
		// Reached both for a null parent and when no child matches, so callers can chain calls
		// without checks.
		return null;
	}
}

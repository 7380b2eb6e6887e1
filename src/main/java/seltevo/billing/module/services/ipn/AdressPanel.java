/*
 * Shows two IP address fields side by side, each with copy, paste and cut buttons, in one row with
 * a dash between the fields. The constructor first builds the widgets through initGUI, then
 * attaches one shared listener to all six buttons. That listener tells the two fields apart by the
 * digit at the end of each button's action command. Callers read and write both addresses as
 * numeric values and can enable or disable both fields together.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IPField;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

class AdressPanel extends JPanel
{
	/**
	 * Action commands for the first field's buttons end in 1 and those for the second field end in
	 * 2. The shared listener depends on that suffix.
	 */
	private BGButton copyByte1 = new BGButton();
	private BGButton pasteByte1 = new BGButton();
	private BGButton cutByte1 = new BGButton();
	private BGButton pasteByte2 = new BGButton();
	private BGButton copyByte2 = new BGButton();
	private BGButton cutByte2 = new BGButton();
	private IPField iPField1 = new IPField();
	private IPField iPField2 = new IPField();

	public AdressPanel()
	{
		initGUI();

		// One listener serves all six buttons. It offers each command to both fields, and only the
		// field whose number matches the suffix acts, so "cut2" leaves the first field alone and
		// clears the second.
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String actionCommand = e.getActionCommand();

				process(actionCommand, 1, iPField1);
				process(actionCommand, 2, iPField2);
			}

			void process(String actionCommand, int n, IPField ipTextField)
			{
				Clipboard theClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

				StringSelection buffer;

				// The command must equal the prefix plus this field's number exactly. A command
				// meant for the other field falls through every branch and does nothing.
				if(actionCommand.equals("copy" + n))
				{
					String ip = ipTextField.getIP();
					// A null or empty address leaves the clipboard unchanged instead of copying an
					// empty string.
					if(ip != null && ip.length() > 0)
					{
						buffer = new StringSelection(ip);
						theClipboard.setContents(buffer, buffer);
					}
				}
				else if(actionCommand.equals("cut" + n))
				{
					String ip = ipTextField.getIP();
					if(ip != null && ip.length() > 0)
					{
						buffer = new StringSelection(ip);
						theClipboard.setContents(buffer, buffer);
					}

					// The field is reset even when nothing was copied, so cutting an empty field
					// still leaves it at 0.0.0.0.
					ipTextField.setIP("0.0.0.0");
				}
				else if(actionCommand.equals("paste" + n))
				{
					Transferable content = theClipboard.getContents(this);
					if(content != null)
					{
						try
						{
							// If the clipboard holds no text, or setting the field throws, the
							// code beeps instead of changing the field.
							ipTextField.setIP((String)content.getTransferData(DataFlavor.stringFlavor));
						}
						catch(Exception e)
						{
							Toolkit.getDefaultToolkit().beep();
						}
					}
				}
			}
		};

		cutByte1.addActionListener(al);
		cutByte2.addActionListener(al);
		pasteByte1.addActionListener(al);
		pasteByte2.addActionListener(al);
		copyByte1.addActionListener(al);
		copyByte2.addActionListener(al);
	}

	public void initGUI()
	{
		JLabel jLabel4 = new JLabel();

		// Style value 1 is Font.BOLD, so the dash separator is bold at 14 points.
		jLabel4.setFont(new Font("Dialog", 1, 14));
		jLabel4.setText("-");

		copyByte1.setToolTipText("Скопировать");
		copyByte1.setIcon(ClientUtils.getIcon("copy"));
		copyByte1.setActionCommand("copy1");
		copyByte1.setMargin(new Insets(0, 0, 0, 0));

		pasteByte1.setToolTipText("Вставить");
		pasteByte1.setIcon(ClientUtils.getIcon("paste"));
		pasteByte1.setActionCommand("paste1");
		pasteByte1.setMargin(new Insets(0, 0, 0, 0));

		cutByte1.setToolTipText("Вырезать");
		cutByte1.setIcon(ClientUtils.getIcon("cut"));
		cutByte1.setActionCommand("cut1");
		cutByte1.setMargin(new Insets(0, 0, 0, 0));

		pasteByte2.setToolTipText("Вставить");
		pasteByte2.setIcon(ClientUtils.getIcon("paste"));
		pasteByte2.setActionCommand("paste2");
		pasteByte2.setMargin(new Insets(0, 0, 0, 0));

		copyByte2.setToolTipText("Скопировать");
		copyByte2.setIcon(ClientUtils.getIcon("copy"));
		copyByte2.setActionCommand("copy2");
		copyByte2.setMargin(new Insets(0, 0, 0, 0));

		cutByte2.setToolTipText("Вырезать");
		cutByte2.setIcon(ClientUtils.getIcon("cut"));
		cutByte2.setActionCommand("cut2");
		cutByte2.setMargin(new Insets(0, 0, 0, 0));

		setBorder(new BGTitleBorder(" Диапазон адресов "));

		// Grid columns from left to right: the first field's copy, paste and cut in columns 0 to
		// 2, the first field in 3, the dash in 4, the second field in 5, then the second field's
		// copy, paste and cut in 7, 8 and 9. Only the two fields have horizontal weight, so they
		// take up any extra width.
		setLayout(new GridBagLayout());

		add(jLabel4, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(copyByte1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		add(pasteByte1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(cutByte1, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		add(pasteByte2, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(copyByte2, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		add(cutByte2, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		add(iPField1, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(iPField2, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
	}

	public long getIPValue1()
	{
		return (iPField1.getIPValue());
	}

	public long getIPValue2()
	{
		return (iPField2.getIPValue());
	}

	public void setIPValue1(long value)
	{

		iPField1.setIPValue(value);
	}

	public void setIPValue2(long value)
	{

		iPField2.setIPValue(value);
	}

	/**
	 * Only the two address fields are toggled. The six clipboard buttons keep their own state.
	 */
	public void setIpEnabled(boolean enabled)
	{
		iPField1.setEnabled(enabled);
		iPField2.setEnabled(enabled);
	}
}

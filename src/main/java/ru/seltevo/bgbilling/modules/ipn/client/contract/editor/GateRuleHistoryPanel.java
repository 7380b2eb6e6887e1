/*
 * Swing panel that lists the rule type change log for the current contract and one gate in a
 * three-column table. jbInit places the table, built on the shared model, in a scroll pane.
 * setData asks the WSRuleTypeLog service for entries matching the context's contract id and the
 * stored gate id, so setGateId should come first.
 */
package ru.seltevo.bgbilling.modules.ipn.client.contract.editor;

import seltevo.billing.common.TimeUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.modules.ipn.common.WSRuleTypeLog;
import ru.seltevo.bgbilling.modules.ipn.common.bean.RuleTypeLog;
import ru.seltevo.common.client.table.BGTableModel;

public class GateRuleHistoryPanel extends BGUPanel
{	
	/**
	 * Stays 0 until setGateId is called; setData sends it as the gate filter.
	 */
	private int gateId = 0;

	public GateRuleHistoryPanel()
	{
		super();		
	}

	protected BGTableModel<RuleTypeLog> model = new BGTableModel<RuleTypeLog>( "contracts" ) {
		protected void initColumns()
		{
			addColumn( "Тип правила", -1, 150, 200, null, false );
			addColumn( "Дата", -1, 150, -1, null, true );
			addColumn( "Пользователь", -1, 150, -1, null, true );

		}

		@Override
		public Object getValue( RuleTypeLog val, int column )
		{
			Object result = null;
			switch( column ) {
				case 0:
					// A type id of 0 is shown as a user-defined rule instead of a rule type name.
					result = val.getTypeId() == 0 ? "Пользовательское" : val.getRuleTypeName();
					break;
				case 1:
					result = TimeUtils.format( val.getDate(), "dd.MM.yy HH:mm:ss" );
					break;
				case 2:
					// A user id of -1 or 0 gets a fixed label; any other id shows the logged user
					// name.
					switch( val.getUserId() ) {
						case -1:
							result = "Пользователь";
							break;
						case 0:
							result = "Сервер";
							break;
						default:
							result = val.getUserName();
					}
					break;
			}
			return result;
		}

	};
		
	protected BGUTable table = null;

	protected void jbInit()
	{
		setLayout( new GridBagLayout() );
		table = new BGUTable( model );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
	}

	public void setData()
	{
		WSRuleTypeLog port = ( ( ClientContext ) this.getContext() ).getPort( WSRuleTypeLog.class );
		// Each call queries the service again and hands the result to the model.
		List<RuleTypeLog> list = port.logList( ( ( ClientContext ) this.getContext() ).getContractId(), gateId );
		model.setData( list );
	}

	public int getGateId()
	{
		return gateId;
	}

	public void setGateId( int gateId )
	{
		this.gateId = gateId;
	}
}

// Stand-in for the billing host's ContractMemoManager (writes table contract_memo): only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ContractMemoManager
{
	private final Connection con;

	public ContractMemoManager( Connection con )
	{
		this.con = con;
	}

	/** inserts the memo when its id is 0 (and sets the new id), else updates it */
	public void updateMemo( ContractMemo memo )
		throws SQLException
	{
		PreparedStatement ps;
		if( memo.getId() <= 0 )
		{
			ps = con.prepareStatement( "INSERT INTO contract_memo (cid, subject, comment, uid, dt) VALUES (?, ?, ?, ?, NOW())",
				Statement.RETURN_GENERATED_KEYS );
		}
		else
		{
			ps = con.prepareStatement( "UPDATE contract_memo SET cid=?, subject=?, comment=?, uid=?, dt=NOW() WHERE id=?" );
			ps.setInt( 5, memo.getId() );
		}
		ps.setInt( 1, memo.getContractId() );
		ps.setString( 2, memo.getSubject() );
		ps.setString( 3, memo.getComment() );
		ps.setInt( 4, memo.getUserId() );
		ps.executeUpdate();
		if( memo.getId() <= 0 )
		{
			memo.setId( ServerUtils.lastInsertId( ps ) );
		}
		ps.close();
	}
}

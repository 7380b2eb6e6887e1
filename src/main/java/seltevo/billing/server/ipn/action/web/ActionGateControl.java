/*
 * Shows and optionally changes a contract's status in an IPN module, together with its recent
 * status log. doAction works only when cid >= 0 and mid > 0. It applies a requested status through
 * IPNContractStatusManager, then loads log records from the last two months into searchResult and
 * calls setData. Both output hooks read csm and searchResult, which are assigned only inside that
 * branch.
 */
package seltevo.billing.server.ipn.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ipn.bean.IPNContractStatusLogRecord;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;
import seltevo.billing.server.model.SearchResult;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionGateControl extends ActionBase {	

	private IPNContractStatusManager csm = null;
	
	private SearchResult<IPNContractStatusLogRecord> searchResult = null;
	
	@Override
	public void doAction() throws SQLException, BGException {	
		// A missing or unparsable status yields -1, meaning no change was requested.
		int status_new = Utils.parseInt(getParameter("status", "-1"), -1);

		if((cid>=0)&&(mid>0)){
			
			csm = new IPNContractStatusManager(con, mid, moduleSetup);
			
			int currentStatus = csm.getContractStatus(cid);
			
			// A new status is applied only while the current status is 0 or 1. Contracts in any
			// other status are left unchanged.
			if((currentStatus==0) ||(currentStatus==1)){
				if(status_new>=0)
					csm.changeStatus(cid, status_new, -1, true);
			}
			// The log window starts two calendar months before now; a request made on the 20th of
			// a month lists records from the 20th two months earlier onward.
			Calendar now = new GregorianCalendar();
			now.add(Calendar.MONTH, -2);
			// инициализация результата поиска
			searchResult = new SearchResult<IPNContractStatusLogRecord>(); 
			searchResult.getPeriod().setFromDate(now.getTime());
			
			csm.searchIPNContractStatusLogRecordList(searchResult, cid, true);
			
			setData();
		}
	}
	
	@Override
	protected void setDataForXslt() {	
		Element gate = createElement(rootNode, "gate");
		// The status is read again rather than reused from doAction, so it reflects a change made
		// in the same request.
		gate.setAttribute("status",String.valueOf(csm.getContractStatus(cid)));
		for(IPNContractStatusLogRecord  logRecord : searchResult.getList()){
			Element element = createElement(gate, "row");
			// Each log row carries its timestamp with seconds, the status id, the user id and the
			// comment.
			element.setAttribute("dt",TimeUtils.format(logRecord.getDate(),"dd.MM.yyyy HH:mm:ss"));
			element.setAttribute("action",String.valueOf(logRecord.getStatusId()));
			element.setAttribute("uid",String.valueOf(logRecord.getUserId()));
			element.setAttribute("comment",logRecord.getComment());
		}
	}
	
	@Override
	protected void setDataToRequest() {
		dataMap.put("module", module);
		dataMap.put("mid", mid);
		dataMap.put("status", csm.getContractStatus(cid));
		dataMap.put("gate", searchResult.getList());
	}
}

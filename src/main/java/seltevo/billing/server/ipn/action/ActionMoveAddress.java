package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;

public class ActionMoveAddress extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// id диапазона адресов
		int id = getIntParameter("id", -1);
		// код нового контракта
		int new_cid = getIntParameter("new_cid", -1);
		// начальный адрес диапазона ip
		long addr1 = getLongParameter("addr1", -1L);
		// конечный адрес диапазона ip
		long addr2 = getLongParameter("addr2", -1L);
		// начальный диапазон портов
		int port1 = getIntParameter("port1", -1);
		// конечный диапазон портов
		int port2 = getIntParameter("port2", -1);
		// дата переноса
		Calendar date0 = TimeUtils.convertDateToCalendar(getDateParameter("date", null));
		//коментарий к переносу
		String nComment = getParameter("comment", "");
		//интерфейсы
		String ifaces = getParameter("ifaces", "");

		// Every parameter must be present and non-negative; otherwise the method returns without
		// any reply or error.
		if(id > -1 && mid > -1 && new_cid > -1 && addr1 >= 0L && addr2 >= 0L && port1 >= 0 && port2 >= 0)
		{
			AddressRangeManager arm = new AddressRangeManager(con, mid);
			AddressRange ar = arm.getAddressRange(id);
			if(ar != null)
			{
				//проверяем на попадение даты в период диапазона ip адресов
				boolean check = date0 != null && (ar.getDate1() == null || !ar.getDate1().after(date0)) && (ar.getDate2() == null || !ar.getDate2().before(date0));

				RangeIfaceManager rangeIfaceManager = new RangeIfaceManager(con, mid);

				if(!check)
					throw new BGException("Указанная дата неверна");

				//проверка на попадение выбранного диапазона ip в диапазон старого адреса
				check = addr1 >= ar.getAddr1() && addr2 <= ar.getAddr2();

				if(!check)
					throw new BGException("Неверен диапазон IP");

				//проверка на попадение выбранного диапазона портов в диапазон старого адреса
				check = port1 >= ar.getPort1() && port2 <= ar.getPort2();

				if(!check)
					throw new BGException("Неверен диапазон портов");

				AddressRange newAr = new AddressRange();
				newAr.setContractID(new_cid);
				newAr.setPort1(port1);
				newAr.setPort2(port2);
				newAr.setAddr1(addr1);
				newAr.setAddr2(addr2);
				// The new range starts on the move date and keeps the old end date.
				newAr.setDate1(date0);
				newAr.setDate2(ar.getDate2());
				newAr.setComment(nComment);

				String error = newAr.checkAddressRange();
				if(error != null)
					throw new BGException(error);

				//получаем список интерфейсов
				List<RangeIface> ifaceList = null;
				try
				{
					// Interfaces are resolved before the substitution, so a failure here leaves
					// the existing range untouched.
					ifaceList = getIfaces(String.valueOf(ar.getID()), newAr, ifaces);
				}
				catch (BaseException e)
				{
					throw new BGException(e.getMessage());
				}

				// The info and interface updates run only when substituteRange reports success;
				// otherwise nothing more is written.
				if( arm.substituteRange(ar, newAr) )
				{
					arm.updateAddressRangeInfo("new", newAr);
					rangeIfaceManager.updateAddressRangeIfaces(newAr.getID(), ifaceList);
				}
			}
		}
	}
}

/*
 * Builds a contract's traffic statistics page. The request supplies the date (day, month, year),
 * the chosen services and address ranges, and a display unit. doAction collects the services to
 * offer and the contract's address ranges into fields and then calls setData. The output methods
 * write the same content either as XML under rootNode or as dataMap entries. The statistics
 * themselves come from ClientStatManager.addStatInfo, which receives the raw selection strings
 * _aid and _sid. Both outputs mark offered services and addresses as selected by matching them
 * against the parsed id lists, and list the current year plus the three before it.
 */
package seltevo.billing.server.ipn.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ClientStatManager;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.service.bean.Service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.common.Utils;

public class ActionShowStat extends ActionBase {
    
    /**
     * Current calendar year, used only to build the year choices; the requested year is yy.
     */
    private int year = -1; 
    private int dd = -1;
    private int mm = -1;
    private int yy = -1;
    
    private int unit = 1;
    
    /**
     * Parsed forms of _sid and _aid. sid is always filled by doAction, while aid stays null when
     * no address selection survives validation.
     */
    private List<Integer> sid = null;
    private List<AddressRange> addrList = null;
    private List<Integer> aid = null;
    
    private String _aid = null;
    private Map<Integer, String> serviceMap = null;
    private String _sid = null;

    @Override
    public void doAction() throws SQLException, BGException {
        Calendar nowDate = new GregorianCalendar();
        // The day defaults to 0. The month defaults to the current month as 1-based, because
        // Calendar.MONTH is 0-based.
        dd = getIntParameter("day", 0);
        mm = getIntParameter("month", nowDate.get(Calendar.MONTH) + 1);
        yy = getIntParameter("year", nowDate.get(Calendar.YEAR));

        _sid = getParameterValues("services");
        _aid = getParameterValues("addreses"); 
        
        unit = getIntParameter("unit", 1);

        // If either selection string fails Utils.isArrayString, both are discarded together, so a
        // bad address list also drops the service list.
        if (!Utils.isArrayString(_sid) || !Utils.isArrayString(_aid)) {
            _sid = null;
            _aid = null;
        }

        // Defaulting the services to "0" keeps sid non-null for the selection loops. An empty
        // address selection is instead carried as a null _aid, which later code checks.
        if (_sid == null) {
            _sid = "0";   
        }
        
        sid = Utils.stringToIntegerList(_sid);

        if (_aid != null) {
            aid = Utils.stringToIntegerList(_aid);
        }
        
        // A month of 0 forces the day to 0 as well.
        if (mm == 0) dd = 0;
        year = nowDate.get(Calendar.YEAR);

        // With web.service.allow at 0, every service of the module is offered; any other value
        // limits the list to services attached to this contract in the module.
        int allowService = moduleSetup.getInt("web.service.allow", 0);
        
        serviceMap = new HashMap<Integer, String>();
        
        if (allowService == 0) {
            // все услуги модуля
            for(Service srv: (List<Service>) new ModuleAndServiceManager(con).getServices(mid)){
                serviceMap.put(srv.getId(), srv.getTitle());
            }
        } else {
        // разрешенные услуги контракта
            for(ContractService srv: ( List<ContractService>)new ContractServiceManager(con).getContractServiceList(cid, mid)){
                serviceMap.put(srv.getServiceID(), srv.getServiceTitle());
            }
        }
        
        AddressRangeManager man = new AddressRangeManager(con, mid);
        addrList = man.getContractAddressRange(cid);
        setData();
    }

    @Override
    protected void setDataForXslt() throws DOMException, BGException {
        // The statistics are written into rootNode with the raw selection strings and the date
        // triple, before the form data elements.
        new ClientStatManager(con, mid).addStatInfo(rootNode, cid, _aid, _sid, yy, mm, dd);

        Element date = createElement(rootNode, "date");
        
        date.setAttribute("day", String.valueOf(dd));
        date.setAttribute("month", String.valueOf(mm));
        date.setAttribute("year", String.valueOf(yy));

        // Four year entries are produced, from the current year down to three years back, whatever
        // year was requested.
        for (int i = year; i > year - 4; i--) {
            Element element =  createElement(rootNode, "year");
           
            element.setAttribute("value", String.valueOf(i));
            date.appendChild(element);
        }
        
        Element services = createElement(rootNode, "services");
        // serviceMap is a HashMap, so services come out in no defined order.
        for (Integer key : serviceMap.keySet()) {
            String selected = "0";
            
            for (Integer curr: sid) {
                if (curr.equals(key)) {
                    selected = "1";

                    break;
                }
            }

            // appendChild below places each service under the services element; a DOM node that
            // already has a parent is moved, not copied.
            Element service = createElement(rootNode, "service");
           
            service.setAttribute("title", serviceMap.get(key));
            service.setAttribute("value", String.valueOf(key));
            service.setAttribute("selected", selected);     
            
            services.appendChild(service);
        }
        
        Element addreses = createElement(rootNode, "addreses");;
        
        
        for (AddressRange ar : addrList) {
	        String selected = "0";
	        
			Element address = createElement(addreses, "address");
			address.setAttribute("ip1", IPUtils.convertLongIpToString(ar.getAddr1()));
			address.setAttribute("ip2", IPUtils.convertLongIpToString(ar.getAddr2()));
			address.setAttribute("date1", TimeUtils.formatDate(ar.getDate1()));
			address.setAttribute("date2", TimeUtils.formatDate(ar.getDate2()));
			// ip_to repeats the range's end address already written as ip2.
			address.setAttribute("ip_to", IPUtils.convertLongIpToString(ar.getAddr2()));		
			
			address.setAttribute("value", String.valueOf(ar.getID()));
			address.setAttribute("title", ar.toStringWithoutSource());
			address.setAttribute("comment", ar.getComment());
			
			// aid exists only when _aid is non-null, so without an address selection every address
			// stays unselected.
			if(_aid!=null){
				for (Integer curr: aid) {
		            if (curr.equals(ar.getID())) {
		                selected = "1";

		                break;
		            }
		        }
				}
				address.setAttribute("selected", selected);
        }
        
        String createDetail = getParameter("createDetail");

        // The detail flag is written only when the request asks for it with "1" and createDetail()
        // returns true.
        if (("1".equals(createDetail)) && createDetail()) {	            
            Element detail = createElement(rootNode, "createDetail");
            detail.setAttribute("created", "1");
        }

        Element unitEl = createElement(rootNode, "unit");
        unitEl.setAttribute("unit", String.valueOf(unit));
        
    }

    @Override
    protected void setDataToRequest() throws BGException {
        // The same statistics go into dataMap for the request-based view, built from the same
        // inputs as the XSLT path.
        new ClientStatManager(con, mid).addStatInfo(dataMap, cid, _aid, _sid, yy, mm, dd);
        dataMap.put("module", module);    
        dataMap.put("mid", mid);
        dataMap.put("day", String.valueOf(dd));
        dataMap.put("month", String.valueOf(mm));
        dataMap.put("year", String.valueOf(yy));

        List<Integer> yearList = new ArrayList<Integer>();

        for (int i = year; i > year - 4; i--) {
            yearList.add(i);
        }

        dataMap.put("yearList", yearList);
        
        List<String[]> servList = new ArrayList<String[]>();
        // Each service row holds its id, its title and a "0"/"1" selected flag, in that order.
        for (Integer key : serviceMap.keySet()) {
        	String str[] = new String[3];
        	
        	String selected = "0";
            for (Integer curr: sid) {
                if (curr.equals(key)) {
                    selected = "1";
                    break;
                }
            }
            
            str[0] = String.valueOf(key);
        	str[1] = serviceMap.get(key);
        	str[2] = selected;
        	servList.add(str);
        	
        }
        dataMap.put("serviceList", servList);
        
        
        List<String[]> adrList = new ArrayList<String[]>();
        for (AddressRange ar : addrList) {
        	// Address row layout: 0 and 1 are the start and end IPs, 2 and 3 the formatted dates,
        	// 4 the end IP again, 5 the range id, 6 the title, 7 the comment and 8 the selected
        	// flag.
        	String str[] = new String[9];
        	String selected = "0";
        	
        	str[0] = IPUtils.convertLongIpToString(ar.getAddr1());
        	str[1] = IPUtils.convertLongIpToString(ar.getAddr2());
        	str[2] = TimeUtils.formatDate(ar.getDate1());
        	str[3] = TimeUtils.formatDate(ar.getDate2());
        	str[4] = IPUtils.convertLongIpToString(ar.getAddr2());
        	str[5] = String.valueOf(ar.getID());
        	str[6] = ar.toStringWithoutSource();
        	str[7] = ar.getComment();
        	
        	if(_aid!=null){
        		for (Integer curr: aid) {
        			if (curr.intValue() == ar.getID()) {
        				selected = "1";
        				break;
        			}
        		}
        	}
        	str[8] = selected;
        	
        	adrList.add(str);
        	
        }
        
        dataMap.put("addrList", adrList);
        
        // mm is 1-based, Calendar months are 0-based
        Calendar calendar = new GregorianCalendar();
        calendar.set(yy, mm - 1, 1);
        List<Integer> dayList = new ArrayList<Integer>();
        // One entry is added per day of the chosen month; for example, mm = 2 in a leap year gives
        // days 1 to 29.
        for (int i = 1; i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            dayList.add(i);
        }
        
        dataMap.put("dayList", dayList);
        
        
        String createDetail = getParameter("createDetail");

        // createDetail() is invoked here independently of the XSLT path, so only the output method
        // that actually runs triggers it.
        if (("1".equals(createDetail)) && createDetail()) {	            
            dataMap.put("createDetail", "1");
        }
    }
}

/*
 * Handles the web form for a contract's traffic mail dispatch. It reads the request parameters and
 * loads the stored dispatch by its numeric id. On the "save" command it checks the title, the
 * address list and the day-of-week mask. Once all three pass, it builds a new DispatchTrafficIpn,
 * stores it through DispatchManager and redirects to the subscription page. Each failed check sets
 * the same text through setWebErrorMessage and under "error" in dataMap. The two output hooks read
 * the id, type, dt and dm fields that doAction fills in, so doAction must run before them.
 */
package seltevo.billing.server.ipn.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.CommonDispatchUtils;
import seltevo.billing.common.MaskUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.DispatchTrafficIpn;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionDispatchTrafficIpn extends ActionBase {

    
    private DispatchTrafficIpn dt = null;
    
    private String id = null;
    private int type = -1;
    
    private DispatchManager dm = null;

    @Override
    public void doAction() throws SQLException, BGException {
        // The id is kept both as the raw string and as an int (-1 when unparsable). The string
        // form can be "new", which setDataToRequest checks.
        id = getParameter("id", "");
        int id_int = getIntParameter("id", -1);
        String command = getParameter("command", "");

        String title = getParameter("title", "");
        String mails  = getParameter("mails", "");
        String dayOfWeek  = getParameter("dw", "1-7");
        int status = getIntParameter("status", 0);
        type = getIntParameter("type", -1);
        
        rootNode.setAttribute("command", command);

        dm = new DispatchManager(con);

        // The loaded dispatch is cast to the traffic subtype and kept in dt so the XSLT output can
        // show it when no save happens.
        dt = (DispatchTrafficIpn)dm.getUserDispatch(id_int);


        // A negative type, including the -1 default, skips all processing and reports a parameter
        // error.
        if ((id != null) && ((type >= 0))){

            // сохранение
            if (command.equals("save")) {
                     if (title.length()==0){
                         setWebErrorMessage("Укажите название рассылки");
                         dataMap.put("error", "Укажите название рассылки");
                     }else if (mails.length()==0){
                         dataMap.put("error", "Укажите адреса");
                         setWebErrorMessage("Укажите адреса");
                     }else if (new MaskUtils(1, 7).stringToLong(dayOfWeek)==0L){
                         dataMap.put("error", "Неверные дни недели");
                         setWebErrorMessage("Неверные дни недели");
                     }else{

                         // The submitted values replace the loaded object, so the XSLT output
                         // after a save reflects what was just stored.
                         dt = new DispatchTrafficIpn();
                         dt.setDaysOfWeek(new MaskUtils(1, 7).stringToLong(dayOfWeek));
                         dt.setMailList(mails);
                         dt.setTitle(title);
                         dt.setDispatchType(type);
                         dt.setStatus(status);
                         dt.setContractID(cid);
                         // The update is keyed by the raw string id, not by id_int.
                         dm.updateUserDispatch(id, dt);
                         try {
                             // Any exception from the redirect is only printed, and execution
                             // still reaches setData below.
                             getResponse().sendRedirect("webexecuter?mid=contract&module=contract&action=Subscription");
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }

            }

        }else{
            this.setWebErrorMessage("Ошибка в параметрах запроса.");
            dataMap.put("error", "Ошибка в параметрах запроса.");
        }
        
        setData();
    }

    @Override
    protected void setDataForXslt() {
        Element dispatch = createElement(rootNode, "dispatch");
        dispatch.setAttribute("id", id);
        dispatch.setAttribute("type", String.valueOf(type));
        // Dispatch details are added only when an object is held; the id and type attributes are
        // written either way.
        if (dt != null) {
            dt.addInfo(dispatch);
        }
    }

    @Override
    protected void setDataToRequest() {
        dataMap.put("id", id);
        dataMap.put("type", type);    
        dataMap.put("module", module);
        dataMap.put("mid", mid);
        // A "new" id has nothing stored yet. Any other id is parsed again to reload the dispatch,
        // and its params yield the "dw" day value for the form.
        if(!id.equals("new")){
            UserDispatch dispatch = dm.getUserDispatch(Integer.valueOf(id));
            dataMap.put("userDispatch", dispatch);
            dataMap.put("dw", CommonDispatchUtils.getParametDW(dispatch.getParams()));
        }
    }
}

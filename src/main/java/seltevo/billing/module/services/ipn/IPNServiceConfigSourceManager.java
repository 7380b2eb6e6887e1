/*
 * Asks the server's ipn module, with a GetNeedLoadMenuItems request for the current module ID,
 * whether menu items must be loaded, and returns the answer from isNeedLoadMenuItems.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.load.ServiceConfigSourceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
* Менеджер для IPN
*/
public class IPNServiceConfigSourceManager extends ServiceConfigSourceManager
{
    protected boolean isNeedLoadMenuItems()
    {
        Request request = new Request();
        request.setModule("ipn");
        request.setModuleID(mid);
        request.setAction("GetNeedLoadMenuItems");

        Document doc = TransferManager.getDocument(request);

        // Stays false when the status check fails, so an error reply means menu items are not
        // loaded.
        boolean needLoadMenuItems = false;

        if(ClientUtils.checkStatus(doc))
        {
            Element needElement = XMLUtils.getElement(doc, "needElement");
            // The second argument is the fallback, so a missing or unreadable need attribute also
            // yields false.
            needLoadMenuItems = Utils.parseBoolean(needElement.getAttribute("need"), false);
        }

        return needLoadMenuItems;
    }
}

/*
 * Read-only directory of IPN rule types, loaded from the server's RuleTypeTable action. Each table
 * row becomes one item, with the row's title and its integer id as the item code. Adding and
 * removing values are not supported.
 */
package seltevo.billing.module.services.ipn.tariff;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.directory.DefaultDirectory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

public class RuleDirectory extends DefaultDirectory {
    protected void loadDir(int mid) {
        Request req = new Request();
        req.setModule("ipn");
        req.setModuleID(mid);
        req.setAction("RuleTypeTable");
        Document doc = getDoc(req);

        // A null document adds nothing, and items keep whatever they already held.
        if(doc != null) {
            NodeList servList = XMLUtils.selectNodesFromDocElement(doc, "/data/table/data/row");
            for (int i = 0; i < servList.getLength(); i++) {
                Element service = (Element) servList.item(i);
                DirectoryItem di = new DirectoryItem();
                di.setTitle(service.getAttribute("title"));
                // The id attribute must be an integer, or Integer.parseInt throws
                // NumberFormatException.
                di.setCode(Integer.parseInt(service.getAttribute("id")));
                items.add(di);
            }
        }
    }

    /**
     * Always returns -1 and adds no item.
     */
    public int addValue(String value) {
        return -1;
    }

    /**
     * Does nothing; items change only through loadDir.
     */
    public void removeValue(int code) {
    }
}

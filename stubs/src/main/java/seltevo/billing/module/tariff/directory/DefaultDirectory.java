// Stands in for the host client's base tariff directory: a module fills items in loadDir.
package seltevo.billing.module.tariff.directory;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public abstract class DefaultDirectory
    implements Directory
{
    protected List<DirectoryItem> items = new ArrayList<DirectoryItem>();

    public void init(int mid)
    {
        items.clear();
        loadDir(mid);
    }

    protected abstract void loadDir(int mid);

    protected Document getDoc(Request req)
    {
        Document doc = TransferManager.getDocument(req);
        return ClientUtils.checkStatus(doc) ? doc : null;
    }

    public List<DirectoryItem> getItems()
    {
        return items;
    }

    public String getValue(int code)
    {
        for (DirectoryItem item : items)
        {
            if (item.getCode() == code)
                return item.getTitle();
        }
        return null;
    }
}

// Stands in for the host client's tariff editor directory (code -> title list).
package seltevo.billing.module.tariff.directory;

import java.util.List;

public interface Directory
{
    public List<DirectoryItem> getItems();

    public String getValue(int code);
}

/*
 * Address editor for whole subnets: the resource picker is limited to networks and the address
 * panel is an AdressNetPanel holding a base IP and a mask. setIpData fills it from an address
 * element's addr1 and mask, setIPFromResource from the chosen resource, and setAddressInfo writes
 * addr1, mask and net=true into the save request.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.Request;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

// Класс используется для добавления подсетей
class NetAddressEditor extends AddressEditor
{
    private AdressPanel addressPanel;

    public NetAddressEditor()
    {
        super();
        // Limits resource choices to networks, since this editor stores a base address and mask
        // rather than a single address.
        resourceSelectPanel.setOnlyNets(true);
    }

    protected void setIpData(Element address)
    {
        ((AdressNetPanel)getAddressPanel()).setIPValue(Utils.parseLong(address.getAttribute("addr1"), 0));
        ((AdressNetPanel)getAddressPanel()).setMask(Utils.parseInt(address.getAttribute("mask"), 0));
    }

    /**
     * Created on first use; the field has no initializer, so a panel created while the superclass
     * constructor runs is kept.
     */
    protected AdressPanel getAddressPanel()
    {
        if(addressPanel == null)
            addressPanel = new AdressNetPanel();
        return addressPanel;
    }

    protected boolean setAddressInfo(Request request)
    {
        // Both values are sent as decimal strings built from the longs.
        long addr1 = ((AdressNetPanel)getAddressPanel()).getIPValue();
        long mask = ((AdressNetPanel)getAddressPanel()).getMask();
        request.setAttribute("addr1", new StringBuilder().append(addr1).toString());
        request.setAttribute("mask", new StringBuilder().append(mask).toString());
        request.setAttribute("net", "true");
        // Always reports success; the subnet values are not checked here.
        return true;
    }

    protected void setIPFromResource()
    {
        // Only the first IP serves as the base address; an unreadable string becomes 0 through the
        // second argument.
        String[] ips = resourceSelectPanel.getIPs();
        ((AdressNetPanel)getAddressPanel()).setIPValue(IPUtils.convertStringIPtoLong(ips[0], 0));
        ((AdressNetPanel)getAddressPanel()).setMask(resourceSelectPanel.getMask2());
    }
}

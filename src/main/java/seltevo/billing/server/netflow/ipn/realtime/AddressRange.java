/*
 * Extends the module's common address range bean with a source id and an interface id, both 0
 * until set, which SessionManager matches against a flow's origin.
 */
package seltevo.billing.server.netflow.ipn.realtime;

class AddressRange extends ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange {

    private int sourceId = 0;
    private int interfaceId = 0;
    

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(int interfaceId) {
        this.interfaceId = interfaceId;
    }
    
}

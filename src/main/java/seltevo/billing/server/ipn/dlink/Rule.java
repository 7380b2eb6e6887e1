package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.DlinkGateWorker;

/**
 * Rule row of a profile's access table; its index on the switch is profile id and rule id.
 */
public abstract class Rule extends NextTaker {
    protected int id;
    protected int port;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Only creation takes a port mask; deletion needs just the profile, since profile and rule id
     * index the row.
     */
    public abstract void createRule(int profile, DlinkGateWorker gateWorker, PortMask portMask) throws Exception;

    public abstract void deleteRule(int profile, DlinkGateWorker gateWorker) throws Exception;
}

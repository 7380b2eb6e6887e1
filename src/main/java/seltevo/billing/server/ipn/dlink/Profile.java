/*
 * Base for profiles: it holds the device row id and the rules that belong to the profile.
 * Subclasses supply the SNMP data handling, create and delete.
 */
package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.DlinkGateWorker;

import java.util.Map;
import java.util.TreeMap;

public abstract class Profile extends NextTaker {
    protected int id;
    private Map<Integer, Rule> ruleMap = new TreeMap<Integer, Rule>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<Integer, Rule> getRuleMap() {
        return ruleMap;
    }

    /**
     * Keys by rule id, so a rule with an existing id replaces the old one, and the TreeMap keeps
     * rules in ascending id order.
     */
    public void addRule(Rule rule) {
        this.ruleMap.put(Integer.valueOf(rule.id), rule);
    }

    public abstract void delete(DlinkGateWorker gateWorker) throws Exception;

    public abstract void create(DlinkGateWorker gateWorker) throws Exception;
}

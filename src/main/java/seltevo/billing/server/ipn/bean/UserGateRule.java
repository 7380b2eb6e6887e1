/*
 * A plain holder for one contract's rule on one gate: its row id, contract id, gate id, rule type
 * id and rule text, filled by UserGateRuleManager from the table's columns.
 */
package seltevo.billing.server.ipn.bean;

public class UserGateRule {

	private int ID;

	private int contractID;

	private int ruleTypeId;

	private String ruleText;

	private int gateID;
	
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public int getContractID() {
		return contractID;
	}

	public void setContractID(int contractID) {
		this.contractID = contractID;
	}

	public String getRuleText() {
		return ruleText;
	}

	public void setRuleText(String ruleText) {
		this.ruleText = ruleText;
	}

	public int getGateID() {
		return gateID;
	}

	public void setGateID(int gateID) {
		this.gateID = gateID;
	}
	
	/**
	 * The text shows the gate, the contract and the rule text, but not the row id or the rule
	 * type.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		
		result.append("ContractGateRule gid=");
		result.append(gateID);
		result.append("; cid=");
		result.append(contractID);
		result.append("; rule=");
		result.append(ruleText);
		
		return result.toString();
	}

	public int getRuleTypeId() {
		return ruleTypeId;
	}

	public void setRuleTypeId(int ruleTypeId) {
		this.ruleTypeId = ruleTypeId;
	}
		
}

/*
 * Pairs a Rule with a boolean mustBe flag, both fixed at construction and only readable
 * afterwards.
 */
package seltevo.billing.server.ipn.dlink;

public class NeedRule {

    private boolean mustBe;
    private Rule rule;

    public NeedRule(boolean mustBe, Rule rule) {
        this.mustBe = mustBe;
        this.rule = rule;
    }

    public boolean isMustBe() {
        return mustBe;
    }

    public Rule getRule() {
        return rule;
    }
}

/*
 * Brings a MikroTik-style firewall address list in line with contract statuses over a terminal
 * session. The current list is printed once, each contract is looked up in it by a marker, and
 * open, close or delete commands cut from the contract's rule text are sent as needed. doSync does
 * nothing here; the work is in processSession, which takes an open session and ends it with quit.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.module.ipn.IPNContractStatus;
import seltevo.billing.server.util.terminal.AbstractTerminalSession;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.modules.ipn.server.bean.command.GateCommandUtil;

/** Класс для оборудования на базе mikrotik
 */
public abstract class AbstractMikrotikGateWorker
    extends GateWorker {

    @Override
    protected void doSync() {
    }

    protected void processSession(final AbstractTerminalSession session) throws Exception {
        // The listing is taken once, before the loop, so commands sent for one contract do not
        // show up in the checks for later ones.
        String buffer = doCommand(session, "ip firewall address-list print without-paging");

        for (UserStatus status : statusList ) {
           Integer cid = status.contractId;

            if(ruleExists(cid, buffer)){
                // An existing entry gets the delete commands when the contract is removed and the
                // close commands when it is closed, locked or hard-locked; an open status leaves
                // it alone.
                if(status.status > IPNContractStatus.STATUS_OPEN){
                    if(status.status == IPNContractStatus.STATUS_REMOVED){
                        for (String rule : getDeleteRules(status)) {
                            doCommand(session, rule);
                        }
                        continue;
                    }
                    for (String rule : getCloseRules(status)) {
                        doCommand(session, rule);
                    }
                }
            } else {
                // With no entry, only an open status adds one; closed, locked or removed contracts
                // stay absent.
                if(status.status == IPNContractStatus.STATUS_OPEN){
                    for (String rule : getOpenRules(status)) {
                        doCommand(session, rule);
                    }
                }
            }
        }
        // Sent asynchronously, so no reply is awaited.
        session.doCommandAsync("quit");
    }

    /**
     * Every device command in this class goes through here, so a subclass can override it to wrap
     * them.
     */
    protected String doCommand(final AbstractTerminalSession session, final String rule) throws Exception {
    	return session.doCommand(rule);
    }

    /**
     * Проверка наличия правила
     * @param cid - код договора
     * @param buffer - вывод списка адресов
     * @return true если правило существует
     */
    private boolean ruleExists(final Integer cid, final String buffer) throws Exception {
        // The cid is searched between double exclamation marks, so cid 4 matches "!!4!!" but not
        // "!!42!!".
        if(buffer.indexOf("!!"+cid+"!!")>=0){
            return true;
        }
        else
            return false;
    }

    /**
     * Получение команд включения правила
     * @return массив команд
     */
    private String[] getOpenRules(final UserStatus status) {
        return getRules(status, "\\[OPEN\\](.*)\\[/OPEN\\]");
    }

    /**
     * Получение команд закрытия правила
     * @return массив команд
     */
    private String[] getCloseRules(final UserStatus status){
        return getRules(status, "\\[CLOSE\\](.*)\\[/CLOSE\\]");
    }

    private String[] getDeleteRules(final UserStatus status){
        return getRules(status, "\\[DELETE\\](.*)\\[/DELETE\\]");
    }

    /**
     * Without a rule type the contract's rule text is used as is; with one, GateCommandUtil fills
     * the gate type's template, mapping {CID} to the contract id.
     */
    private String[] getRules(final UserStatus status, String template) {
        String rule = status.rule.getRuleText();
        if (status.ruleType != null) {
            final String ruleText = GateCommandUtil.getRule(gateType, status.ruleType);
            final Map<String, String> replacements = new HashMap<>();
            replacements.put("\\{CID\\}", String.valueOf(status.contractId));
            rule = GateCommandUtil.generateRule(ruleText, status.rule.getRuleText(), replacements, status.ruleType);
        }

        // DOTALL lets the section span lines and the greedy group runs to the last closing tag; if
        // the tags are missing the whole text is used, e.g. "[OPEN]a\nb[/OPEN]" yields {"a", "b"}.
        Pattern p = Pattern.compile(template, Pattern.DOTALL);
        Matcher m = p.matcher(rule);
        if(m.find()){
            rule = m.group(1);
        }

        String []r = rule.replaceAll("\r","").trim().split("\n");
        return r;
    }
}

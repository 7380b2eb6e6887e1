/*
 * Brings Cisco extended access lists over SSH in line with contract statuses. doSync reads the
 * current lists, markOpenFromRules records which rule numbers already sit in each contract's
 * block, buildCommandsLists turns statuses into per-ACL command lists, and each ACL with commands
 * is then entered and its commands sent. The ACL maps are rebuilt on every sync, and the
 * openRulesFrom and commands collections inside each AclOptions carry state between these steps,
 * so their order matters.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.BGException;
import seltevo.billing.common.module.ipn.CiscoRuleOptions;
import seltevo.billing.common.module.ipn.IPNContractStatus;
import seltevo.billing.server.ipn.bean.AclOptions;
import seltevo.billing.server.util.ssh.SSHSession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class CiscoGateWorker
    extends GateWorker {

    private int gid;
    private Map<Integer, AclOptions> aclMap;
    private Map<String, AclOptions> aclByNameMap;
    /**
     * Matches a list header line and captures the ACL name made of word characters and hyphens.
     */
    private static final Pattern accessPattern = Pattern.compile("access list\\s+([\\w\\-]+)");
    /**
     * Matches a trimmed rule line that starts with its sequence number followed by permit or deny,
     * capturing the number.
     */
    private static final Pattern rulePattern = Pattern.compile("^(\\d+)\\s+((permit)|(deny))");

    @Override
    protected void doSync() {
        String host = gate.getHost();
        int port = gate.getPort();
        gid = gate.getId();
        // Gate config is read as CR LF separated settings; login defaults to root and timeout to
        // 0, and the password is the gate keyword.
        Preferences gateSetup = new DefaultSetup(gate.getConfig(), "\r\n");

        String login = gateSetup.get("login", "root");
        String pswd = gate.getKeyword();

        int timeout = gateSetup.getInt("timeout", 0);
        if (log.isDebugEnabled()) {
            log.debug(gid + " gate: " + host + ":" + port + " login: " + login);
        }
        SSHSession session = null;

        try {
            session = new SSHSession(host, port, login, pswd);
            session.setTimeout(timeout);
            session.connect();
            // Disables paging so the whole access-list listing comes back in one reply.
            session.command("terminal length 0");

            StringBuffer res = new StringBuffer();

            String list = session.command("show access-list");
            res.append(list);
            if (log.isDebugEnabled()) {
                log.debug(gid + " AccessList taking..");
                log.debug(res);
            }

            // ACLs come from gate config keyed by id; the name map lets the device listing, which
            // shows names, be matched, and a repeated name keeps the last entry.
            aclMap = AclOptions.getAclMapById(gateSetup);
            aclByNameMap = new HashMap<String, AclOptions>();
            for (AclOptions option : aclMap.values() ) {
                aclByNameMap.put(option.name, option);
            }
            res.append(session.command("configure terminal"));

            // Must run before buildCommandsLists, which reads and removes the occupied blocks
            // collected here.
            markOpenFromRules(list);

            buildCommandsLists();

            for (AclOptions options : aclMap.values() ) {
                // ACLs with nothing to change are not entered.
                if (options.commands.size() > 0) {
                    res.append( session.command("ip access-list extended "+ options.name) );
                    if (log.isDebugEnabled()) {
                        log.debug(gid + " ACL " + options.name);
                    }
                    for (String comm : options.commands) {
                        if (log.isDebugEnabled()) {
                            log.debug(gid + " " + comm);
                        }
                        res.append( session.command(comm) );
                    }
                }
            }
            res.append( session.command("end"));
            res.append( session.command("exit", false));

            if (log.isDebugEnabled()) {
                log.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                log.debug(res.toString());
                log.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
            sleep(100);
        } catch (Exception e) {
            // Any failure is rethrown unchecked; the finally block still disconnects, and a
            // disconnect error is only logged.
            throw new RuntimeException(e);
        } finally {
            if (session != null) {
                try {
                    session.disconnect();
                }
                catch (BGException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * For each contract, finds its ACL and block start from the rule's $PARAMS$ suffix. A block
     * already used on the device is emptied with "no <n>" for each of its rules when the contract
     * is not open, and kept when it is; either way the block is then taken off openRulesFrom. Only
     * an open contract whose block is empty gets new lines.
     */
    private void buildCommandsLists() {
        for (UserStatus status : statusList ) {
            CiscoRuleOptions ruleOptions = CiscoRuleOptions.extractParams(status.rule.getRuleText());
            AclOptions options = aclMap.get(ruleOptions.aclId);
            if (options == null) {
                // An unknown ACL id is reported in gateErrors and the contract is skipped.
                gateErrors.append("Договор(id = " + status.contractId + "):"+"acl указана неверно!!!!!!!!!!");
                continue;
            }
            boolean flag = false;

            if(options.openRulesFrom.containsKey(ruleOptions.fromPos)){
                if(status.status > IPNContractStatus.STATUS_OPEN && options != null){
                    Set<Integer> rules = options.openRulesFrom.get(ruleOptions.fromPos);
                    if (rules != null) {
                        for (int rule : rules) {
                            options.commands.add("no "+rule);
                        }
                    }    
                }
                flag = true;
                options.openRulesFrom.remove(ruleOptions.fromPos);
            }

            if(!flag && status.status == IPNContractStatus.STATUS_OPEN){
                String rule = CiscoRuleOptions.clearFromParams(status.rule.getRuleText());
                AclOptions acl = aclMap.get(ruleOptions.aclId);
                if(acl != null){
                    int rulePos = ruleOptions.fromPos;
                    if (status.ruleType != null){
                        // With a rule type, the stripped rule text is regenerated for this gate
                        // type first.
                        rule = ManadGateWorker.generateRule(rule, gateType, status.ruleType);
                    }
                    // Each non-empty line becomes one numbered entry; from position 100, two lines
                    // give "100 <line1>" and "101 <line2>".
                    StringTokenizer st = new StringTokenizer(rule, "\r\n");
                    while(st.hasMoreTokens()){
                        String line = st.nextToken().trim();
                        acl.commands.add(rulePos++ + " "+ line);
                    }
                }
            }
        }
    }

    /**
     * Walks the listing line by line, tracking the current ACL from header lines; rules of ACLs
     * absent from aclByNameMap are skipped.
     */
    private void markOpenFromRules(String result){
        String line = null;
        AclOptions currentAclOptions = null;
        StringTokenizer st = new StringTokenizer(result, "\r\n");
        while(st.hasMoreTokens()){
            line = st.nextToken().trim();
            Matcher m = accessPattern.matcher(line);
            if(m.find()){
                String currentAcl = m.group(1);
                currentAclOptions = aclByNameMap.get(currentAcl);
                if (log.isDebugEnabled()) {
                    log.debug(gid + " ACL " + currentAcl + " not in billing control..");
                }
                continue;
            }
            if(currentAclOptions == null){
                continue;
            }
            m = rulePattern.matcher(line);
            if(m.find()){
                int rule = Utils.parseInt(m.group(1));
                // Rule numbers outside fromPos..toPos are only logged.
                if(rule >= currentAclOptions.fromPos && rule <= currentAclOptions.toPos) {
                    // Rounds the rule number down to its block start: fromPos 100, onContact 10
                    // and rule 125 give (25/10)*10+100 = 120.
                    int ruleFrom = (rule - currentAclOptions.fromPos)/currentAclOptions.onContact * currentAclOptions.onContact + currentAclOptions.fromPos ;
                    Set<Integer> rules = currentAclOptions.openRulesFrom.get(ruleFrom);
                    if(rules == null){
                        rules = new HashSet<Integer>();
                        currentAclOptions.openRulesFrom.put(ruleFrom, rules);
                    }
                    rules.add(rule);
                    if (log.isDebugEnabled()) {
                        log.debug(gid + " Contact open from rule: "+ruleFrom);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(gid + " Skip rule " + line);
                    }
                }
            }
        }
    }
}

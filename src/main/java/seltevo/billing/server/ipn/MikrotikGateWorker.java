/*
 * Synchronizes a Mikrotik gate over SSH and builds rule text with the contract code substituted.
 * doSync reads the login and timeout from the gate's config text and opens an SSHSession with the
 * gate keyword as the password. It then hands the connected session to processSession, and the
 * session is disconnected in finally whether or not that succeeds.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.util.ssh.SSHSession;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.modules.ipn.server.bean.command.GateCommandUtil;
import ru.seltevo.common.Preferences;

/**
 * Воркер отправки сообщений в устройство Mikrotik
 */
public class MikrotikGateWorker extends AbstractMikrotikGateWorker {

    /**
     * Синхронизация с устройством через SSH
     */
    @Override
    protected void doSync() {
        String host = gate.getHost();

        int port = gate.getPort();

        // The config is parsed with "\r\n" as the line separator; the login defaults to "root" and
        // the timeout to 0.
        Preferences gateSetup = new DefaultSetup(gate.getConfig(), "\r\n");

        String login = gateSetup.get("login", "root");
        String pswd = gate.getKeyword();

        if (log.isDebugEnabled()) {
            log.debug(" gate: " + host + ":" + port + " login: " + login
                    + " pswd: ***");
        }
        SSHSession session = null;

        int timeout = gateSetup.getInt("timeout", 0);

        try {
            session = new SSHSession(host, port, login, pswd);

            session.setTimeout(timeout);

            // Matches two prompts of the form [name@host] > with anything between them.
            session.setRegexp("\\[.+?@.+?\\] >.*\\[.+?@.+?\\] >");

            session.connect();

            processSession(session);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (session != null) {
                try {
                    // A disconnect failure is only logged, so it does not replace an exception
                    // already thrown from the try block.
                    session.disconnect();
                } catch (BGException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Функция генерации правила по его шаблону с подстановкой кода договора
     *
     * @param addresses - адреса в правиле
     * @param gateType
     * @param ruleType
     * @param cid - код договора для {CID}
     */
    public static String generateRule(String addresses, GateType gateType, RuleType ruleType, int cid) {
        Map<String, String> replacements = new HashMap<>();
        // The key is the regular expression for the literal {CID}, so for cid 42 the placeholder
        // {CID} is paired with "42".
        replacements.put("\\{CID\\}", String.valueOf(cid));

        String ruleText = GateCommandUtil.getRule(gateType, ruleType);

        String rule = GateCommandUtil.generateRule(ruleText, addresses, replacements, ruleType);

        return rule;
    }

}

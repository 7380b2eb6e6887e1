/*
 * Synchronizes a Mikrotik gate over telnet, logging in step by step before handing the session to
 * processSession. The login, timeout and socket.timeout come from the gate's config text, with
 * defaults "root", 10000 and 10000, and the password is the gate keyword.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.BGException;
import seltevo.billing.server.util.telnet.TelnetSession;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;

/**
 * Воркер отправки сообщений в устройство Mikrotik через telnet
 */
public class MikrotikTelnetGateWorker extends AbstractMikrotikGateWorker {

    /**
     * Синхронизация с устройством через telnet
     */
    @Override
    protected void doSync() {
        String host = gate.getHost();

        int port = gate.getPort();

        Preferences gateSetup = new DefaultSetup(gate.getConfig(), "\r\n");

        String login = gateSetup.get("login", "root");
        String pswd = gate.getKeyword();

        if (log.isDebugEnabled()) {
            log.debug(" gate: " + host + ":" + port + " login: " + login
                    + " pswd: ***");
        }
        TelnetSession session = null;

        try {
            int timeout = gateSetup.getInt("timeout", 10000);

            int socketTimeout = gateSetup.getInt("socket.timeout", 10000);

            session = new TelnetSession(host, port);

            session.setTimeout(timeout);

            session.setSocketTimeTimeout(socketTimeout);

            // The login is sent with ": " as the end string, and the prompt regexp is set only
            // after that, before the password is sent.
            session.setEndString(": ");

            session.connect();

            doCommand(session, login);

            session.setRegexp("\\[.+?@.+?\\] >.*\\[.+?@.+?\\] >");

            doCommand(session, pswd);

            processSession(session);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (session != null) {
                try {
                    session.disconnect();
                } catch (BGException e) {
                    // Unlike the SSH worker, a disconnect failure is rethrown here, and it
                    // replaces any exception already propagating from the try block.
                    throw new RuntimeException(e);
                }
            }
        }
    }

}

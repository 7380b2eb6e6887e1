/*
 * Runs one background thread per session. Every sleepTime seconds it prices the session's traffic
 * and compares the contract balance with its closesumma limit, removing the session from
 * SessionManager when the balance falls below that limit. The thread starts from the constructor.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * session checker thread; the check interval is set by parameter realtime.sleep,time
 */
public class SessionChecker extends Thread {

    private RealTimeSession session = null;
    boolean working = false;
    // sleep time in secs
    protected int sleepTime = 3;
    private NetFlowSetup setup;
    private SessionManager sessionManager = null;

    public SessionChecker(RealTimeSession session,NetFlowSetup setup, SessionManager sessionManager) {
        this.session = session;
        // The interval in seconds comes from the setup key realtime.sleep,time, default 3.
        this.sleepTime = setup.getInt("realtime.sleep,time", 3);
        this.setup = setup;
        this.sessionManager = sessionManager;
        start();
    }

    public void run() {
        try {
            working = true;
            while (working) {
                // A fresh pooled connection is taken each cycle and closed in the inner finally,
                // even when the checks throw.
                Connection con = setup.getDBConnectionFromPool();
                try {
                    session.calculate();

                    //check balance                    
                    BalanceUtils bu = new BalanceUtils(con);
                    
                    BigDecimal balance = bu.getBalance(new Date(), session.getCid());
                    //get credit limit from account
                    
                    String query = " SELECT closesumma from contract WHERE cid = ?";
                    
                    PreparedStatement st = con.prepareStatement(query);
                    st.setInt(1, session.getCid());
                    ResultSet rs  = st.executeQuery();
                    // With no contract row, the limit stays 0.
                    float closeSumma = 0f;
                    if (rs.next()) {
                        closeSumma = rs.getFloat(1);
                    }

                    // balance.longValue() drops the fraction, e.g. balance 10.75 with closesumma
                    // 11 gives 10 - 11 < 0, so the session is removed.
                    if (balance.longValue() - closeSumma < 0.0f) {
                        sessionManager.removeSession(session);
                        closeGate();
                    }
                } finally {
                    ServerUtils.closeConnection(con);
                }

                try {
                    // An interrupted sleep is printed and the loop continues.
                    Thread.sleep(1000 * sleepTime);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
            }

        } catch (Exception ex) {
            // Any exception from the checks leaves the loop here and ends the thread.
            ex.printStackTrace();
        }
    }

    private void closeGate() {
    }
    
    public RealTimeSession getSession() {
        return session;
    }
    
    
}

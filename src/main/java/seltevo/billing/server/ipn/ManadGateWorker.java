/*
 * Synchronizes a gate that speaks a line-based text protocol over a plain TCP socket with the
 * current contract statuses. doSync connects to the gate's host and port, sends "test", and reads
 * one reply line that lists the contract codes already holding rules on the gate. It then walks
 * statusList in order. For a listed contract with status above zero it sends a tab-separated
 * "remove" line, and for an unlisted contract with status zero it sends an "add" line; each line
 * carries a single-line rule from generateRule. Any failure is rethrown unchecked and the socket
 * is closed in finally.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.modules.ipn.server.bean.command.GateCommandUtil;

public class ManadGateWorker extends GateWorker
{
    @Override
    protected void doSync()
    {
        String host = gate.getHost();
        int port = gate.getPort();
        int gid = gate.getId();
        if(log.isDebugEnabled())
            log.debug(gid+" gate: "+host+":"+port);
        Socket socket = null;
        try
        {
            socket = new Socket(host, port);

            PrintWriter out =
                new PrintWriter(socket.getOutputStream(), true);
            InputStreamReader isr = new InputStreamReader(socket.getInputStream());
            BufferedReader in = new BufferedReader( isr);

            String kod;
            boolean flag = false;
            String command;

            // шлюз отвечает списком кодов договоров, для которых стоят правила
            out.println("test");
            // Only one line is read, so the whole list of codes must arrive on it. Each
            // whitespace-separated token must be an integer, or new Integer throws and the sync
            // aborts with a RuntimeException.
            kod = in.readLine();
            if(log.isDebugEnabled())
                log.debug(gid+" Test => "+kod+"\n");

            Set<Integer> gateRules = new HashSet<Integer>(5,5);
            StringTokenizer st = new StringTokenizer(kod);
            while(st.hasMoreTokens())
            {
                kod = st.nextToken();
                gateRules.add(new Integer( kod));
            }

            for(int i=0; i<statusList.size(); i++)
            {
                UserStatus status = statusList.get(i);
                Integer cid = status.contractId;
                flag = false;

                // Example: for the reply "12 15", cid 12 with status 1 sends remove\t12\t<rule>,
                // cid 15 with status 0 sends nothing, and cid 20 with status 0 sends
                // add\t20\t<rule>. Negative statuses send nothing either way.
                if(gateRules.contains(cid))
                {
                    if( status.status > 0)
                    {
                        String rule = generateRule(status);
                        command = "remove\t" + cid +"\t"+ rule;
                        out.println(command);
                        if(log.isDebugEnabled())
                            log.debug(gid+" "+command);
                    }
                    flag = true;
                    // Once the code is removed, a later status entry for the same contract is
                    // treated as not being on the gate.
                    gateRules.remove(cid);
                }

                if(flag==false && status.status==0)
                {
                    String rule = generateRule(status);
                    command = "add\t" + cid +"\t"+ rule;
                    out.println(command);
                    if(log.isDebugEnabled())
                        log.debug(gid+" "+command);
                }
            }

            // The streams are closed here on success. On an exception the socket is closed in
            // finally and the error is rethrown unchecked.
            in.close();
            out.close();
            socket.close();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if(socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return;
    }

    /**
     * Uses the stored rule text as is when the status has no rule type; otherwise it fills the
     * template for this gate type and rule type with that text as the addresses. Example: "a\r\nb"
     * becomes "a|b".
     */
    private String generateRule(UserStatus status)
    {
        String rule = null;
        if(status.ruleType==null)
            rule = status.rule.getRuleText();
        else
            rule = generateRule(status.rule.getRuleText(), gateType, status.ruleType);

        // правило передаётся одной строкой, переводы строк заменяются на '|'
        rule = rule.replaceAll("\r", "");
        rule = rule.replaceAll("\n", "|");

        return rule;
    }
    /**
     * Функция генерации правила по его шаблону
     */
    public static String generateRule(String addresses, GateType gateType, RuleType ruleType)
    {
        // The template comes from GateCommandUtil for this gate type and rule type, and no extra
        // placeholder replacements are passed.
        String ruleText = GateCommandUtil.getRule(gateType, ruleType);

        return GateCommandUtil.generateRule(ruleText, addresses, null, ruleType);

    }
}

/*
 * Splits a rule on ';' and returns the text before the first ':' of each token, in order, in a
 * 255-slot array whose unused slots stay null.
 */
package seltevo.billing.common.module.ipn;

import java.util.StringTokenizer;

public class DlinkRuleOptions {

        public static final String[] extractParams(String rule){
            String[] ports = new String[255];
            StringTokenizer st = new StringTokenizer(rule, ";");
            int i = 0;
            while(st.hasMoreTokens()){
                String token = st.nextToken();
                String[] pair = token.split(":");
                ports[i] = pair[0];
                i++;
            }
            return ports;
        }
}

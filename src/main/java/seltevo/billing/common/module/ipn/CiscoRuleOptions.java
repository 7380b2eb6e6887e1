/*
 * Stores and reads an ACL id and a starting rule position appended to a rule text after the
 * $PARAMS$ marker, in the form ACL:<id>;FROM_POS:<pos>. addParams writes that suffix,
 * extractParams parses it back, and clearFromParams cuts it off to leave the plain rule.
 */
package seltevo.billing.common.module.ipn;

import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public class CiscoRuleOptions {

        public static final String START_PARAMS = "$PARAMS$";
        public static final String ACL_KEY = "ACL";
        public static final String FROM_POS_KEY = "FROM_POS";
    
        /**
         * Both fields stay 0 when the marker or their key is absent.
         */
        public int aclId;
        public int fromPos;


        public static final CiscoRuleOptions extractParams(String rule){
            CiscoRuleOptions result = new CiscoRuleOptions();
            int pos = rule.indexOf(START_PARAMS);
            if(pos < 0){
                return result;
            }
            String paramsBlock = rule.substring(pos +
                    START_PARAMS.length());
            String[] pair;
            StringTokenizer st = new StringTokenizer(paramsBlock, ";");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Tokens without exactly one colon are skipped and unknown keys are ignored; for
                // example "x$PARAMS$ACL:3;FROM_POS:100" gives aclId 3 and fromPos 100.
                pair = token.split(":");
                if (pair.length != 2)
                    continue;
                if (pair[0].equals(ACL_KEY)) {
                result.aclId = Utils.parseInt(pair[1],0);
                }
                else if (pair[0].equals(FROM_POS_KEY)) {
                   result.fromPos = Utils.parseInt(pair[1].trim(),0);
                }
            }
            return result;
        }


    public static final String addParams(String rule, CiscoRuleOptions options){
        StringBuilder result = new StringBuilder(rule);
        result.append(START_PARAMS);

        result.append(ACL_KEY);
        result.append(":");
        result.append(options.aclId);
        result.append(";");
        
        result.append(FROM_POS_KEY);
        result.append(":");
        result.append(options.fromPos);
        return result.toString();
    }

    public static final String clearFromParams(String rule){
        // Everything from the first marker on is dropped; a rule without the marker comes back
        // unchanged.
        int pos = rule.indexOf(START_PARAMS);
        if(pos>=0){
            rule=rule.substring(0,pos);
        }
        return rule;
    }
}

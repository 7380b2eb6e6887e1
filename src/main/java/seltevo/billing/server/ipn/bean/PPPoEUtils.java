/*
 * Converts a login's stored PPPoE data into PPPoERule objects or into a "set" command for a
 * gateway. The data is a tab-separated login and password followed by double-tab-separated rule
 * entries "typeId;vrfId;ip[;nets]". Rule type settings are read by regex: the realm= and
 * attributes= lines become a [realm, attributes] pair per type via getRuleTypes. generateRule then
 * uses these pairs to emit the realm and extra attributes for each rule. All members are static,
 * and the compiled patterns are shared immutable values.
 */
package seltevo.billing.server.ipn.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class PPPoEUtils
{
    /**
     * MULTILINE ties each match to one line of the config, and the realm must be word characters.
     */
    private final static Pattern getRealmFromConfPat = Pattern.compile("^\\s*realm=(\\w+)\\s*$", Pattern.MULTILINE);
    private final static Pattern getAttributesFromConfPat = Pattern.compile("^\\s*attributes=(.+)\\s*$",
            Pattern.MULTILINE);

    public static String getRealm(String ruleTypeConfig)
    {
        Matcher m = getRealmFromConfPat.matcher(ruleTypeConfig);
        if (m.find())
        {
            return m.group(1).trim();
        }
        // With no realm line this returns null, while getAttributes returns an empty string.
        return null;
    }

    public static String getAttributes(String ruleTypeConfig)
    {
        Matcher m = getAttributesFromConfPat.matcher(ruleTypeConfig);
        if (m.find())
        {
            return m.group(1).trim();
        }
        return "";
    }

    public static class PPPoELogin
    {
        public final String login;
        public final String pswd;
        public final List<PPPoERule> ruleList;

        public PPPoELogin(String login, String pswd, List<PPPoERule> rules)
        {
            this.login = login;
            this.pswd = pswd;
            this.ruleList = rules;
        }
    }

    private static final Pattern patternCS = Pattern.compile(";");
    private static final Pattern patternC = Pattern.compile(",");
    private static final Pattern patternT = Pattern.compile("\t");
    private static final Pattern patternTT = Pattern.compile("\t\t");

    public static PPPoELogin parseRule(String data)
    {
        List<PPPoERule> result = new ArrayList<PPPoERule>();
        String pswd = null;
        String login = null;

        // Blank or whitespace-only data yields a null login, a null password and no rules.
        if (data.trim().length() != 0)
        {
            String[] rules = patternTT.split(data);
            // Without any "\t\t" there is only one segment, so login and password stay null.
            // Otherwise the head must contain a tab, or temp[1] throws.
            if (rules.length > 1)
            {
                String[] temp = patternT.split(rules[0]);
                login = temp[0];
                pswd = temp[1];
            }
            for (int i = 1; i < rules.length; i++)
            {
                PPPoERule pRule = new PPPoERule();
                // Each rule needs at least three fields, type;vrf;ip. Nets is optional and
                // defaults to the empty string.
                String[] ruleAttr = patternCS.split(rules[i]);
                pRule.setRuleTypeId(Utils.parseInt(ruleAttr[0]));
                pRule.setVrfId(Utils.parseInt(ruleAttr[1]));
                pRule.setIp(ruleAttr[2]);
                if (ruleAttr.length > 3)
                    pRule.setNets(ruleAttr[3]);
                else
                    pRule.setNets("");
                result.add(pRule);
            }
        }
        return new PPPoELogin(login, pswd, result);
    }

    /**
     * Writes each rule as typeId;ip;nets, without the VRF field, joined by "\t\t". The final
     * separator is cut off, and a null nets is written as the text null.
     */
    public static String rulesToString(List<PPPoERule> ruleList)
    {
        StringBuilder result = new StringBuilder();

        for (PPPoERule rule : ruleList)
        {
            result.append(rule.getRuleTypeId());
            result.append(";");
            result.append(rule.getIp());
            result.append(";");
            result.append(rule.getNets());
            result.append("\t\t");
        }

        if (result.length() > 0)
            result.setLength(result.length() - 2);

        return result.toString();
    }

    /**
     * Maps each rule type id to {realm, attributes}; realm is null when the type data has no realm
     * line.
     */
    public static HashMap<Integer, String[]> getRuleTypes(Map<Integer, RuleType> ruleTypeMap)
    {
        HashMap<Integer, String[]> result = new HashMap<Integer, String[]>();

        for (RuleType ruleType : ruleTypeMap.values())
        {
            String[] type = new String[2];

            type[0] = PPPoEUtils.getRealm(ruleType.getData());
            type[1] = PPPoEUtils.getAttributes(ruleType.getData());

            result.put(ruleType.getId(), type);
        }

        return result;

    }

    // формирование команды set для шлюза по данным логина и типам правил
    public static String generateRule(String nasId, GateType gateType, String data,
            HashMap<Integer, String[]> ruleTypes)
    {
        StringBuilder result = new StringBuilder(512);
        result.append("set ");

        // Blank data gives just "set ".
        if (data.trim().length() != 0)
        {
            String[] rules = patternTT.split(data);
            if (rules.length > 1)
            {
                // The login head is echoed after the NAS id, e.g. "set nas1\tuser\tpw".
                result.append(nasId);
                result.append('\t');
                result.append(rules[0]);
            }
            for (int i = 1; i < rules.length; i++)
            {
                // The separator is written for every rule, so a rule whose type id is missing from
                // ruleTypes leaves an empty segment.
                result.append("\t\t");
                String[] ruleAttr = patternCS.split(rules[i]);
                String[] ruleType = ruleTypes.get(Utils.parseInt(ruleAttr[0]));
                if (ruleType != null)
                {

                    // A null realm is appended as the text null.
                    result.append(ruleType[0]);
                    result.append('\t');

                    result.append("Framed-IP-Address=");
                    result.append(ruleAttr[2]);

                    if (gateType.getConfigOption("framed.netmask") != null)
                    {
                        result.append(";");
                        result.append("Framed-IP-Netmask=" + gateType.getConfigOption("framed.netmask"));
                    }

                    // vrf для маршрутизации
                    String vrf = ruleAttr[1];
                    // A VRF of -1 or empty means no VRF clause. Otherwise the gateway option
                    // vrf.<id> supplies the VRF name.
                    if (!Utils.isEmptyString(vrf) && !vrf.equals("-1"))
                    {
                        result.append(';');
                        result.append("cisco-avpair=lcp:interface-config=ip vrf forwarding ");
                        result.append(gateType.getConfigOption("vrf." + vrf));
                    }


                    if (ruleAttr.length > 3)
                    {
                        result.append(';');
                        for (String net : patternC.split(ruleAttr[3]))
                        {
                            result.append("cisco-avpair=ip:route=");
                            result.append(net);
                            result.append(' ');
                            result.append(ruleAttr[2]);
                            result.append(';');
                        }
                    }

                    // The attributes follow after ';', which ends each net entry already.
                    if (ruleAttr.length <= 3 && ruleType[1].length() > 0)
                        result.append(';');
                    // The attributes come from the rule type's attributes= line and are appended
                    // as they are, possibly empty.
                    result.append(ruleType[1]);

                }

            }
        }

        return result.toString();
    }

}

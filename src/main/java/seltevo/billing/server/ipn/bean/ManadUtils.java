/*
 * Expands rule templates for a gateway. getAddresLoops turns an "addresses;nets" list into three
 * LoopPattern entries. generateRule repeats each matching <NAME>...</NAME> block once per object,
 * renumbering {LETTERn} placeholders in each copy, then tidies whitespace and fills ${key}
 * placeholders from the rule type's data and from caller replacements. getRule picks the template
 * text for a rule type out of a gateway type's [RULE ID=...] or [DEFAULT] sections. All methods
 * are static and keep no state between calls.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.IPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

@Deprecated
public class ManadUtils
{

    /**
     * Holds one {LETTERn} placeholder found in a block, split into its letter part and its number.
     */
    private static class PatternItem
    {
        public String letter;
        public int number;
    }

    /**
     * Builds one copy of ruleText per element of objects and concatenates the copies. In each
     * copy, placeholders are renumbered so copies don't share names, and every match of the regex
     * replace is set to that element; an empty objects array gives an empty buffer.
     */
    private static StringBuffer processBlock(String ruleText, String replace, String[] objects)
    {
        StringBuffer result = new StringBuffer();

        List<PatternItem> items = new ArrayList<PatternItem>(10);
        // Largest number seen per letter; it sets the stride between copies.
        Map<String, Integer> letterMaxNumbers = new HashMap<String, Integer>();

        // pass 1
        Pattern pattern = Pattern.compile("\\{([A-Z]+)(\\d+)\\}");
        Matcher m = pattern.matcher(ruleText);
        while (m.find())
        {
            String letter = m.group(1);
            int number = Utils.parseInt(m.group(2), 0);
            PatternItem item = new PatternItem();
            item.number = number;
            item.letter = letter;
            items.add(item);
            Integer maxNumber = letterMaxNumbers.get(letter);
            if (maxNumber != null && maxNumber >= number)
                continue;
            letterMaxNumbers.put(letter, number);
        }

        // pass 2

        int size = objects.length;
        for (int i = 0; i < size; i++)
        {
            String addressRule = new String(ruleText);
            for (PatternItem item : items)
            {
                // Copy i shifts each number by i*(max+1): with {A1} and {A3} (max 3), copy 0 keeps
                // A1 and A3, copy 1 gets A5 and A7, and copy 2 gets A9 and A11.
                int number = i * (letterMaxNumbers.get(item.letter) + 1) + item.number;
                addressRule = addressRule.replaceAll("\\{" + item.letter + item.number + "\\}", "{" + item.letter + number + "}");
            }
            // replace is a regex and objects[i] is a regex replacement string, so replaceAll reads
            // a $ or backslash in an object as a group reference or an escape.
            result.append(addressRule.replaceAll(replace, objects[i]));
        }

        return result;
    }

    public final static String generateRule(String ruleText, String addressList, Map<String, String> replacements,
            RuleType ruleType)
    {
        List<LoopPattern> loops = getAddresLoops(addressList);
        return generateRule(ruleText, replacements, ruleType, loops);
    }

    /**
     * Parses "a1,a2;n1/p1,n2/p2": the part before ';' holds addresses given as numbers and the
     * part after holds net/prefix entries. A missing or empty part leaves its array empty, so its
     * loop blocks expand to nothing.
     */
    public static List<LoopPattern> getAddresLoops(String addressList)
    {
        String[] parts = addressList.split(";");
        String[] addreses = new String[0];
        if (parts.length > 0 && !Utils.isEmptyString(parts[0]))
        {
            addreses = parts[0].split("\\s*,\\s*");
            if (addreses.length > 0)
            {
                for (int i = 0; i < addreses.length; i++)
                {
                    // Each address goes through Utils.parseLong with fallback 0 and then
                    // IPUtils.convertLongIpToString.
                    String address = IPUtils.convertLongIpToString(Utils.parseLong(addreses[i], 0));
                    addreses[i] = address;
                }
            }
        }

        String[] nets = new String[0];
        String[] net_masks = new String[0];
        if (parts.length > 1 && !Utils.isEmptyString(parts[1]))
        {
            nets = parts[1].split("\\s*,\\s*");
            net_masks = new String[nets.length];
            if (nets.length > 0)
            {
                for (int i = 0; i < nets.length; i++)
                {
                    String[] parts2 = nets[i].split("/");
                    // An entry without exactly one '/' keeps its text in nets and net_masks.
                    net_masks[i] = nets[i];
                    if (parts2.length == 2)
                    {
                        String address = IPUtils.convertLongIpToString(Utils.parseLong(parts2[0], 0));
                        String mask = parts2[1];
                        nets[i] = address + "/" + mask;
                        // Turns a prefix length into a 32-bit mask: 24 gives 0xFFFFFFFF<<8 masked
                        // to 0xFFFFFF00, 32 gives 0xFFFFFFFF, and 0 gives 0 because the shift by
                        // 32 is done on a long.
                        long maskNew = ((0xFFFFFFFFL << (32 - Utils.parseInt(mask, 0))) & 0xFFFFFFFFL);
                        net_masks[i] = address + "/" + IPUtils.convertLongIpToString(maskNew);

                    }
                }
            }
        }

        // The loops are returned in this order, and generateRule expands them in list order, each
        // over the previous one's output.
        List<LoopPattern> loops = new ArrayList<LoopPattern>();
        LoopPattern p = new LoopPattern();
        p.setLoopPatern("LOOP");
        p.setReplace("\\{A\\}");
        p.setObjects(addreses);
        loops.add(p);

        p = new LoopPattern();
        p.setLoopPatern("LOOP_NET");
        p.setReplace("\\{NET\\}");
        p.setObjects(nets);
        loops.add(p);

        p = new LoopPattern();
        p.setLoopPatern("LOOP_NET_MASK");
        p.setReplace("\\{NET_MASK\\}");
        p.setObjects(net_masks);
        loops.add(p);

        return loops;
    }

    public final static String generateRule(String ruleText, Map<String, String> replacements, RuleType ruleType,
            List<LoopPattern> loops)
    {
        // Stays null if loops is empty, so callers must pass at least one loop for the toString
        // after the loop.
        StringBuffer resultBuf = null;

        for (LoopPattern loop : loops)
        {
            resultBuf = new StringBuffer();
            // pass 1 process loop blocks

            String loopPattern = "(<LOOP>.*?</LOOP>)??(.*?)<LOOP>(.*?)</LOOP>";
            loopPattern = loopPattern.replaceAll("LOOP", loop.getLoopPatern());
            Pattern pattern = Pattern.compile(loopPattern, Pattern.DOTALL);
            Matcher m = pattern.matcher(ruleText);
            boolean find = false;
            while (m.find())
            {
                find = true;
                String block = m.group(3);
                block = processBlock(block, loop.getReplace(), loop.getObjects()).toString();
                resultBuf.append(m.group(2));
                resultBuf.append(block);
            }

            if (find)
            {
                // The greedy .* reaches the final closing tag, so group 1 is the trailing text
                // that the first regex never consumed.
                loopPattern = "(?:<LOOP>(?:.*)</LOOP>)(.*)\\z";
                loopPattern = loopPattern.replaceAll("LOOP", loop.getLoopPatern());
                pattern = Pattern.compile(loopPattern, Pattern.DOTALL);
                m = pattern.matcher(ruleText);
                if (m.find())
                {
                    resultBuf.append(m.group(1));
                }
            }
            else
            {
                // Without a block of this name, the text passes on unchanged.
                resultBuf = new StringBuffer(ruleText);
            }

            ruleText = resultBuf.toString();
        }

        String result = resultBuf.toString();

        // Drops the version marker, carriage returns and blank lines, collapsing runs of newlines
        // to one, before substitution starts.
        result = result.replaceAll("<ver 2\\.0/>", "");

        result = result.replaceAll("\r", "");
        result = result.replaceAll("\n\\s*\n", "\n");
        result = result.replaceAll("(\n){2,}", "\n");
        result = result.trim();

        String ruleData = ruleType.getData();
        ruleData = ruleData.replaceAll("\r", "\n");
        ruleData = ruleData.trim();

        // The rule type data is read one setting per line. Each setting becomes a ${key}
        // replacement whose value is quoted, so $ and backslashes stay literal.
        Preferences setup = new DefaultSetup(ruleData, "\n");
        Map<String, String> values = setup.getHashValuesWithPrefix("");
        // A map passed in by the caller is modified in place by the puts below.
        if (replacements == null)
        {
            replacements = new HashMap<String, String>();
        }
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            String key = "\\$\\{" + entry.getKey() + "\\}";
            replacements.put(key, Matcher.quoteReplacement(entry.getValue()));
        }

        if (replacements != null)
        {
            for (Map.Entry<String, String> rep : replacements.entrySet())
            {
                // Each key is applied as a regex over the whole text, and the map's iteration
                // order is not fixed.
                result = result.replaceAll(rep.getKey(), rep.getValue());
            }
        }

        return result.toString();
    }

    /**
     * Выбрать нужный для данного ruleType шаблон правила для gateType.
     */
    public static String getRule(GateType gateType, RuleType ruleType)
    {
        // Returns the body of the first [RULE ID="..."] section whose comma-separated ids include
        // the rule type's id. Otherwise it returns the [DEFAULT] body, or an empty string if there
        // is none.
        String result = "";

        String template = "\\[RULE ID=\"((?:\\d+,*)+)\"\\](.*?)\\[/RULE\\]";

        Pattern pattern = Pattern.compile(template, Pattern.DOTALL);
        Matcher m = pattern.matcher(gateType.getRule());
        while (m.find())
        {
            String idsStr = m.group(1);
            String rule = m.group(2);
            int[] ids = parseIds(idsStr);
            for (int i = 0; i < ids.length; i++)
            {
                if (ruleType.getId() == ids[i])
                {
                    return rule;
                }
            }
        }

        // The greedy .* runs to the last [/DEFAULT] in the text.
        template = "\\[DEFAULT\\](.*)\\[/DEFAULT\\]";

        pattern = Pattern.compile(template, Pattern.DOTALL);
        m = pattern.matcher(gateType.getRule());
        if (m.find())
        {
            String rule = m.group(1);
            return rule;
        }

        return result;
    }

    /**
     * Splits on single commas. "1,2," gives {1,2} because trailing empties are dropped, but "1,,2"
     * yields an empty element, and Integer.parseInt then throws NumberFormatException out of
     * getRule.
     */
    private static int[] parseIds(String idsStr)
    {
        String[] strs = idsStr.split(",");
        int[] result = new int[strs.length];
        for (int i = 0; i < strs.length; i++)
        {
            result[i] = Integer.parseInt(strs[i]);
        }
        return result;
    }

}

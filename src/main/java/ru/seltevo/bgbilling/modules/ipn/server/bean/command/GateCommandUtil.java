/*
 * Builds the text of gate rules from templates. getRule picks the template for a rule type from
 * the gate type's rule text: the first [RULE ID="..."] block that lists the type's id, or else the
 * [DEFAULT] block. generateRule repeats each <LOOP> block once per address and each <LOOP_NET>
 * block once per network, both taken from the address list. It then removes blank lines and the
 * version tag and applies ${key} substitutions from the rule type's data and the caller's map. The
 * loops are applied in list order, and each pass works on the output of the one before.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean.command;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class GateCommandUtil
{
    /**
     * One {LETTERn} placeholder found in a loop block, such as {A0} split into letter "A" and
     * number 0.
     */
    private static class PatternItem
    {
		public String letter;
		public int number;
	}

   /**
    * Repeats the block once per object in loopPattern. In copy i, each {Xn} becomes {X(n +
    * i*(max+1))}, where max is the highest n seen for letter X, so the copies never share a
    * placeholder. Example: with {A0} and {A1} and two objects, max is 1, so copy 0 keeps {A0},{A1}
    * and copy 1 gets {A2},{A3}.
    */
   private static StringBuffer processBlock(String ruleText, LoopPattern loopPattern)
   {
       StringBuffer result = new StringBuffer();

       String str;

       List<PatternItem> items = new ArrayList<PatternItem>(10);
       Map<String, Integer> letterMaxNumbers = new HashMap<String, Integer>();

       Pattern pattern = Pattern.compile("\\{([A-Z]+)(\\d+)\\}");
       Matcher m = pattern.matcher(ruleText);

       String letter;
       int number;

       PatternItem item;

       // Collects every placeholder, duplicates included, and keeps the highest number for each
       // letter.
       while( m.find() )
       {
           letter = m.group(1);
           number = Utils.parseInt(m.group(2), 0);

           item = new PatternItem();
           item.number = number;
           item.letter = letter;

           items.add(item);

           Integer maxNumber = letterMaxNumbers.get(letter);
           if (maxNumber != null && maxNumber >= number)
               continue;

           letterMaxNumbers.put(letter, number);
       }

       int size = loopPattern.getObjects().size();
       for (int i=0; i<size; i++)
       {
           String addressRule = new String(ruleText);

           for (PatternItem i1 : items)
           {
               int number1 = i*(letterMaxNumbers.get(i1.letter)+1)+i1.number;
               addressRule = addressRule.replaceAll("\\{"+i1.letter+i1.number+"\\}", "{"+i1.letter+number1+"}");
           }

           str = addressRule;

           // Each replacement key is a regex. It is replaced by the value at the same index in
           // this object's list, so keys and values must line up by position.
           for (int j=0; j<loopPattern.getReplacements().size(); j++)
           {
               String key = (String) loopPattern.getReplacements().get(j);
               String value = (String) ((List<?>) loopPattern.getObjects().get(i)).get(j);
               str = str.replaceAll(key, value);
           }

           result.append(str);
       }

       return result;
   }

   public final static String generateRule(String ruleText, String addressList, Map<String, String> replacements, RuleType ruleType)
   {
	   List<LoopPattern> loops = getAddresLoops(addressList);
	   return generateRule(ruleText, replacements, ruleType, loops);
   }

   /**
    * Splits addressList at ";" into a part of comma-separated single addresses and a part of
    * comma-separated "address/prefix" networks, both holding numeric addresses. It always returns
    * two patterns: LOOP, filling {A}, and LOOP_NET, filling {IP}, {MASK}, {MASK_WILD} and
    * {MASK_BIT}. A missing or empty part leaves that pattern with no objects, so its blocks expand
    * to nothing.
    */
   public static List<LoopPattern> getAddresLoops(String addressList)
   {
       String[] parts = addressList.split(";");

       List<String> replacements  = new ArrayList<String>();
       replacements.add("\\{A\\}");

       List<List<String>> objects = new ArrayList<List<String>>();
       if (parts.length > 0 && !Utils.isEmptyString(parts[0]))
       {
           String[] addrs = parts[0].split("\\s*,\\s*");
           if (addrs.length > 0)
	       {
               for (int i=0; i<addrs.length; i++)
               {
                   String address  = IPUtils.convertLongIpToString(Utils.parseLong(addrs[i],0));

                   List<String> list = new ArrayList<String>();
                   list.add(address);
                   objects.add(list);
	           }
           }
       }
       List<LoopPattern> loops = new ArrayList<LoopPattern>();
       LoopPattern p = new LoopPattern();
       p.setLoopPatern("LOOP"); // <LOOP>..</LOOP>
       p.setReplacements(replacements);
       p.setObjects(objects);
       loops.add(p);


       replacements  = new ArrayList<String>();
       replacements.add("\\{IP\\}");
       replacements.add("\\{MASK\\}");
       replacements.add("\\{MASK_WILD\\}");
       replacements.add("\\{MASK_BIT\\}");

       objects = new ArrayList<List<String>>();
       if (parts.length > 1 && !Utils.isEmptyString(parts[1]))
       {
           String[] nets = parts[1].split("\\s*,\\s*");
           if (nets.length > 0)
           {
               for (int i=0; i<nets.length; i++)
               {
                   String[] parts2 = nets[i].split("/");
                   // Network entries without exactly one "/" are skipped.
                   if (parts2.length == 2)
                   {
                       String address  = IPUtils.convertLongIpToString(Utils.parseLong(parts2[0], 0));
                       String maskBit = parts2[1];
                       long mask = (0xFFFFFFFFl << (32 - Utils.parseInt(maskBit, 0))) & 0x00000000FFFFFFFFl;
                       long maskWild = (mask ^ 0x00000000FFFFFFFFl);

                       List<String> list = new ArrayList<String>();
                       list.add(address);
                       list.add(IPUtils.convertLongIpToString(mask));
                       list.add(IPUtils.convertLongIpToString(maskWild));
                       list.add(maskBit);

                       objects.add(list);
                   }
               }
           }
       }

	   p = new LoopPattern();
       p.setLoopPatern("LOOP_NET");
       p.setReplacements(replacements);
       p.setObjects(objects);

       loops.add(p);
	
       return loops;
   }

   /**
    * On each pass, group 2 holds the text before a block and group 3 holds the block body. The
    * output is each leading text followed by its expanded body, and then the tail after the last
    * block. If a pass finds no block, the text is left unchanged.
    */
   public final static String generateRule(String ruleText, Map<String, String> replacements, RuleType ruleType, List<LoopPattern> loops)
   {
	       String loopPattern;
	       StringBuffer resultBuf = null;
	       String str;
	       for (LoopPattern loop : loops)
    	   {
    	       resultBuf = new StringBuffer();

    		   loopPattern = "(<LOOP>.*?</LOOP>)??(.*?)<LOOP>(.*?)</LOOP>";
    		   // The tag name goes into the pattern. Because ">" must follow the name, the <LOOP>
    		   // pattern never matches <LOOP_NET>.
    		   loopPattern = loopPattern.replaceAll("LOOP", loop.getLoopPatern());
    		   Pattern pattern = Pattern.compile(loopPattern, Pattern.DOTALL);
    	       Matcher m = pattern.matcher(ruleText);

    	       boolean find = false;
               while( m.find() )
               {
                   find = true;
                   str = m.group(3);

                   str = processBlock(str, loop).toString();

                   resultBuf.append(m.group(2));
                   resultBuf.append(str);
               }

               if (find)
               {
            	   // The greedy .* runs up to the last closing tag, so group 1 is everything after
            	   // it.
            	   loopPattern = "(?:<LOOP>(?:.*)</LOOP>)(.*)\\z";
            	   loopPattern = loopPattern.replaceAll("LOOP", loop.getLoopPatern());
            	   pattern = Pattern.compile(loopPattern, Pattern.DOTALL);
                   m = pattern.matcher(ruleText);
                   if( m.find() )
                       resultBuf.append(m.group(1));
               }
               else
               {
                   resultBuf = new StringBuffer(ruleText);
               }

               ruleText = resultBuf.toString();
    	   }


       String result = resultBuf.toString();

       // при вы генерации правил для юниксов, никаких тегов 2.0, а так же пустых строк быть не должно!
       result = result.replaceAll("<ver 2\\.0/>", "");
       result = result.replaceAll("\r","");
       // These two steps fold blank and whitespace-only lines into single line breaks.
       result = result.replaceAll("\n\\s*\n", "\n");
       result = result.replaceAll("(\n){2,}", "\n");
       result = result.trim();

       // The rule type's data is split into lines, treating CR as a line end, and each key becomes
       // a ${key} pattern.
       String ruleData = ruleType.getData();
       ruleData = ruleData.replaceAll("\r", "\n");
       ruleData = ruleData.trim();

       Preferences setup = new DefaultSetup(ruleData, "\n");
       Map<String, String> values = setup.getHashValuesWithPrefix("");

       // Entries are added to the caller's map, so its contents change. A data key replaces any
       // caller entry with the same pattern.
       if (replacements == null)
           replacements = new HashMap<String, String>();

       for (Map.Entry<String, String> entry : values.entrySet())
       {
           String key = "\\$\\{" + entry.getKey() + "\\}";
           replacements.put(key, Matcher.quoteReplacement(entry.getValue()));
       }

       if (replacements != null)
       {
           // The map gives no set order, so if one value contains another key, the result depends
           // on which replacement runs first.
           for (Map.Entry<String, String> rep : replacements.entrySet())
           {
               // Keys are regexes; the rule type's values are quoted above, so "$" or "\" in them
               // stays as written.
               result = result.replaceAll(rep.getKey(), rep.getValue());
           }
       }

       return result.toString();
   }

   /**
    * The RULE body is matched lazily, so each block is checked on its own and the first listed
    * match wins. If no block lists the id, the [DEFAULT] body is used. If there is neither, an
    * empty string is returned.
    */
   public static String getRule(GateType gateType, RuleType ruleType)
   {
       String result = "";

       // The ID attribute holds digits and commas, e.g. "3,7", which parseIds turns into [3, 7].
       String template = "\\[RULE ID=\"((?:\\d+,*)+)\"\\](.*?)\\[/RULE\\]";
       Pattern pattern = Pattern.compile(template, Pattern.DOTALL);
       Matcher m = pattern.matcher(gateType.getRule());

       String ruleId;
       String rule;
       int ids[];
		while (m.find()) {
			ruleId = m.group(1);
			rule = m.group(2);

			ids = parseIds(ruleId);
			for (int i = 0; i < ids.length; i++) {
				if (ruleType.getId() == ids[i])
					return rule;
			}
		}

		template = "\\[DEFAULT\\](.*)\\[/DEFAULT\\]";
		pattern = Pattern.compile(template, Pattern.DOTALL);
		m = pattern.matcher(gateType.getRule());
		if (m.find()) {
			rule = m.group(1);
			return rule;
		}

		return result;
	}

	/**
	 * Each piece between commas is parsed with Integer.parseInt, which throws on an empty or
	 * non-numeric piece.
	 */
	private static int[] parseIds(String idsStr)
    {
		String strs[] = idsStr.split(",");
		int[] result = new int[strs.length];

		for (int i = 0; i < strs.length; i++)
			result[i] = Integer.parseInt(strs[i]);

		return result;
	}

}
